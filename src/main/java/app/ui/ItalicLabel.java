/*
 * JLabel whose text is always italic: both constructors and every later setFont call rebuild the
 * font with the given name and size in ITALIC style.
 */
package app.ui;

import java.awt.Font;

import javax.swing.JLabel;

public class ItalicLabel extends JLabel
{
  public ItalicLabel()
  {
    Font f = getFont();
    super.setFont(new Font(f.getFontName(),Font.ITALIC,f.getSize()));
  }

  public ItalicLabel(String text)
  {
    super(text);
    Font f = getFont();
    super.setFont(new Font(f.getFontName(),Font.ITALIC,f.getSize()));
  }

  public void setFont(Font font)
  {
    super.setFont(new Font(font.getFontName(),Font.ITALIC,font.getSize()));
  }
}

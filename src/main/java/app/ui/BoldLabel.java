/*
 * JLabel that always shows its text in bold: each constructor and every setFont call rebuild the
 * font with the same name and size in BOLD style.
 */
package app.ui;

import java.awt.Font;

import javax.swing.JLabel;

public class BoldLabel extends JLabel
{
  public BoldLabel()
  {
    Font f = getFont();
    super.setFont(new Font(f.getFontName(),Font.BOLD,f.getSize()));
  }

  public BoldLabel(String text)
  {
    super(text);
    Font f = getFont();
    super.setFont(new Font(f.getFontName(),Font.BOLD,f.getSize()));
  }

  public void setFont(Font font)
  {
    super.setFont(new Font(font.getFontName(),Font.BOLD,font.getSize()));
  }
}

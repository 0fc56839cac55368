/*
 * JLabel forced to plain style: its constructors and every setFont call keep the given font name
 * and size but drop bold or italic.
 */
package app.ui;

import java.awt.Font;

import javax.swing.JLabel;

public class PlainLabel extends JLabel
{
  public PlainLabel()
  {
    Font f = getFont();
    super.setFont(new Font(f.getFontName(),Font.PLAIN,f.getSize()));
  }

  public PlainLabel(String text)
  {
    super(text);
    Font f = getFont();
    super.setFont(new Font(f.getFontName(),Font.PLAIN,f.getSize()));
  }

  public void setFont(Font font)
  {
    super.setFont(new Font(font.getFontName(),Font.PLAIN,font.getSize()));
  }
}

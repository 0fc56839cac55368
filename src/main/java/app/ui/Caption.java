/*
 * An ItalicLabel under another name, used for field captions in dialogs.
 */
package app.ui;

public class Caption extends ItalicLabel
{
  public Caption()
  {
  }

  public Caption(String text)
  {
    super(text);
  }
}

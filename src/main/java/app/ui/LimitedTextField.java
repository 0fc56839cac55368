/*
 * Text field that caps its content at maxLength characters through a custom PlainDocument. An
 * insert that goes past the cap is cut to fit, or dropped with a beep, and the text can be
 * upper-cased. The document reads the cap and the case flag back from its owning field.
 */
package app.ui;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import app.value.XmlEscaper;

public class LimitedTextField extends JTextField
{
  private int maxLength      = -1;
  private boolean upperCase = false;
  /**
   * Reads the owner's fields at each insert rather than copying them, so it sees the maxLength the
   * constructor sets later.
   */
  private Document document  = new LimitedDocument(this);

  public LimitedTextField(String value, int maxLength)
  {
    super();
    this.maxLength = maxLength;
    setDocument(document);
    // setText goes through insertString, so an initial value longer than maxLength is truncated as
    // well.
    setText(value);
  }

  static class LimitedDocument extends PlainDocument
  {
    private final LimitedTextField owner;

    LimitedDocument(LimitedTextField owner)
    {
      this.owner = owner;
    }

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
    {
      if (str == null)
        return;
      else
      {
        int curLen = getLength();
        // If maximum length reached, drop string.
        if (curLen >= owner.maxLength)
        {
          XmlEscaper.beep();
          return;
        }
        int strLen = str.length();
        // If string over limit, truncate string to fit.
        if (curLen + strLen > owner.maxLength)
        {
          // Keeps only the characters that fit. With maxLength 10, 8 characters present and "abcd"
          // inserted, the overflow is 12-10=2, so only "ab" is inserted.
          str = str.substring(0,strLen - ((curLen + strLen) - owner.maxLength));
          XmlEscaper.beep();
        }
        if (owner.upperCase)
          str = str.toUpperCase();
        super.insertString(offs,str,a);
      }
    }
  }

}

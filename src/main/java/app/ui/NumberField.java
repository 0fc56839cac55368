/*
 * Integer entry field. Its DigitsDocument lets only digit characters in and beeps once per insert
 * that contained anything else. Values go in and out through a locale NumberFormat set to parse
 * integers only. getValue and getValueOr parse the text with a fallback, while isNumber tests it
 * with Integer parsing instead.
 */
package app.ui;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import app.value.XmlEscaper;

/**
 * A text field which accepts only digits. All other typed
 * characters are ignored.
 */
public class NumberField extends JTextField
{
  private int digits;
  private NumberFormat format;
  /**
   * configure only checks for INTEGER_ONLY; any other precision leaves the format able to parse
   * fractions.
   */
  public static final int INTEGER_ONLY = 1;
  public static final int DECIMAL      = 0;

  /**
   * Construct an numbers-only field with the specified
   * number and columns.
   */
  public NumberField(int value, int columns)
  {
    super(columns);
    configure(value,INTEGER_ONLY);
  }

  /**
   * Construct an numbers-only field with the specified
   * number.
   */
  public NumberField(int value)
  {
    super();
    configure(value,INTEGER_ONLY);
  }

  private void configure(int value, int precision)
  {
    // The default locale decides the grouping and decimal symbols.
    format = NumberFormat.getNumberInstance();
    if (precision == INTEGER_ONLY)
      format.setParseIntegerOnly(true);
    setValue(value);
  }

  public void setValue (int value)
  {
    setText(format.format(value));
  }

  /**
   * True only for non-empty text that Integer accepts: "42" gives true, while "" and "9999999999",
   * which is too large for int, give false.
   */
  public boolean isNumber()
  {
    String txt = getText();
    if (txt != null && txt.length() != 0)
    {
      try
      {
        (new Integer(txt)).intValue();
        return true;
      }
      catch (Exception e)
      {
        return false;
      }
    }
    else
      return false;
  }

  public int getValue()
  {
    return getValueOr(0);
  }

  /**
   * The parse reads the longest leading number it can, so only text with no leading number, such
   * as empty text, beeps and returns defaultValue.
   */
  public int getValueOr(int defaultValue)
  {
    int retVal = defaultValue;
    try
    {
      retVal = format.parse(getText()).intValue();
    }
    catch (ParseException pe)
    {
      XmlEscaper.beep();
    }
    return retVal;
  }

  /**
   * JTextField calls this while it is being constructed, so every NumberField, and any text set
   * through it, passes through the digit filter.
   */
  protected Document createDefaultModel()
  {
    return new DigitsDocument(this);
  }

  private static class DigitsDocument extends PlainDocument
  {
    private final NumberField owner;

    private DigitsDocument(NumberField owner)
    {
      this.owner = owner;
    }

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
    {
      // Copies each digit into cValue in order and skips everything else. For example, "1a2b"
      // inserts "12" and beeps once, and an insert with no digits changes nothing.
      char[] cValue = new char[str.length()];
      int ix = 0;
      boolean errorDisplayed = false;
      for (int i = 0; i < str.length(); i++)
      {
         char c = str.charAt(i);
         if (Character.isDigit(c))
           cValue[ix++] = c;
         else
         {
           if (!errorDisplayed)
           {
             XmlEscaper.beep();
             errorDisplayed = true;
           }
         }
      }
      if (ix > 0)
        super.insertString(offs, new String(cValue,0,ix), a);
    }
  }

}

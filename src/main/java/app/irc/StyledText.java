/*
 * Pairs a piece of text with the Swing style used to render it; neither field changes after
 * construction.
 */
package app.irc;

import javax.swing.text.Style;

public class StyledText {
  private String text;
  private Style style;

  public StyledText(String text, Style style) {
    this.text=text;
    this.style=style;
  }

  public String getText() {
    return text;
  }

  public Style getStyle() {
    return style;
  }
}

/*
 * Declares work run against a styled text pane that can report selected text.
 */
package app.irc;

public interface Job {
  public void execute(StyledTextPane textPane);
  public boolean hasSelectedText();
  public String getSelectedText();
}

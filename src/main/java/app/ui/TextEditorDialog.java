/*
 * Modal Ok/Cancel dialog that edits a block of text in a scrolling text area; getText returns the
 * edited text.
 */
package app.ui;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextEditorDialog extends OkCancelDialog
{
  private String text;
  private JTextArea textArea;

  public TextEditorDialog(JFrame parent, String text)
  {
    // build is false so that createContent sees the stored text rather than null.
    super(parent,"Editor",true,false);
    this.text = text;
    buildLayout();
  }

  protected Component createContent()
  {
    textArea = new JTextArea(text);
    return new JScrollPane(textArea);
  }

  public String getText()
  {
    return textArea.getText();
  }
}

/*
 * Action listener that calls cancel() on its OkCancelDialog, which clears the confirmed flag and
 * closes the dialog.
 */
package app.ui;

import java.awt.event.ActionEvent;

import app.window.EmptyActionListener;

class CancelAction extends EmptyActionListener
{
  private final OkCancelDialog dialog;

  CancelAction(OkCancelDialog dialog)
  {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e)
  {
    dialog.cancel();
  }
}

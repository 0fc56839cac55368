/*
 * Callbacks for a TransferDialog's client: policy questions about deleting partial files and
 * closing when done, plus transfer, progress and status notices.
 */
package app.ui;

public interface TransferListener
{
  boolean shouldDeleteIncomplete(TransferDialog dialog);
  boolean shouldCloseWhenDone(TransferDialog dialog);
  void    onTransferChanged(TransferDialog dialog, Transfer transfer);
  void    onProgress(TransferDialog dialog, double percent, long bytesSoFar);
  void    onStatus(TransferDialog dialog, int status);
}

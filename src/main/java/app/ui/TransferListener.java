package app.ui;

/**
 * Callbacks through which a transfer dialog asks permission and reports progress.
 */
public interface TransferListener
{
  boolean confirmOverwrite(TransferDialog dialog);
  boolean canStart(TransferDialog dialog);
  void    onTransferChanged(TransferDialog dialog, Transfer transfer);
  void    onSpeed(TransferDialog dialog, double bytesPerSecond, long bytesSoFar);
  void    onStatus(TransferDialog dialog, int status);
}

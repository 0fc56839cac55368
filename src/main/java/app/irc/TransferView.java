package app.irc;

import app.ui.TransferDialog;

/**
 * Where a DccTransfer reports its progress. finish ends the transfer with a
 * TransferDialog.STATE_* code: 1 done, 2 stopped, 3 failed.
 */
public interface TransferView {
	TransferDialog getWindow();
	void addTransfer(TransferRequest request);
	/**
	 * A long, so counts beyond the int range still fit.
	 */
	void setTransferred(long transferred);
	void finish(int status);
}

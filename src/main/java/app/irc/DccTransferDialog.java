/*
 * Shows one DCC transfer in a TransferDialog and acts as its TransferView: the constructor
 * registers the dialog with the transfer, and the transfer's calls then feed it requests, byte
 * counts, status words and the final status.
 */
package app.irc;

import javax.swing.JLabel;
import javax.swing.JPanel;

import app.ui.Caption;
import app.ui.TransferDialog;
import app.value.MutableInt;

/**
 * Progress dialog of one DCC transfer. The transfer runs on its own thread and reports here
 * through TransferView, so the dialog starts no worker of its own.
 */
public class DccTransferDialog extends TransferDialog implements TransferView {
	private DccTransfer dccTransfer;
	private JLabel messageLabel;
	private String result = null;

	public DccTransferDialog(IrcConnection connection, DccTransfer transfer, ChatWindow window) {
		super(window, transfer.getTitle(), window, false, false);
		dccTransfer = transfer;
		transfer.setListener(this);
		buildLayout(false);
	}

	/**
	 * Adds three label rows starting at row's value and writes the next free row back; starting at
	 * 2 it fills rows 2, 3 and 4 and leaves 5.
	 */
	protected void addCustomRows(JPanel panel, MutableInt row) {
		int y = row.getIntValue();
		addComponent(panel, new Caption(dccTransfer.isSending() ? "To: " : "From: "), 0, y, 1, 1, 0, 0);
		addComponent(panel, new JLabel(dccTransfer.getTarget()), 1, y++, 1, 1, 100, 0);
		addComponent(panel, new Caption("File: "), 0, y, 1, 1, 0, 0);
		addComponent(panel, new JLabel(dccTransfer.getFileName()), 1, y++, 1, 1, 100, 0);
		addComponent(panel, new Caption("Message: "), 0, y, 1, 1, 0, 0);
		// The single space gives the label its height before any status arrives; appendStatus
		// trims it away with the first status.
		messageLabel = new JLabel(" ");
		addComponent(panel, messageLabel, 1, y++, 1, 1, 100, 0);
		row.replace(y);
	}

	public DccTransfer getDccTransfer() {
		return dccTransfer;
	}

	// null until the transfer has finished
	public String getResult() {
		return result;
	}

	public void appendStatus(String status) {
		messageLabel.setText((messageLabel.getText() + " " + status).trim());
	}

	// TransferView
	public TransferDialog getWindow() {
		return this;
	}

	public void addTransfer(TransferRequest request) {
		startTransfer(request);
	}

	public void setTransferred(long transferred) {
		// Only stores the count in the inherited field.
		bytesTransferred = transferred;
	}

	public void finish(int status) {
		finishTransfer(status);
		// Read after finishTransfer, so getResult gives the final text.
		result = getStatusText();
	}
}

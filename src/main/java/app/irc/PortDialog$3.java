package app.irc;

import java.awt.event.ActionEvent;

import app.window.EmptyActionListener;

/**
 * Cancel action; the boolean from cancel is discarded.
 */
class PortDialog$3 extends EmptyActionListener
{

	private final PortDialog portDialog;

	PortDialog$3 (PortDialog portdialog)
	{
		portDialog = portdialog;
	}

	public void actionPerformed (ActionEvent actionevent)
	{
		portDialog.cancel();
	}
}

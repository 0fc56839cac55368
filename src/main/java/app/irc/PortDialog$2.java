package app.irc;

import java.awt.event.ActionEvent;

import app.window.EmptyActionListener;

/**
 * OK action; the boolean from confirm is discarded.
 */
class PortDialog$2 extends EmptyActionListener
{

	private final PortDialog portDialog;

	PortDialog$2 (PortDialog portdialog)
	{
		portDialog = portdialog;
	}

	public void actionPerformed (ActionEvent actionevent)
	{
		portDialog.confirm();
	}
}

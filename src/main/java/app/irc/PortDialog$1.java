package app.irc;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Sends the window's close request to the dialog's requestClose.
 */
class PortDialog$1
	extends WindowAdapter
{
	
	private final PortDialog portDialog;
	
	PortDialog$1 (PortDialog portdialog)
	{
		portDialog = portdialog;
	}

	public void windowClosing (WindowEvent windowevent)
	{
		portDialog.requestClose();
	}
}

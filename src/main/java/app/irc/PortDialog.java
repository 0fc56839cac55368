package app.irc;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import app.ui.Caption;
import app.ui.OkCancelDialog;

//
//	PortDialog - Present a dialog that lists the set of ports for a server
//				 entry.
//

public class PortDialog
	extends OkCancelDialog
{
	//
	//	Data
	//

	private ServerEntry2 config;
	private JTextField portField;

	//
	//	Constructor
	//

	public PortDialog (JDialog parent, ServerEntry2 config)
	{
		// Initialize our parent class.

		super(parent, config.getHost() + " Ports", true, false);

		// Save our data.

		this.config = config;

		// Build our layout.

		buildLayout();
	}

	//
	//	Components
	//

	protected Component createContent ()
	{
		// Create our main panel.

		JPanel panel = new JPanel(new GridBagLayout());

		// Create the field for the list of ports.

		int y = 0;
		addComponent(panel, new Caption("Ports: "), 0, y, 1, 1, 0, 0);
		portField = new JTextField();
		portField.setText(config.getPortsString());
		// y++ leaves y at 1 for any row added below.
		addComponent(panel, portField, 1, y++, 1, 1, 100, 0);

		// Return the configured panel.

		return panel;
	}

	//
	//	OkCancelDialog Methods
	//

	protected boolean canConfirm ()
	{
		// See if the ports entry has a valid set of ports.

		Vector ports = new Vector();
		// Rejects text that fails to parse and text that parses to no ports, so an empty field
		// cannot be confirmed.
		if (!ServerEntry2.parsePorts(portField.getText(), ports) ||
		    ports.size() == 0)
		{
			showError("Wrong port value(s)!");
			return false;
		}

		// Everything checks out.

		return true;
	}

	protected boolean confirm ()
	{
		if (super.confirm())
		{
			// Get the list of ports from the port field.

			Vector ports = new Vector();
			// Parses again instead of reusing canConfirm's result; the same two checks guard
			// setPorts.
			if (!ServerEntry2.parsePorts(portField.getText(), ports) ||
			    ports.size() == 0)
				return false;

			// Save the ports in our server-specific information.

			config.setPorts(ports);

			return true;
		}
		return false;
	}
}

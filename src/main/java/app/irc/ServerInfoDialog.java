/*
 * Shows read-only details from an IrcConnection in a dialog. It has one row each for name,
 * version, user modes and channel modes. When the connection reports key/value variables, a
 * scrolling two-column table follows below them.
 */
package app.irc;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import app.ui.Caption;
import app.ui.GridPanel;
import app.ui.OkCancelDialog;

public class ServerInfoDialog extends OkCancelDialog
{
	private IrcConnection serverInfo;

	public ServerInfoDialog(JFrame parent, IrcConnection serverInfo)
	{
		super(parent, "Server Info", true, false);
		// The connection is stored before buildLayout runs, so anything it triggers can already
		// read it.
		this.serverInfo = serverInfo;
		disableCancel();
		buildLayout();
	}

	protected Component createContent()
	{
		GridPanel content = new GridPanel();
		// The row counter only advances on the value column, so each caption and its value share a
		// row. The four pairs fill rows 0 to 3, and the table takes row 4 across both columns.
		int row = 0;
		addComponent(content, new Caption("Server name: "), 0, row, 1, 1, 0, 0);
		addComponent(content, new JLabel(this.serverInfo.getName()), 1, row++, 1, 1, 100, 0);
		addComponent(content, new Caption("Server version: "), 0, row, 1, 1, 0, 0);
		addComponent(content, new JLabel(this.serverInfo.getVersion()), 1, row++, 1, 1, 100, 0);
		addComponent(content, new Caption("User modes: "), 0, row, 1, 1, 0, 0);
		addComponent(content, new JLabel(this.serverInfo.getUserModes()), 1, row++, 1, 1, 100, 0);
		addComponent(content, new Caption("Channel modes: "), 0, row, 1, 1, 0, 0);
		addComponent(content, new JLabel(this.serverInfo.getChannelModes()), 1, row++, 1, 1, 100, 0);
		Vector variables = this.serverInfo.getVariables();
		// A null or empty variable list adds no table.
		if ((variables != null) && (variables.size() > 0))
		{
			Object[][] rowData = new Object[variables.size()][2];
			for (int i = 0; i < variables.size(); i++)
			{
				// Every element must be a KeyValue; any other type throws ClassCastException.
				KeyValue var = (KeyValue) variables.elementAt(i);
				rowData[i][0] = var.getKey();
				rowData[i][1] = var.getValue();
			}
			Object[] colData = new Object[2];
			colData[0] = "Variable";
			colData[1] = "Value";
			DefaultTableModel tableModel = new DefaultTableModel(rowData, colData) {
				// Returning false for every cell keeps the table read-only.
				public boolean isCellEditable(int r, int c)
				{
					return false;
				}
			};
			JTable table = new JTable(tableModel);
			// Asks for a 300 by 100 pixel viewport, so longer variable lists scroll.
			table.setPreferredScrollableViewportSize(new Dimension(300, 100));
			addComponent(content, new JScrollPane(table), 0, row++, 2, 1, 0, 0);
		}
		return content;
	}
}

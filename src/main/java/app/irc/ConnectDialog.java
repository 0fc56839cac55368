/*
 * Dialog for choosing a server and port from the configured server list and starting a connection.
 * Connect checks that both are selected, then runs connectTo on a new thread with the Connect
 * button disabled until it returns. Close and the window's close box both hide and dispose the
 * dialog, and refresh reloads the list and shows the dialog again.
 */
package app.irc;

import app.ui.BaseDialog;
import app.window.EmptyActionListener;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ConnectDialog extends BaseDialog {
	IrcConnection manager;

	private SettingsStore config;

	private ServerListPanel serverPanel;
	private JButton connectButton;

	public ConnectDialog(JFrame frame, IrcConnection manager) {
		super(frame, "Connect", true);

		this.manager=manager;

		config=manager.getSettings();

		// Routes the window close box through closeWindow so the dialog is disposed just as with
		// the Close button.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}});

		Container c=getContentPane();

		serverPanel=new ServerListPanel(config.getServerList(), false);
		c.add("Center", serverPanel);

		Container p=new JPanel();

		connectButton=new JButton("Connect");
		connectButton.setMnemonic('c');
		connectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				connect();
			}});
		p.add(connectButton);

		AbstractButton b=new JButton("Close");
		b.setMnemonic('l');
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}});
		p.add(b);

		c.add("South", p);

		pack();
		center();
		setVisible(true);
	}

	public void refresh() {
		serverPanel.setServers(config.getServerList());
		pack();
		center();
		setVisible(true);
	}

	private void connect() {
		final ServerEntry2 server=serverPanel.getSelectedServer();
		final int port=serverPanel.getSelectedPort();
		if (server==null) {
			JOptionPane.showMessageDialog(this, "No server is selected!", getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// getSelectedPort signals that no port is chosen with -1; this is checked after the
		// server.
		if (port==-1) {
			JOptionPane.showMessageDialog(this, "No port is selected!", getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// connectTo runs off the event thread, so the dialog stays responsive; the button is
		// re-enabled once connectTo returns normally.
		new Thread() {
			public void run() {
				disableConnect();
				manager.connectTo(server, port);
				enableConnect();
			}
		}.start();
	}

	final void disableConnect() {
		connectButton.setEnabled(false);
	}

	final void enableConnect() {
		connectButton.setEnabled(true);
	}

	private void close() {
		closeWindow();
	}

	public void closeWindow() {
		setVisible(false);
		dispose();
	}

	/**
	 * Action listener that starts the same connect path as the Connect button, for the dialog it
	 * was built with.
	 */
	static class ConnectDialogListener extends EmptyActionListener {
		private final ConnectDialog d;

		ConnectDialogListener(ConnectDialog d) {
			super();
			this.d=d;
		}

		public void actionPerformed(ActionEvent e) {
			d.connect();
		}
	}
}

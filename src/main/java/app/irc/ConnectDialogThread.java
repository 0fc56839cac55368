/*
 * Runs one connection attempt for a ConnectDialog and keeps the dialog's Connect button disabled
 * until connectTo returns.
 */
package app.irc;

class ConnectDialogThread extends Thread {
	private final ServerEntry2 server;
	private final int port;
	private final ConnectDialog d;

	ConnectDialogThread(ConnectDialog d, ServerEntry2 server, int port) {
		super();
		this.d=d;
		this.server=server;
		this.port=port;
	}

	public void run() {
		d.disableConnect();
		d.manager.connectTo(server, port);
		d.enableConnect();
	}
}

/*
 * Thread that, once started, calls connect on the given connection with the given server.
 */
package app.irc;

class IrcDemoConnectThread extends Thread {
	private final IrcConnection manager;
	private final ServerEntry2 server;

	IrcDemoConnectThread(IrcConnection manager, ServerEntry2 server) {
		super();
		this.manager=manager;
		this.server=server;
	}

	public void run() {
		manager.connect(server);
	}
}

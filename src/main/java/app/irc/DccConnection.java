package app.irc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

import app.debug.Debug;

/**
 * One DCC connection, run on its own thread. It either connects out to address and port, or
 * waits on a ListenSocket opened in the constructor, whose address and port go into the offer.
 * Once the streams are set up the state is 3 and onConnected runs; when it returns, or on any
 * failure, the connection is closed and the listeners get onDccEnded. The last constructor
 * argument is taken as the callers pass it; nothing here depends on it.
 */
public abstract class DccConnection implements Runnable {
	protected IrcConnection server;
	private Vector listeners;
	protected String target;
	private String prefix;
	/**
	 * 0 before run, 1 while connecting or waiting, 3 connected, 4 after fail.
	 */
	protected int state = 0;
	protected boolean aborted = false;
	protected boolean passive;
	protected boolean secure;
	protected InetAddress address;
	protected int port;
	protected InputStream input;
	protected OutputStream output;
	private ListenSocket listenSocket = null;
	private Socket socket = null;

	/**
	 * In ms: two minutes, used both for waiting on accept and for connecting out.
	 */
	private static final int TIMEOUT = 120000;

	// connects to the peer's address and port
	public DccConnection(IrcConnection server, Vector listeners, String nick, String prefix,
						 InetAddress address, int port, boolean secure, boolean unused) {
		this.server = server;
		this.listeners = listeners;
		this.target = nick;
		this.prefix = prefix;
		this.address = address;
		this.port = port;
		this.secure = secure;
		passive = false;
	}

	// listens on a free port of this host
	public DccConnection(IrcConnection server, Vector listeners, String nick, boolean secure, boolean unused) {
		this.server = server;
		this.listeners = listeners;
		this.target = nick;
		this.secure = secure;
		passive = true;
		// Port 0 takes any free port. If listening fails, the port stays 0 and run reports the
		// error.
		listenSocket = new ListenSocket(0, TIMEOUT, secure);
		if(listenSocket.getSocket() != null) {
			port = listenSocket.getSocket().getLocalPort();
		}
		try {
			address = InetAddress.getLocalHost();
		}
		catch(Exception e) {
			// When the local host name cannot be resolved, the loopback address goes into the
			// offer.
			address = InetAddress.getLoopbackAddress();
		}
	}

	abstract boolean prepareStreams(InputStream in, OutputStream out);

	protected abstract boolean needsInput();

	protected abstract boolean needsOutput();

	protected abstract void onConnected();

	protected abstract void onError(String message);

	public abstract String getTitle();

	public void start() {
		new Thread(this).start();
	}

	public void run() {
		state = 1;
		Socket s;
		if(passive) {
			if(listenSocket.getSocket() == null) {
				fail("couldn't listen: " + listenSocket.getError());
				return;
			}
			try {
				s = listenSocket.getSocket().accept();
				// From here on, address is the peer's, not this host's.
				address = s.getInetAddress();
			}
			catch(Exception e) {
				// Closing the listen socket in close() makes accept throw. That case is an abort,
				// not a failure.
				if(!aborted) {
					fail("no connection from " + target);
				}
				return;
			}
		}
		else {
			SocketConnector connector = new SocketConnector(address, port, secure, TIMEOUT);
			s = connector.getSocket();
			if(s == null) {
				fail(connector.isTimedOut() ? "connection timed out" : "couldn't connect: " + connector.getError());
				return;
			}
		}

		// Set under the lock that close() takes, so a close on another thread closes this socket.
		synchronized(this) {
			socket = s;
		}
		// A close() that ran before the socket was stored could not close it, so it is closed
		// here.
		if(aborted) {
			try {
				s.close();
			}
			catch(Exception e) {}
			return;
		}

		try {
			input = needsInput() ? s.getInputStream() : null;
			output = needsOutput() ? s.getOutputStream() : null;
		}
		catch(Exception e) {
			if(Debug.enabled) {
				e.printStackTrace();
			}
			fail("couldn't open streams");
			return;
		}

		if(!prepareStreams(input, output)) {
			fail("couldn't open streams");
			return;
		}

		state = 3;
		onConnected();
		// The connection ends when onConnected returns.
		close();
	}

	public void fail(String message) {
		state = 4;
		onError(message);
		close();
	}

	public void close() {
		synchronized(this) {
			// Only the first call proceeds, so the sockets are closed and onDccEnded is sent
			// exactly once.
			if(aborted) {
				return;
			}
			aborted = true;
		}

		try {
			if(socket != null) {
				socket.close();
			}
		}
		catch(Exception e) {}

		try {
			if(listenSocket != null && listenSocket.getSocket() != null) {
				listenSocket.getSocket().close();
			}
		}
		catch(Exception e) {}

		for(int i = 0; i < listeners.size(); i++) {
			((ClientListener)listeners.elementAt(i)).onDccEnded(server, this, true);
		}
	}

	public String getEncoding() {
		return server.getSettings().getEncodingFor(server);
	}

	public String getTarget() {
		return target;
	}

	public String getLabel() {
		return prefix;
	}

	public boolean isSecure() {
		return secure;
	}

	public InetAddress getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public String getCipherName() {
		return SocketConnector.describeSession(socket);
	}
}

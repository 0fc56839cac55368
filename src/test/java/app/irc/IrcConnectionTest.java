/*
 * Starts one ngircd on a free local port for the whole class and drives IrcConnection against it.
 * Events records how often onConnecting fires and each onConnectResult code in order, and
 * connection() builds an unconnected IrcConnection with ident off and such a listener attached.
 * Tests read the connection's server document, polling it with waitFor until the expected text
 * appears. They cover registration through the main window's first tab, a refused connect, a nick
 * clash, /quit, and a command typed without its argument.
 */
package app.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.Vector;

import app.browser.Gui;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs IrcConnection against a real ngircd on a free local port.
 */
public class IrcConnectionTest {
	/**
	 * Shared by every test, so concurrent connections need different nicks.
	 */
	private static Ngircd server;
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new Ngircd();
		port = server.port;
	}

	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.stop();
	}

	/** Records the connect events. */
	static class Events implements ClientListener {
		/**
		 * Each result code in the order reported; these tests expect 0 after disconnect, 1 for a
		 * refused connect and 3 after /quit.
		 */
		Vector results = new Vector();
		/**
		 * Counts onConnecting calls, one per connect attempt in these tests.
		 */
		int connecting;

		public void onConnecting(IrcConnection source, ServerEntry2 s, int p) { connecting++; }
		public void onConnectResult(IrcConnection source, ServerEntry2 s, int p, int result) { results.addElement(new Integer(result)); }
		public boolean onCommand(IrcConnection source, MessageRenderer event) { return false; }
		public void onChannelOpen(IrcConnection source, ChannelState state, boolean active) {}
		public void onChannelClosed(IrcConnection source, ChannelState state, boolean active) {}
		public void onTopicChanged(IrcConnection source, ChannelState state) {}
		public void onUsersChanged(IrcConnection source, ChannelState state) {}
		public void onReplyCode(IrcConnection source, int code) {}
		public void onChannelLimit(IrcConnection source, ChannelState state, int value) {}
		public void onModesChanged(IrcConnection source, ChannelState state) {}
		/**
		 * Returns true for every message.
		 */
		public boolean onMessage(IrcConnection source, Object user, String target, String text, boolean action) { return true; }
		public void onDisconnect(IrcConnection source) {}
		/**
		 * Refuses every DCC offer.
		 */
		public boolean acceptDccRequest(IrcConnection source, DccConnection dcc) { return false; }
		public void onDccStart(IrcConnection source, DccConnection dcc) {}
		public void onDccEnded(IrcConnection source, DccConnection dcc, boolean ended) {}
		public File getChannelLogFile(IrcConnection source, ChannelState state) { return null; }
		public void onTransferError(IrcConnection source, DccTransfer transfer, String notice) {}
		public void onQueryOpen(IrcConnection source, ModeChange query, boolean open) {}
		public void onQueryClosed(IrcConnection source, ModeChange query) {}
	}

	/**
	 * Each call gets its own SettingsStore, so nick and ident settings are not shared between
	 * connections; the caller connects it.
	 */
	static IrcConnection connection(String nick, Events events) {
		SettingsStore settings = new SettingsStore(false);
		settings.setIdentActive(false);
		settings.setNick(nick);
		IrcConnection connection = new IrcConnection(settings);
		connection.addClientListener(events);
		return connection;
	}

	private static String text(IrcConnection connection) throws Exception {
		ChatDocument doc = connection.getDocument();
		return doc.getText(0, doc.getLength());
	}

	/** Waits until the server document holds the text. */
	private static void waitFor(IrcConnection connection, String expected) throws Exception {
		// Checks up to 102 times with 100 ms sleeps, about ten seconds, then fails showing the
		// whole document.
		for (int i = 0; !text(connection).contains(expected); i++) {
			if (i > 100)
				throw new AssertionError("no \"" + expected + "\" in:\n" + text(connection));
			Thread.sleep(100);
		}
	}

	@Test
	public void connectsAndRegisters() throws Exception {
		// the main window and its first tab's connection, joined as the main class joins them
		SettingsStore settings = new SettingsStore(false);
		settings.setIdentActive(false);
		settings.setNick("tester");
		final ChatWindow[] main = new ChatWindow[1];
		Gui.onEdt(() -> main[0] = new ChatWindow("CBIRC", settings));
		// The first tab's owner is the connection the main window built for it.
		IrcConnection connection = ((ConnectionTab) settings.getConnections().elementAt(0)).getOwner();
		Events events = new Events();
		connection.addClientListener(events);
		// connectToPort returns true and isConnected holds as soon as it returns, before
		// registration has finished.
		assertTrue(connection.connectToPort("127.0.0.1", port));
		assertTrue(connection.isConnected());
		waitFor(connection, "End of MOTD");
		String text = text(connection);
		assertTrue(text, text.contains("Welcome to the Internet Relay Network tester"));
		assertTrue(text, text.contains("Test MOTD phrase"));
		assertEquals(3, connection.getStatus());
		assertEquals("irc.test.local", connection.getName());
		assertEquals("tester", connection.getNick());
		assertTrue(connection.isChannelName("#chat"));
		// One attempt has been reported and no result yet; a result appears only once the
		// connection ends, here 0 after disconnect.
		assertEquals(1, events.connecting);
		assertEquals(0, events.results.size());
		connection.disconnect();
		assertFalse(connection.isConnected());
		assertEquals(new Integer(0), events.results.elementAt(0));
		Gui.onEdt(() -> main[0].dispose());
	}

	@Test
	public void refusedConnectReportsFailure() throws Exception {
		Events events = new Events();
		// Binding port 0 and closing it leaves a port with nothing listening, so the connect is
		// refused: connectToPort returns false and result 1 is reported.
		ServerSocket s = new ServerSocket(0);
		int closed = s.getLocalPort();
		s.close();
		assertFalse(connection("tester", events).connectToPort("127.0.0.1", closed));
		assertEquals(1, events.connecting);
		assertEquals(new Integer(1), events.results.elementAt(0));
	}

	@Test
	public void nickInUseGetsAnotherNick() throws Exception {
		// Both ask for twin; the second still finishes registration, under a different nick that
		// starts with twin.
		IrcConnection first = connection("twin", new Events());
		IrcConnection second = connection("twin", new Events());
		first.connectToPort("127.0.0.1", port);
		waitFor(first, "End of MOTD");
		second.connectToPort("127.0.0.1", port);
		waitFor(second, "End of MOTD");
		assertTrue(text(second).contains("already in use"));
		assertEquals("twin", first.getNick());
		assertNotEquals("twin", second.getNick());
		assertTrue(second.getNick().startsWith("twin"));
		first.disconnect();
		second.disconnect();
	}

	@Test
	public void quitDisconnects() throws Exception {
		Events events = new Events();
		IrcConnection connection = connection("leaver", events);
		connection.connectToPort("127.0.0.1", port);
		waitFor(connection, "End of MOTD");
		// The loop waits up to ten seconds for the result the server's close brings, expected as
		// 3, after which the connection is neither connected nor online.
		connection.sendText(null, "/quit bye");
		for (int i = 0; events.results.size() == 0 && i < 100; i++)
			Thread.sleep(100);
		assertFalse(connection.isConnected());
		assertTrue(connection.isOffline());
		assertEquals(new Integer(3), events.results.elementAt(0));
	}

	@Test
	public void commandWithoutArgumentShowsUsage() throws Exception {
		IrcConnection connection = connection("usage", new Events());
		// The connection was never connected, yet /join with no channel must give the usage text
		// and not the Not connected message.
		connection.sendText(null, "/join");
		assertTrue(text(connection).contains("Usage: /join #channel [key]"));
		assertFalse(text(connection).contains("Not connected"));
	}
}

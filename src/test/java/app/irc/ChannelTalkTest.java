/*
 * Runs IrcConnections against one shared ngircd server and checks, through their event callbacks
 * and chat documents, that what one client does in a channel or query reaches the other. Each test
 * connects with nicks of its own, waits on Gui.waitFor for every effect and disconnects at the
 * end. Opened records the channels and queries a connection opens and the texts it receives with
 * their arrival times; the talk, long-line and flood tests read these back.
 */
package app.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.browser.Gui;

/**
 * Two IrcConnections in one channel of a real ngircd: what one of them does reaches the other.
 */
public class ChannelTalkTest {
	/**
	 * Started once before all tests and stopped after them; every test connects to this one
	 * server.
	 */
	private static Ngircd server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new Ngircd();
	}

	@AfterClass
	public static void stopServer() {
		// Null when the constructor threw in startServer, and then there is nothing to stop.
		if (server != null)
			server.stop();
	}

	/** Keeps the channels and queries the connection opens, and the texts others send, with their times. */
	static class Opened extends IrcConnectionTest.Events {
		/**
		 * Filled by the callbacks below in arrival order; the tests poll their sizes and contents.
		 */
		Vector channels = new Vector();
		Vector queries = new Vector();
		Vector said = new Vector();
		Vector times = new Vector();

		public void onChannelOpen(IrcConnection source, ChannelState state, boolean active) { channels.addElement(state); }
		public void onQueryOpen(IrcConnection source, ModeChange query, boolean open) { queries.addElement(query); }
		/**
		 * Each message adds one entry to times and one to said, so index i of both refers to the
		 * same message.
		 */
		public boolean onMessage(IrcConnection source, Object user, String target, String text, boolean action) {
			times.addElement(System.currentTimeMillis());
			said.addElement(text);
			return true;
		}
	}

	/**
	 * Connects with the shared test event set and blocks until getStatus() reports 3, the state
	 * every test waits for before sending.
	 */
	private static IrcConnection connect(String nick, Opened opened) throws Exception {
		IrcConnection connection = IrcConnectionTest.connection(nick, opened);
		assertTrue(connection.connectToPort("127.0.0.1", server.port));
		Gui.waitFor(() -> connection.getStatus() == 3);
		return connection;
	}

	/** Joins #talk and returns its ChannelState. */
	private static ChannelState join(IrcConnection connection, Opened opened) throws Exception {
		connection.sendText(null, "/join #talk");
		// Each Opened is used for one join only, so its first recorded channel is #talk.
		Gui.waitFor(() -> opened.channels.size() == 1);
		return (ChannelState) opened.channels.elementAt(0);
	}

	/**
	 * The whole text of a chat document, searched for rendered lines.
	 */
	private static String text(ChatDocument doc) throws Exception {
		return doc.getText(0, doc.getLength());
	}

	@Test
	public void talkInTheChannelAndPrivately() throws Exception {
		Opened amyOpened = new Opened(), bobOpened = new Opened();
		IrcConnection amy = connect("amy", amyOpened);
		IrcConnection bob = connect("bob", bobOpened);
		// amy joins before bob, so bob's later join changes her nick list while the listener below
		// is watching.
		ChannelState amyChannel = join(amy, amyOpened);
		// the nick list is a Swing list model: it may only change on the event thread
		final boolean[] offEdt = new boolean[1];
		// Every list event ORs in whether it ran off the event thread, so a single stray update
		// stays recorded.
		amyChannel.getNickModel().addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) { offEdt[0] |= !SwingUtilities.isEventDispatchThread(); }
			public void intervalRemoved(ListDataEvent e) { offEdt[0] |= !SwingUtilities.isEventDispatchThread(); }
			public void contentsChanged(ListDataEvent e) { offEdt[0] |= !SwingUtilities.isEventDispatchThread(); }
		});
		ChannelState bobChannel = join(bob, bobOpened);

		// With bob present the model holds exactly amy and bob.
		Gui.waitFor(() -> amyChannel.getNickNames().contains("bob"));
		assertEquals(2, amyChannel.getNickModel().size());
		bob.sendText(bobChannel, "hello amy");
		bob.sendText(bobChannel, "/me waves");
		// A plain line renders as "<nick> text" and a /me line as "*nick text".
		Gui.waitFor(() -> text(amyChannel.getDocument()).contains("<bob> hello amy")
			&& text(amyChannel.getDocument()).contains("*bob waves"));
		// The sender's own channel window shows its line too.
		assertTrue(text(bobChannel.getDocument()).contains("<bob> hello amy"));
		assertFalse("the nick list changed off the event thread", offEdt[0]);

		// A /msg from amy opens a query on bob's side, reported through onQueryOpen.
		amy.sendText(amyChannel, "/msg bob psst");
		Gui.waitFor(() -> bobOpened.queries.size() == 1);
		ModeChange query = (ModeChange) bobOpened.queries.elementAt(0);
		assertEquals("amy", query.getNick());
		Gui.waitFor(() -> text(query.getDocument()).contains("psst"));
		amy.disconnect();
		bob.disconnect();
	}

	@Test
	public void topicAndModesReachTheOtherSide() throws Exception {
		Opened amyOpened = new Opened(), bobOpened = new Opened();
		IrcConnection amy = connect("amy2", amyOpened);
		IrcConnection bob = connect("bob2", bobOpened);
		ChannelState amyChannel = join(amy, amyOpened);  // first in: operator
		ChannelState bobChannel = join(bob, bobOpened);

		amy.sendText(amyChannel, "/topic Today: tests");
		// The later call with 0 and MODE_MODERATED clears only moderated, so the first argument
		// gives new values and the second which flags change.
		amy.setChannelModes(amyChannel, ChannelState.MODE_MODERATED | ChannelState.MODE_TOPIC_LOCK,
			ChannelState.MODE_MODERATED | ChannelState.MODE_TOPIC_LOCK);
		// Key and limit are set through the plain /mode command, their parameters in the order of
		// the letters.
		amy.sendText(amyChannel, "/mode +kl secret 5");
		// Waiting on topic and key together covers both the /topic and the /mode line reaching
		// bob.
		Gui.waitFor(() -> "Today: tests".equals(bobChannel.getTopic(false)) && "secret".equals(bobChannel.getKey()));
		assertEquals("amy2", bobChannel.getTopicAuthor());
		assertTrue(bobChannel.hasMode(ChannelState.MODE_MODERATED | ChannelState.MODE_TOPIC_LOCK
			| ChannelState.MODE_KEY | ChannelState.MODE_LIMIT));
		assertEquals(5, bobChannel.getUserLimit());

		amy.setChannelModes(amyChannel, 0, ChannelState.MODE_MODERATED);
		Gui.waitFor(() -> !bobChannel.hasMode(ChannelState.MODE_MODERATED));
		// Clearing one flag leaves the others as they were.
		assertTrue(bobChannel.hasMode(ChannelState.MODE_TOPIC_LOCK));
		amy.disconnect();
		bob.disconnect();
	}

	/** Channel -> Channel mode... in the channel window and File -> User mode... in the main window. */
	@Test
	public void modeDialogsReachTheServer() throws Exception {
		// Here the client is a real ChatWindow, so its menus and dialogs act on its own
		// connection.
		SettingsStore settings = new SettingsStore(false);
		settings.setIdentActive(false);
		settings.setNick("moder");
		final ChatWindow[] windows = new ChatWindow[2];
		Gui.onEdt(() -> windows[0] = new ChatWindow("CBIRC", settings));
		IrcConnection amy = windows[0].getConnection();
		assertTrue(amy.connectToPort("127.0.0.1", server.port));
		Gui.waitFor(() -> amy.getStatus() == 3);
		amy.joinChannel("#modes");  // first in: operator
		// The channel window opens after the join; it is found among the showing windows.
		Gui.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof ChatWindow && ((ChatWindow) w).isChannelWindow())
					windows[1] = (ChatWindow) w;
			return windows[1] != null;
		});
		Opened bobOpened = new Opened();
		IrcConnection bob = connect("modee", bobOpened);
		bob.sendText(null, "/join #modes");
		Gui.waitFor(() -> bobOpened.channels.size() == 1);
		ChannelState bobChannel = (ChannelState) bobOpened.channels.elementAt(0);

		// The click is queued with invokeLater rather than run through Gui.onEdt, so this thread
		// goes on to Gui.window while the dialog is open.
		SwingUtilities.invokeLater(() -> ClientLinksTest.menuItem(windows[1].getJMenuBar(), "Channel", "Channel mode...").doClick());
		ChannelModeDialog channelModes = Gui.window(ChannelModeDialog.class);
		Gui.onEdt(() -> {
			// Both clicks run in one event-thread task: the moderated toggle, then Ok.
			Gui.button(channelModes, "+m - Moderated").doClick();
			Gui.button(channelModes, "Ok").doClick();
		});
		// Both bob's view and amy's own channel must show the change.
		Gui.waitFor(() -> bobChannel.hasMode(ChannelState.MODE_MODERATED)
			&& windows[1].getChannel().hasMode(ChannelState.MODE_MODERATED));

		// No user modes at first; after Invisible the test expects the flags to equal 1.
		assertEquals(0, amy.getUserModeFlags());
		SwingUtilities.invokeLater(() -> ClientLinksTest.menuItem(windows[0].getJMenuBar(), "File", "User mode...").doClick());
		UserModeDialog userModes = Gui.window(UserModeDialog.class);
		Gui.onEdt(() -> {
			Gui.button(userModes, "Invisible").doClick();
			Gui.button(userModes, "Ok").doClick();
		});
		Gui.waitFor(() -> amy.getUserModeFlags() == 1);
		amy.disconnect();
		bob.disconnect();
		Gui.disposeAll();
	}

	/** Closing a channel window needs the event thread, which may be the one disconnecting. */
	@Test
	public void disconnectOnTheEventThreadLetsTheEndBeShown() throws Exception {
		// Set by the callback to record which thread reported the connect result.
		final boolean[] onEdt = new boolean[1];
		Opened opened = new Opened() {
			public void onConnectResult(IrcConnection source, ServerEntry2 s, int p, int result) {
				onEdt[0] = SwingUtilities.isEventDispatchThread();
				super.onConnectResult(source, s, p, result);
			}
		};
		IrcConnection connection = connect("leaver", opened);
		final int[] results = new int[1];
		// The report must arrive before disconnect returns, so results, kept by
		// IrcConnectionTest.Events, already holds one entry when read on the same thread.
		Gui.onEdt(() -> {
			connection.disconnect();
			results[0] = opened.results.size();
		});
		assertEquals(1, results[0]);
		assertTrue("the end was reported off the event thread", onEdt[0]);
	}

	@Test
	public void longLineArrivesWholeInSeveralMessages() throws Exception {
		Opened amyOpened = new Opened(), bobOpened = new Opened();
		IrcConnection amy = connect("amy3", amyOpened);
		IrcConnection bob = connect("bob3", bobOpened);
		join(amy, amyOpened);
		ChannelState bobChannel = join(bob, bobOpened);
		// Builds exactly 1000 characters of counting digits run together, "012345678910111213...".
		String line = "";
		for (int i = 0; line.length() < 1000; i++)
			line += i;
		line = line.substring(0, 1000);

		bob.sendText(bobChannel, line);
		// Sent after the long line, so its arrival shows all earlier parts have come in, since
		// both travel over one connection in order.
		bob.sendText(bobChannel, "still here");
		Gui.waitFor(() -> amyOpened.said.contains("still here"));
		// The overlong line must not cost bob his connection.
		assertTrue(bob.isConnected());
		// More than one piece besides the marker shows the line was split.
		assertTrue(amyOpened.said.size() > 2);
		String got = "";
		// All entries but the last, the marker, joined back together must give the line unchanged.
		for (int i = 0; i < amyOpened.said.size() - 1; i++)
			got += amyOpened.said.elementAt(i);
		assertEquals(line, got);
		amy.disconnect();
		bob.disconnect();
	}

	@Test
	public void floodQueueHoldsLinesPastTheLimit() throws Exception {
		Opened amyOpened = new Opened(), bobOpened = new Opened();
		IrcConnection amy = connect("amy4", amyOpened);
		IrcConnection bob = connect("bob4", bobOpened);
		// Allows bob at most 3 messages per 2 seconds.
		bob.getSettings().setFloodMaxMsgs(3);
		bob.getSettings().setFloodMaxTime(2);
		join(amy, amyOpened);
		ChannelState bobChannel = join(bob, bobOpened);

		// Taken before sending, so the measured delay includes all queueing.
		long sent = System.currentTimeMillis();
		// One text with newlines goes out as five separate messages.
		bob.sendText(bobChannel, "1\n2\n3\n4\n5");
		Gui.waitFor(() -> amyOpened.said.size() == 5);
		assertEquals("[1, 2, 3, 4, 5]", amyOpened.said.toString());
		// the fourth line waits until the first is 2 seconds old
		assertTrue(((Long) amyOpened.times.elementAt(3)).longValue() - sent >= 2000);
		amy.disconnect();
		bob.disconnect();
	}
}

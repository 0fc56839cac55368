package app.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
	private static Ngircd server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new Ngircd();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.stop();
	}

	/** Keeps the channels and queries the connection opens. */
	static class Opened extends IrcConnectionTest.Events {
		Vector channels = new Vector();
		Vector queries = new Vector();

		public void onChannelOpen(IrcConnection source, ChannelState state, boolean active) { channels.addElement(state); }
		public void onModeChange(IrcConnection source, ModeChange query, boolean open) { queries.addElement(query); }
	}

	private static IrcConnection connect(String nick, Opened opened) throws Exception {
		IrcConnection connection = IrcConnectionTest.connection(nick, opened);
		assertTrue(connection.connectToPort("127.0.0.1", server.port));
		Gui.waitFor(() -> connection.getStatus() == 3);
		return connection;
	}

	/** Joins #talk and returns its ChannelState. */
	private static ChannelState join(IrcConnection connection, Opened opened) throws Exception {
		connection.sendText(null, "/join #talk");
		Gui.waitFor(() -> opened.channels.size() == 1);
		return (ChannelState) opened.channels.elementAt(0);
	}

	private static String text(ChatDocument doc) throws Exception {
		return doc.getText(0, doc.getLength());
	}

	@Test
	public void talkInTheChannelAndPrivately() throws Exception {
		Opened amyOpened = new Opened(), bobOpened = new Opened();
		IrcConnection amy = connect("amy", amyOpened);
		IrcConnection bob = connect("bob", bobOpened);
		ChannelState amyChannel = join(amy, amyOpened);
		// the nick list is a Swing list model: it may only change on the event thread
		final boolean[] offEdt = new boolean[1];
		amyChannel.getNickModel().addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) { offEdt[0] |= !SwingUtilities.isEventDispatchThread(); }
			public void intervalRemoved(ListDataEvent e) { offEdt[0] |= !SwingUtilities.isEventDispatchThread(); }
			public void contentsChanged(ListDataEvent e) { offEdt[0] |= !SwingUtilities.isEventDispatchThread(); }
		});
		ChannelState bobChannel = join(bob, bobOpened);

		Gui.waitFor(() -> amyChannel.getNickNames().contains("bob"));
		assertEquals(2, amyChannel.getNickModel().size());
		bob.sendText(bobChannel, "hello amy");
		bob.sendText(bobChannel, "/me waves");
		Gui.waitFor(() -> text(amyChannel.getModes()).contains("<bob> hello amy")
			&& text(amyChannel.getModes()).contains("*bob waves"));
		assertTrue(text(bobChannel.getModes()).contains("<bob> hello amy"));
		assertFalse("the nick list changed off the event thread", offEdt[0]);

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
		amy.setChannelModes(amyChannel, ChannelState.MODE_MODERATED | ChannelState.MODE_TOPIC_LOCK,
			ChannelState.MODE_MODERATED | ChannelState.MODE_TOPIC_LOCK);
		amy.sendText(amyChannel, "/mode +kl secret 5");
		Gui.waitFor(() -> "Today: tests".equals(bobChannel.getTopic(false)) && "secret".equals(bobChannel.getKey()));
		assertEquals("amy2", bobChannel.getTopicAuthor());
		assertTrue(bobChannel.hasMode(ChannelState.MODE_MODERATED | ChannelState.MODE_TOPIC_LOCK
			| ChannelState.MODE_KEY | ChannelState.MODE_LIMIT));
		assertEquals(5, bobChannel.getUserLimit());

		amy.setChannelModes(amyChannel, 0, ChannelState.MODE_MODERATED);
		Gui.waitFor(() -> !bobChannel.hasMode(ChannelState.MODE_MODERATED));
		assertTrue(bobChannel.hasMode(ChannelState.MODE_TOPIC_LOCK));
		amy.disconnect();
		bob.disconnect();
	}

	/** Closing a channel window needs the event thread, which may be the one disconnecting. */
	@Test
	public void disconnectOnTheEventThreadLetsTheEndBeShown() throws Exception {
		Opened opened = new Opened() {
			public void onConnectResult(IrcConnection source, ServerEntry2 s, int p, int result) {
				try {
					SwingUtilities.invokeAndWait(() -> super.onConnectResult(source, s, p, result));
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		IrcConnection connection = connect("leaver", opened);
		final int[] results = new int[1];
		Gui.onEdt(() -> {
			connection.disconnect();
			results[0] = opened.results.size();
		});
		assertEquals(1, results[0]);
	}
}

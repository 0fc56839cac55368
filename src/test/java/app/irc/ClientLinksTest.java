/*
 * Drives the main ChatWindow end to end: a clicked link in the chat pane, irc: links resolved
 * through resolveLocation, the invitation mail composer and the bookmark file. Every test runs
 * with user.home pointed at a new temporary directory, so settings and bookmarks are written
 * there, and talks only to local servers: the JDK HttpServer, ngircd and GreenMail's SMTP server.
 * setUp swaps user.home in; tearDown disconnects every connection tab, disposes the windows and
 * puts user.home back.
 */
package app.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import app.browser.Bookmark;
import app.browser.BookmarkFolder;
import app.browser.BrowserView;
import app.browser.Gui;
import app.browser.SeparatorItem;
import app.value.MutableBoolean;
import app.value.MutableString;

/**
 * The main window's link, irc: link, invitation and bookmark jobs, as the client joins them.
 */
public class ClientLinksTest {
	/**
	 * user.home from before the test, restored in tearDown.
	 */
	private String home;
	private SettingsStore settings;
	/**
	 * Null unless openMain ran; tearDown then skips disconnecting.
	 */
	private ChatWindow main;

	@Before
	public void setUp() throws Exception {
		home = System.getProperty("user.home");
		// SettingsStore objects created after this point read and write below the temporary home.
		System.setProperty("user.home", Files.createTempDirectory("cbirc-home").toString());
		settings = new SettingsStore(false);
		settings.setIdentActive(false);
	}

	@After
	public void tearDown() throws Exception {
		if (main != null)
			for (int i = 0; i < settings.getConnections().size(); i++)
				((ConnectionTab) settings.getConnections().elementAt(i)).getConnection().disconnect();
		Gui.disposeAll();
		// Restored last, after the windows are gone.
		System.setProperty("user.home", home);
	}

	private void openMain() throws Exception {
		Gui.onEdt(() -> main = new ChatWindow("CBIRC", settings));
	}

	/**
	 * Follows menu labels from the given element down. A JMenu's first sub-element is its popup,
	 * whose children are the items, so the walk steps through it before matching labels.
	 */
	static JMenuItem menuItem(MenuElement menu, String... path) {
		for (String name : path) {
			MenuElement[] items = menu.getSubElements();
			if (menu instanceof JMenu)
				items = items[0].getSubElements(); // the items of the menu's popup
			for (MenuElement e : items)
				if (name.equals(((JMenuItem) e).getText()))
					menu = e;
		}
		return (JMenuItem) menu;
	}

	/** Answers the "IRC Web Link" question with Yes and returns its text. */
	private static String confirmLink() throws Exception {
		final JDialog[] dialog = new JDialog[1];
		// Polls until the confirmation dialog is showing; its title is what identifies it.
		Gui.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && "IRC Web Link".equals(((JDialog) w).getTitle()))
					dialog[0] = (JDialog) w;
			return dialog[0] != null;
		});
		// The pane is fetched before Yes closes the dialog, and its message is read afterwards.
		JOptionPane pane = (JOptionPane) Gui.all(dialog[0], JOptionPane.class).get(0);
		Gui.onEdt(() -> Gui.button(dialog[0], "Yes").doClick());
		return pane.getMessage().toString();
	}

	/**
	 * Only the returned flag is used; the four holders are fresh and the tests don't read them.
	 */
	private boolean resolveIrc(String link) {
		return main.resolveLocation(null, "irc", link, new MutableString(), new MutableString(),
			new MutableBoolean(), new MutableString());
	}

	@Test
	public void clickedChatLinkOpensBrowserOnIt() throws Exception {
		// Port 0 lets the system pick a free port, read back later through getAddress().
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/page.html", exchange -> {
			byte[] page = "<html><head><title>Linked page</title></head><body>hello</body></html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			// The length sent in the headers matches these bytes exactly.
			OutputStream out = exchange.getResponseBody();
			out.write(page);
			out.close();
		});
		http.start();
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/page.html";
			openMain();
			// The URL is printed into the status output, where the chat pane is expected to make
			// it clickable.
			main.getConnection().printStatus("look at " + url + " please");
			ChatPane pane = (ChatPane) Gui.all(main, ChatPane.class).get(0);
			Gui.waitFor(() -> pane.isShowing() && pane.getDocument().getText(0, pane.getDocument().getLength()).contains(url));
			Gui.onEdt(() -> {
				try {
					// Three characters into the URL, so the click lands inside the link rather
					// than on its edge.
					int at = pane.getDocument().getText(0, pane.getDocument().getLength()).indexOf(url) + 3;
					Rectangle r = pane.modelToView(at);
					// A synthetic click one pixel in from the left of that character's box,
					// halfway down.
					pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
						InputEvent.BUTTON1_DOWN_MASK, r.x + 1, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// The link counts as followed once a BrowserView titled with the URL shows the page
			// body.
			Gui.waitFor(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof BrowserView && ((BrowserView) w).getTitle().contains(url)) {
						JEditorPane page = (JEditorPane) Gui.all(w, JEditorPane.class).get(0);
						return page.getDocument().getText(0, page.getDocument().getLength()).contains("hello");
					}
				return false;
			});
		}
		finally {
			// Stops the HTTP server even when an assertion failed.
			http.stop(0);
		}
	}

	@Test
	public void ircLinkConnectsThenJoinsOnTheOpenConnection() throws Exception {
		Ngircd server = new Ngircd();
		try {
			openMain();
			// The link names host, port and channel, so the client asks before connecting.
			assertTrue(resolveIrc("//localhost:" + server.port + "/#linked"));
			assertEquals("Connect to localhost:" + server.port + " and join #linked?", confirmLink());
			// The main window's own connection is the first entry, so the link's connection is the
			// second.
			Gui.waitFor(() -> settings.getConnections().size() == 2);
			IrcConnection linked = ((ConnectionTab) settings.getConnections().elementAt(1)).getConnection();
			Gui.waitFor(() -> linked.isConnected());

			// the same server again: no new connection, the channel is joined there
			assertTrue(resolveIrc("//localhost:" + server.port + "/other"));
			// A channel given without "#" is confirmed as written but joined as #other.
			assertEquals("Join other?", confirmLink());
			// The session state lists both channels once the second join has taken effect.
			Gui.waitFor(() -> linked.getSessionState() != null && linked.getSessionState().contains("#other")
				&& linked.getSessionState().contains("#linked"));
			assertEquals(2, settings.getConnections().size());
		}
		finally {
			server.stop();
		}
	}

	@Test
	public void ircLinkNamingTheNetworkJoinsOnItsOpenConnection() throws Exception {
		Ngircd server = new Ngircd();
		try {
			assertTrue(settings.getServerList().addServerTo("BarNet", new ServerEntry2("127.0.0.1", server.port)));
			openMain();
			// File -> Connect..., the network BarNet with its server and port, Connect
			SwingUtilities.invokeLater(() -> menuItem(main.getJMenuBar(), "File", "Connect...").doClick());
			ConnectDialog dialog = Gui.window(ConnectDialog.class);
			Gui.onEdt(() -> {
				((JComboBox) Gui.all(dialog, JComboBox.class).get(0)).setSelectedItem("BarNet");
				Gui.button(dialog, "Connect").doClick();
			});
			IrcConnection connection = main.getConnection();
			// The dialog connects the main window's own connection, not a new tab.
			Gui.waitFor(() -> connection.getStatus() == 3);

			// ngircd names no network: the server list tells it
			assertTrue(resolveIrc("//BarNet/#barchan"));
			assertEquals("Join #barchan?", confirmLink());
			Gui.waitFor(() -> "#barchan".equals(connection.getSessionState()));
			// The link reused that connection instead of opening another.
			assertEquals(1, settings.getConnections().size());
		}
		finally {
			server.stop();
		}
	}

	@Test
	public void invitationCarriesServerAndPortAndIsDelivered() throws Exception {
		Ngircd server = new Ngircd();
		// SMTP on a free port, read back through getSmtp().
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		try {
			settings.setNick("inviter");
			settings.setEmailName("Tester");
			settings.setEmailAddr("me@here.example");
			settings.setSmtpServer("127.0.0.1");
			settings.setSmtpPort(smtp.getSmtp().getPort());
			openMain();
			// The open connection gives the invitation a server and port to put in its text.
			assertTrue(main.getConnection().connectToPort("127.0.0.1", server.port));
			Gui.onEdt(() -> menuItem(main.getJMenuBar(), "Tools", "Send", "Invitation...").doClick());
			MailComposerFrame composer = Gui.window(MailComposerFrame.class);
			String line = "/server 127.0.0.1 " + server.port;
			// The composer's body must already hold a /server line for this server.
			assertTrue(((JTextArea) Gui.all(composer, JTextArea.class).get(0)).getText().contains(line));

			List<Component> fields = Gui.all(composer.getContentPane(), JTextField.class); // To, Subject
			Gui.onEdt(() -> {
				((JTextField) fields.get(0)).setText("friend@there.example");
				((JTextField) fields.get(1)).setText("Come and chat");
				Gui.button(composer, "Send").doClick();
			});
			// Waits up to 20 seconds for one mail.
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("me@here.example", mail.getFrom()[0].toString());
			assertEquals("friend@there.example", mail.getAllRecipients()[0].toString());
			// The body is plain text and still holds the /server line.
			assertTrue(((String) mail.getContent()).contains(line));
		}
		finally {
			smtp.stop();
			server.stop();
		}
	}

	@Test
	public void bookmarksAreWrittenAndReadBack() throws Exception {
		Vector bookmarks = settings.getBookmarks();
		// Title, URL and description carry angle brackets, ampersands and quotes, so the round
		// trip checks escaping in the written file.
		bookmarks.addElement(new Bookmark("Home <page>", "http://example.org/?a=1&b=2", "first & \"best\""));
		bookmarks.addElement(new SeparatorItem());
		BookmarkFolder folder = new BookmarkFolder("Links");
		folder.addBookmark(new Bookmark("Inner", "http://inner.example/"));
		folder.getChildren().addElement(new BookmarkFolder("Nested"));
		bookmarks.addElement(folder);
		// Written under the temporary home, as the next check shows.
		assertTrue(settings.saveBookmarks());
		assertTrue(new File(System.getProperty("user.home"), ".CBIRC/bookmarks.zml").isFile());

		// A fresh SettingsStore reads the file back.
		Vector back = new SettingsStore(false).getBookmarks();
		assertEquals(3, back.size());
		Bookmark first = (Bookmark) back.elementAt(0);
		assertEquals("Home <page>", first.getTitle());
		assertEquals("http://example.org/?a=1&b=2", first.getUrl());
		assertEquals("first & \"best\"", first.getDescription());
		assertTrue(back.elementAt(1) instanceof SeparatorItem);
		BookmarkFolder links = (BookmarkFolder) back.elementAt(2);
		assertEquals("Links", links.getName());
		// The folder keeps both children, the nested folder included.
		assertEquals(2, links.getChildren().size());
		assertEquals("http://inner.example/", ((Bookmark) links.getChildren().elementAt(0)).getUrl());
		assertEquals("Nested", ((BookmarkFolder) links.getChildren().elementAt(1)).getName());
	}
}

package app.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.browser.Gui;

/**
 * What the main class connects at start, and the connection tabs of the main window.
 */
public class ClientStartTest {

	/**
	 * Each test takes its home folders from here, so every settings write starts from an empty
	 * home.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String oldHome;
	private Ngircd server;
	private ChatWindow main;

	@Before
	public void setUp() throws Exception {
		// user.home is JVM-wide and every test here points it at a temporary folder; tearDown puts
		// it back so later tests in the same JVM do not use a deleted folder.
		oldHome = System.getProperty("user.home");
		server = new Ngircd();
	}

	@After
	public void tearDown() throws Exception {
		// Windows go first, so closeMain disconnects the tabs while the server is still running.
		closeMain();
		server.stop();
		System.setProperty("user.home", oldHome);
	}

	/** Disconnects the tabs and closes the windows without the main window's exit. */
	private void closeMain() throws Exception {
		if (main == null)
			return;
		// Every tab's connection is disconnected, not only the selected one.
		SettingsStore settings = main.getConnection().getSettings();
		for (int i = 0; i < settings.getConnections().size(); i++)
			((ConnectionTab) settings.getConnections().elementAt(i)).getOwner().disconnect();
		Gui.disposeAll();
		// startMain stops polling as soon as main is non-null, so it must be cleared before the
		// next start; tearDown also skips a window closed here.
		main = null;
	}

	/**
	 * Settings as SettingsStore writes them, in a new home: one tab whose last server is the
	 * local ngircd; the connect mode and the default server edited into the file.
	 */
	private void writeSettings(String mode) throws Exception {
		File home = tmp.newFolder(mode);
		System.setProperty("user.home", home.getPath());
		SettingsStore s = new SettingsStore(true);
		s.setNick("starter");
		s.setIdentActive(false);
		ConnectionTab tab = (ConnectionTab) s.getConnections().elementAt(0);
		// The replace below looks for connect mode="last" in the saved file; if that text is not
		// there, the file keeps its mode and the "default" and "none" runs read the wrong one.
		s.recordConnect(tab.getOwner(), new ServerEntry2("127.0.0.1", server.port), server.port);
		assertTrue(s.saveSettings());

		File file = new File(home, ".CBIRC/settings.zml");
		ZipInputStream in = new ZipInputStream(new FileInputStream(file));
		// settings.zml is a zip with a single UTF-16 entry; it is written back as UTF-16 under the
		// name settings.xml.
		in.getNextEntry();
		String xml = new String(in.readAllBytes(), "UTF-16");
		in.close();
		// Both edits are plain text replacements: if the tag format changes they match nothing and
		// raise no error.
		xml = xml.replace("<connect mode=\"last\"", "<connect mode=\"" + mode + "\"")
			.replace("<connections", "<defaultserver host=\"127.0.0.1\" ports=\"" + server.port
				+ "\" prefport=\"" + server.port + "\"/>\n <connections");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		out.putNextEntry(new ZipEntry("settings.xml"));
		out.write(xml.getBytes("UTF-16"));
		out.close();
	}

	/** Runs the main class and returns its main window. */
	private ChatWindow startMain() throws Exception {
		// CBIRC is in the default package, which a named package cannot import, so main is reached
		// by reflection.
		Class.forName("CBIRC").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		// main returns before its window shows, so this polls the showing windows for the main
		// one.
		Gui.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof ChatWindow && ((ChatWindow) w).isMainWindow())
					main = (ChatWindow) w;
			return main != null;
		});
		return main;
	}

	@Test
	public void connectModeChoosesWhatStartConnects() throws Exception {
		// default: the selected tab connects to the default server
		writeSettings("default");
		IrcConnection connection = startMain().getConnection();
		assertEquals(SettingsStore.MODE_DEFAULT, connection.getSettings().getConnectMode());
		// The connect runs after start, so this waits for it instead of checking at once.
		Gui.waitFor(() -> connection.isConnected());
		assertEquals(server.port, connection.getPort());
		closeMain();

		// last: the tab only gets its last server for a later /server
		writeSettings("last");
		IrcConnection last = startMain().getConnection();
		// The last server is set after the window shows; reading it at once could give null.
		Gui.waitFor(() -> last.getServer() != null);
		assertEquals("127.0.0.1", last.getServer().getHost());
		assertEquals(server.port, last.getPort());
		assertFalse(last.isConnected());
		closeMain();

		// none: nothing
		writeSettings("none");
		IrcConnection none = startMain().getConnection();
		assertEquals(SettingsStore.MODE_NONE, none.getSettings().getConnectMode());
		assertNull(none.getServer());
		assertFalse(none.isConnected());
	}

	@Test
	public void newTabGetsItsConnectionsEvents() throws Exception {
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		SettingsStore settings = new SettingsStore(false);
		settings.setIdentActive(false);
		settings.setNick("tabber");
		Gui.onEdt(() -> main = new ChatWindow("CBIRC", settings));
		Gui.onEdt(() -> ClientLinksTest.menuItem(main.getJMenuBar(), "File", "Tab", "New").doClick());
		assertEquals(2, settings.getConnections().size());
		// the new tab is the selected one
		IrcConnection fresh = main.getConnection();
		// Identity check: the selected connection must be the same object as the second tab's
		// owner.
		assertTrue(fresh == ((ConnectionTab) settings.getConnections().elementAt(1)).getOwner());

		assertTrue(fresh.connectToPort("127.0.0.1", server.port));
		// This is the status connectsAndRegisters sees after the MOTD.
		Gui.waitFor(() -> fresh.getStatus() == 3);
		fresh.joinChannel("#fresh");
		// the main window opens the channel window when the new tab's connection reports the join
		Gui.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof ChatWindow && ((ChatWindow) w).isChannelWindow()
					&& ((ChatWindow) w).getConnection() == fresh)
					return true;
			return false;
		});

		// closing the tab disconnects it: its result reaches the listeners after the main window
		IrcConnectionTest.Events events = new IrcConnectionTest.Events();
		fresh.addClientListener(events);
		Gui.onEdt(() -> ClientLinksTest.menuItem(main.getJMenuBar(), "File", "Tab", "Close").doClick());
		// Exactly one result: the disconnect caused by closing the tab.
		Gui.waitFor(() -> events.results.size() == 1);
		assertEquals(1, settings.getConnections().size());
	}

	@Test
	public void connectDialogThreadDisablesConnectWhileConnecting() throws Exception {
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		final AbstractButton[] button = new AbstractButton[1];
		// One-element arrays let the listener, called on the dialog thread, hand values to the
		// test after join.
		final boolean[] enabledWhileConnecting = new boolean[1];
		IrcConnection connection = IrcConnectionTest.connection("dialog", new IrcConnectionTest.Events() {
			public void onConnecting(IrcConnection source, ServerEntry2 s, int p) {
				// This samples the button at the moment the connect starts.
				enabledWhileConnecting[0] = button[0].isEnabled();
			}
		});
		// The dialog is built on the EDT; Gui.window then waits for it to appear.
		SwingUtilities.invokeLater(() -> new ConnectDialog(null, connection));
		ConnectDialog dialog = Gui.window(ConnectDialog.class);
		button[0] = Gui.button(dialog, "Connect");
		Thread thread = new ConnectDialogThread(dialog, new ServerEntry2("127.0.0.1", server.port), server.port);
		thread.start();
		// After join the connect and the dialog's handling of its result are over, so the button
		// state below is final.
		thread.join();
		assertFalse(enabledWhileConnecting[0]);
		assertTrue(button[0].isEnabled());
		connection.disconnect();
		Gui.disposeAll();
	}
}

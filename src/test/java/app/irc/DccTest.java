/*
 * Runs DCC transfers and chats between IrcConnections on one local ngircd, which is started once
 * for the class. Each Client registers its own connection and, through a dynamic proxy, receives
 * every listener call in invoke. invoke records offers, starts, ends, declines and message texts
 * in vectors and wakes any thread blocked in waitFor. The tests send whole, empty, resumed and
 * declined files, exchange chat lines both ways, check a line typed into an ended chat window, and
 * pass a line over TLS between a ListenSocket and a SocketConnector.
 */
package app.irc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Random;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import app.browser.Gui;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DCC between two IrcConnections on a local ngircd: the offers go through the server, the data
 * goes straight between the two.
 */
public class DccTest {
	/**
	 * Shared by every test, so each nick must be new; the server is stopped only in stopServer.
	 */
	private static Ngircd ircd;
	private static int ircPort;
	/**
	 * The temp dir holds the test files and is also user.home from startServer on; the property is
	 * not restored.
	 */
	private static File dir;
	/**
	 * Raised by each Client constructor, so two clients made in the same test never get the same
	 * nick.
	 */
	private static int nickCount = 0;

	/** Records what an IrcConnection tells its listener; acceptDccRequest accepts into saveTo, if set. */
	static class Client implements InvocationHandler {
		IrcConnection irc;
		String nick;
		/**
		 * acceptChat answers chat offers; decline refuses file offers before saveTo is ever tried.
		 */
		boolean acceptChat;
		boolean decline;
		File saveTo;
		/**
		 * Each vector collects the DccConnection objects in the order invoke sees them, except
		 * said, which holds message texts; waitFor looks only at the first element.
		 */
		Vector opened = new Vector();
		Vector ended = new Vector();
		Vector declined = new Vector();
		Vector said = new Vector();
		/**
		 * Set by invoke on reply code 1 and read by the constructor's wait loop under the same
		 * monitor.
		 */
		boolean registered;

		/**
		 * Connects a new connection with ident off and returns only after registration, waiting at
		 * most ten seconds, so every test starts with both clients registered.
		 */
		Client() throws Exception {
			SettingsStore settings = new SettingsStore(false);
			// For example, nickCount 2 and a nanoTime ending in 437 give the nick dcc2437.
			nick = "dcc" + (++nickCount) + (System.nanoTime() % 1000);
			settings.setNick(nick);
			settings.setIdentActive(false);
			irc = new IrcConnection(settings);
			// The proxy routes every ClientListener method to invoke, so no stub is needed per
			// method.
			irc.addClientListener((ClientListener) Proxy.newProxyInstance(ClientListener.class.getClassLoader(),
					new Class[] { ClientListener.class }, this));
			assertTrue(irc.connectToPort("127.0.0.1", ircPort));
			synchronized (this) {
				// wait releases the monitor so the synchronized invoke can set registered; the 200
				// ms cap rechecks the deadline even without a notify.
				for (long end = System.currentTimeMillis() + 10000; !registered && System.currentTimeMillis() < end;)
					wait(200);
			}
			assertTrue("registered", registered);
		}

		/**
		 * Synchronized on the client, so the vectors and flags it changes are seen consistently by
		 * waitFor and the constructor.
		 */
		public synchronized Object invoke(Object proxy, Method m, Object[] a) {
			String name = m.getName();
			// a[1] holds the reply code; code 1 marks the end of registration.
			if (name.equals("onReplyCode") && ((Integer) a[1]).intValue() == 1)
				registered = true;
			else if (name.equals("acceptDccRequest")) {
				// A chat follows acceptChat; a transfer is accepted only if decline is off and
				// saveTo(saveTo) returns true, and with decline set saveTo is never called.
				boolean accept = a[1] instanceof DccChat ? acceptChat
						: !decline && ((DccTransfer) a[1]).saveTo(saveTo);
				if (!accept)
					declined.addElement(a[1]);
				// This path returns early, so it must wake the waiters itself.
				notifyAll();
				return Boolean.valueOf(accept);
			}
			else if (name.equals("onDccStart"))
				opened.addElement(a[1]);
			else if (name.equals("onDccEnded"))
				ended.addElement(a[1]);
			else if (name.equals("onMessage"))
				said.addElement(a[3]);
			// Wakes waitFor and the constructor after every other listener call.
			notifyAll();
			if (name.equals("getChannelLogFile"))
				return null;
			// Boolean methods get an explicit Boolean, true only for onMessage, because returning
			// null from a proxy for a primitive boolean would throw; void and object methods get
			// null.
			return m.getReturnType() == boolean.class ? Boolean.valueOf(name.equals("onMessage")) : null;
		}

		/**
		 * Waits up to 20 seconds for the first element and returns it, failing on timeout; a
		 * second call on the same vector returns that same element at once.
		 */
		synchronized DccConnection waitFor(Vector v) throws Exception {
			for (long end = System.currentTimeMillis() + 20000; v.isEmpty() && System.currentTimeMillis() < end;)
				wait(200);
			assertFalse("timed out", v.isEmpty());
			return (DccConnection) v.elementAt(0);
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		dir = Files.createTempDirectory("dcctest").toFile();
		System.setProperty("user.home", dir.getPath());
		ircd = new Ngircd();
		ircPort = ircd.port;
	}

	@AfterClass
	public static void stopServer() {
		if (ircd != null)
			ircd.stop();
	}

	private static byte[] randomFile(File file, int size) throws Exception {
		byte[] data = new byte[size];
		// The Random is seeded with size, so the same size always yields the same bytes.
		new Random(size).nextBytes(data);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return data;
	}

	/**
	 * Returns only after both ends have started and both have ended; each wait may take up to 20
	 * seconds, and the order does not matter since the vectors keep their first element.
	 */
	private static void sendFile(Client amy, Client bob, File file) throws Exception {
		amy.irc.sendText(null, "/dcc send " + bob.nick + " " + file.getPath());
		// done when both ends have ended
		amy.waitFor(amy.opened);
		bob.waitFor(bob.opened);
		amy.waitFor(amy.ended);
		bob.waitFor(bob.ended);
	}

	@Test
	public void fileArrivesIdentical() throws Exception {
		Client amy = new Client(), bob = new Client();
		File src = new File(dir, "song.ogg");
		byte[] data = randomFile(src, 300123);
		bob.saveTo = new File(dir, "received.ogg");

		sendFile(amy, bob, src);

		assertArrayEquals(data, Files.readAllBytes(bob.saveTo.toPath()));
		// Bob's transfer carries the offered file name and size and names amy as its target.
		DccTransfer got = (DccTransfer) bob.opened.elementAt(0);
		assertEquals("song.ogg", got.getFileName());
		assertEquals(amy.nick, got.getTarget());
		assertEquals(300123, got.getFileSize());
		amy.irc.disconnect();
		bob.irc.disconnect();
	}

	@Test
	public void emptyFileArrives() throws Exception {
		Client amy = new Client(), bob = new Client();
		File src = new File(dir, "empty.txt");
		src.createNewFile();
		bob.saveTo = new File(dir, "received-empty.txt");

		sendFile(amy, bob, src);

		// Even with no bytes sent, the target file must exist with length 0.
		assertTrue(bob.saveTo.isFile());
		assertEquals(0, bob.saveTo.length());
		amy.irc.disconnect();
		bob.irc.disconnect();
	}

	@Test
	public void resumedFileArrivesIdentical() throws Exception {
		// Skipped headless, because the resume question is a JOptionPane that answer has to find.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Client amy = new Client(), bob = new Client();
		File src = new File(dir, "movie.avi");
		byte[] data = randomFile(src, 400000);
		bob.saveTo = new File(dir, "partial.avi");
		// The first 123456 of the 400000 bytes already sit in the target, so a resume must append
		// exactly the rest.
		FileOutputStream part = new FileOutputStream(bob.saveTo);
		part.write(data, 0, 123456);
		part.close();
		// Started before the offer, so the polling thread is already looking when the dialog
		// appears.
		answer(JOptionPane.YES_OPTION);  // "Resume, transfer again or cancel?"

		sendFile(amy, bob, src);

		assertArrayEquals(data, Files.readAllBytes(bob.saveTo.toPath()));
		// The sender's offset shows the transfer resumed from the partial length rather than
		// starting again.
		assertEquals(123456, ((DccTransfer) amy.opened.elementAt(0)).getOffset());
		amy.irc.disconnect();
		bob.irc.disconnect();
	}

	@Test
	public void declinedOfferEndsWithNoFile() throws Exception {
		Client amy = new Client(), bob = new Client();
		File src = new File(dir, "unwanted.bin");
		randomFile(src, 1000);
		bob.saveTo = new File(dir, "not-received.bin");
		bob.decline = true;

		amy.irc.sendText(null, "/dcc send " + bob.nick + " " + src.getPath());
		// The declined offer must be the very object later reported ended, and it must never be
		// reported as started on bob's side.
		DccConnection offer = bob.waitFor(bob.declined);
		assertTrue(bob.waitFor(bob.ended) == offer);
		assertTrue(bob.opened.isEmpty());
		assertFalse(bob.saveTo.exists());
		// Amy's sending transfer is still opened and must not have reached state 3; the test
		// closes it itself rather than waiting for it to end.
		DccTransfer sending = (DccTransfer) amy.waitFor(amy.opened);
		assertTrue(sending.state != 3);
		sending.close();
		amy.irc.disconnect();
		bob.irc.disconnect();
	}

	@Test
	public void chatLinesArriveBothWays() throws Exception {
		Client amy = new Client(), bob = new Client();
		bob.acceptChat = true;

		amy.irc.sendText(null, "/dcc chat " + bob.nick);
		DccChat amyChat = (DccChat) amy.waitFor(amy.opened);
		DccChat bobChat = (DccChat) bob.waitFor(bob.opened);
		// Polls up to 100 times, 100 ms apart, until both chats report state 3, so the lines are
		// sent only after both ends are in that state.
		for (int i = 0; i < 100 && (amyChat.state != 3 || bobChat.state != 3); i++)
			Thread.sleep(100);

		amy.irc.sendText(amyChat, "hello " + bob.nick);
		bob.irc.sendText(bobChat, "hi " + amy.nick);
		assertTrue(waitForText(bobChat, "hello " + bob.nick));
		assertTrue(waitForText(amyChat, "hi " + amy.nick));

		// Closing only bob's end must end both, so amy's chat is reported ended too.
		bobChat.close();
		assertTrue(amy.waitFor(amy.ended) == amyChat);
		assertTrue(bob.waitFor(bob.ended) == bobChat);
		amy.irc.disconnect();
		bob.irc.disconnect();
	}

	@Test
	public void lineTypedInAnEndedChatWindowGoesNowhere() throws Exception {
		SettingsStore settings = new SettingsStore(false);
		settings.setNick("win" + (System.nanoTime() % 1000));
		settings.setIdentActive(false);
		final ChatWindow[] windows = new ChatWindow[2];  // the main window and its DCC chat window
		Gui.onEdt(() -> windows[0] = new ChatWindow("CBIRC", settings));
		IrcConnection amy = windows[0].getConnection();
		assertTrue(amy.connectToPort("127.0.0.1", ircPort));
		// The chat offer is sent only after the main window's connection reaches status 3.
		Gui.waitFor(() -> amy.getStatus() == 3);
		Client bob = new Client();
		bob.acceptChat = true;

		amy.sendText(null, "/dcc chat " + bob.nick);
		DccChat bobChat = (DccChat) bob.waitFor(bob.opened);
		// Finds the DCC chat window opened for amy's side and waits until its chat reaches state
		// 3.
		Gui.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof ChatWindow && ((ChatWindow) w).isDccChatWindow())
					windows[1] = (ChatWindow) w;
			return windows[1] != null && windows[1].getDccChat().state == 3;
		});
		bobChat.close();
		// Once bob closes, the window's chat becomes null; the line typed next must not be
		// delivered anywhere.
		Gui.waitFor(() -> windows[1].getDccChat() == null);

		StyledTextPane input = (StyledTextPane) Gui.all(windows[1], StyledTextPane.class).get(0);
		Gui.onEdt(() -> {
			// The text is a raw server command, so if the window passed it to the server it would
			// reach bob as a private message.
			input.setText("PRIVMSG " + bob.nick + " :leaked");
			windows[1].execute(input);
		});
		// lines to the server go out in order: the marker comes after anything typed before it
		amy.sendText(null, "/msg " + bob.nick + " marker");
		// said holds the text argument of onMessage, so seeing marker without leaked shows the
		// typed line never reached bob.
		Gui.waitFor(() -> bob.said.contains("marker"));
		assertFalse(bob.said.contains("leaked"));
		// The line must not show up in bob's chat document either.
		assertFalse(bobChat.getDocument().getText(0, bobChat.getDocument().getLength()).contains("leaked"));
		amy.disconnect();
		bob.irc.disconnect();
		Gui.disposeAll();
	}

	@Test
	public void secureListenerTakesATrustedPeer() throws Exception {
		assertEquals("hello", lineOverTls("ip:127.0.0.1", "127.0.0.1"));
	}

	@Test
	public void certificateForAnotherHostIsRefused() throws Exception {
		// The certificate names only other.example while the client dials localhost, so no line
		// arrives and null comes back.
		assertEquals(null, lineOverTls("dns:other.example", "localhost"));
	}

	/**
	 * Sends a line from a SocketConnector to a secure ListenSocket, both with a self-signed
	 * certificate for san as key and trust; returns the line that arrived, or null.
	 */
	private static String lineOverTls(String san, String host) throws Exception {
		// Each call makes a new PKCS12 store with the JDK's keytool; nanoTime keeps the file names
		// apart.
		File store = new File(dir, "tls" + System.nanoTime() + ".p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "peer",
				"-keyalg", "RSA", "-dname", "CN=peer", "-ext", "SAN=" + san).inheritIO().start();
		// A nonzero keytool exit fails here, before any socket is opened.
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(store), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as trust store, so each end trusts the other's self-signed
		// certificate.
		tmf.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		// The test context stays the default only while the sockets run; finally restores the
		// previous one for the other tests.
		SSLContext old = SSLContext.getDefault();
		SSLContext.setDefault(context);
		try {
			// Port 0 lets the system choose; getLocalPort reads the port back for the connector.
			final ListenSocket listen = new ListenSocket(0, 10000, true);
			final String[] got = new String[1];
			Thread server = new Thread() {
				public void run() {
					try {
						Socket s = listen.getSocket().accept();
						// got stays null if accept, the handshake or the read fails, since any
						// exception is swallowed.
						got[0] = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
						s.close();
					} catch (Exception e) {
					}
				}
			};
			server.start();
			Socket s = new SocketConnector(host, listen.getSocket().getLocalPort(), true, 10000).getSocket();
			// A write that fails is ignored, so a refused handshake shows only as a null result.
			try {
				s.getOutputStream().write("hello\r\n".getBytes());
				s.getOutputStream().flush();
			} catch (IOException e) {
			}
			s.close();
			// Waits at most ten seconds for the reader before closing the listener and reading
			// got.
			server.join(10000);
			listen.getSocket().close();
			return got[0];
		} finally {
			SSLContext.setDefault(old);
		}
	}

	/**
	 * Fetches the document anew on each try and checks it every 100 ms, 100 times, about ten
	 * seconds in all.
	 */
	private static boolean waitForText(DccChat chat, String text) throws Exception {
		for (int i = 0; i < 100; i++) {
			ChatDocument doc = chat.getDocument();
			if (doc.getText(0, doc.getLength()).indexOf(text) != -1)
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	/** Answers the next option dialog that shows up with option. */
	private static void answer(final int option) {
		// Checks the showing windows every 100 ms, at most 200 times (about 20 seconds), and stops
		// after answering the first JOptionPane it finds.
		new Thread() {
			public void run() {
				for (int i = 0; i < 200; i++) {
					Window[] windows = Window.getWindows();
					for (int j = 0; j < windows.length; j++) {
						java.util.List panes = windows[j].isShowing() ? Gui.all(windows[j], JOptionPane.class) : new Vector();
						final JOptionPane pane = panes.isEmpty() ? null : (JOptionPane) panes.get(0);
						if (pane != null) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									// setValue runs on the event dispatch thread; the showing
									// dialog returns this option as its answer.
									pane.setValue(Integer.valueOf(option));
								}
							});
							return;
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}.start();
	}
}

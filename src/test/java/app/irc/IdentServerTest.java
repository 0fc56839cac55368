/*
 * Runs IdentServer on a free local port and queries it the way an ident client does: one request
 * line, one reply line. The tests check that it listens only while a request waits, answers that
 * request once and then stops, and that a client which connects and sends nothing does not block
 * the next query. A root-only test lets ngircd ask for the user name on port 113 and checks the
 * welcome line shows it.
 */
package app.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Assume;
import org.junit.Test;

import app.browser.Gui;

public class IdentServerTest {
	/**
	 * Binds port 0 so the system picks a free port, then closes the socket so IdentServer can bind
	 * that port.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private static String query(int port, String line) throws Exception {
		Socket s = null;
		// Retries a refused connect every 100 ms, 52 tries in all, since the server may begin
		// listening only after addRequest.
		for (int i = 0; s == null; i++) {
			try {
				s = new Socket("127.0.0.1", port);
			} catch (ConnectException e) {
				if (i > 50)
					throw e;
				Thread.sleep(100);
			}
		}
		PrintWriter out = new PrintWriter(s.getOutputStream());
		out.print(line + "\r\n");
		out.flush();
		String reply = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		s.close();
		return reply;
	}

	private static void assertRefused(int port) throws Exception {
		try {
			new Socket("127.0.0.1", port).close();
			fail("ident server still listening");
		} catch (ConnectException e) {
		}
	}

	@Test
	public void listensOnlyWhileARequestWaitsAndAnswersItOnce() throws Exception {
		int port = freePort();
		IdentServer server = new IdentServer(port, 1000, 60000);

		// nothing asked for: no ident server listens
		assertRefused(port);

		server.addRequest(new IdentRequest(null, InetAddress.getByName("127.0.0.1"), "Tester"));
		// The reply repeats the port pair, then USERID, UNIX and the name in lower case: Tester
		// becomes tester.
		assertEquals("6193, 23 : USERID : UNIX : tester", query(port, "6193, 23"));

		// the request is used up, so the server stops and the next query is refused
		for (int i = 0; i < 50 && server.getState() != IdentServer.STATE_NO_REQUESTS; i++)
			Thread.sleep(100);
		assertEquals(IdentServer.STATE_NO_REQUESTS, server.getState());
		assertRefused(port);
	}

	@Test(timeout = 20000)
	public void aClientThatSendsNothingDoesNotHoldUpTheNextQuery() throws Exception {
		int port = freePort();
		IdentServer server = new IdentServer(port, 1000, 60000);
		server.addRequest(new IdentRequest(null, InetAddress.getByName("127.0.0.1"), "Tester"));
		// The silent client connects first and never writes; the query must still be answered
		// within the 20 second timeout.
		Socket silent = new Socket("127.0.0.1", port);
		try {
			assertEquals("6193, 23 : USERID : UNIX : tester", query(port, "6193, 23"));
		} finally {
			silent.close();
		}
	}

	@Test
	public void ngircdGetsTheUserNameAnswered() throws Exception {
		// ngircd asks on port 113, which only root may open
		Assume.assumeTrue("root".equals(System.getProperty("user.name")));
		Ngircd ircd = new Ngircd("Ident = yes\nDNS = yes\n");
		try {
			SettingsStore settings = new SettingsStore(false);
			settings.setNick("Idented");
			IrcConnection connection = new IrcConnection(settings);
			ChatDocument doc = connection.getDocument();
			assertTrue(connection.connectToPort("127.0.0.1", ircd.port));
			Gui.waitFor(() -> doc.getText(0, doc.getLength()).contains("End of MOTD"));
			// an unanswered ident would show as ~Idented
			String text = doc.getText(0, doc.getLength());
			// The name appears without a tilde only if the ident answer reached ngircd.
			assertTrue(text, text.contains("Welcome to the Internet Relay Network Idented!idented@"));
			connection.disconnect();
		}
		finally {
			ircd.stop();
		}
	}
}

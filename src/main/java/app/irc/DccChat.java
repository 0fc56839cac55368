/*
 * Line-based DCC chat session that keeps its own ChatDocument as transcript. prepareStreams wraps
 * the socket streams in a reader and writer using the connection's encoding; onConnected then
 * blocks reading lines and adds each one to the document, while sendMessage echoes and sends typed
 * lines. Errors are added to the document as described entries.
 */
package app.irc;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Vector;

import app.debug.Debug;

public class DccChat extends DccConnection {
	private ChatDocument document = new ChatDocument();
	private BufferedReader reader;
	private PrintWriter writer;
	private CaseMapping caseMapping;

	public DccChat(IrcConnection connection, Vector listeners, String nick, String userHost,
								 InetAddress address, int port, boolean secure, boolean unused) {
		super(connection, listeners, nick, userHost, address, port, secure, unused);
		// Case mapping comes from the IRC connection the chat was opened from.
		caseMapping = connection.getCaseMapping();
	}

	public DccChat(IrcConnection connection, Vector listeners, String nick, boolean secure) {
		super(connection, listeners, nick, secure, false);
		caseMapping = connection.getCaseMapping();
	}

	public CaseMapping getCaseMapping() {
		return caseMapping;
	}

	boolean prepareStreams(InputStream in, OutputStream out) {
		try {
			reader = new BufferedReader(new InputStreamReader(in, getEncoding()));
		}
		catch(Exception e) {
			return false;
		}

		try {
			writer = new PrintWriter(new OutputStreamWriter(out, getEncoding()));
		}
		catch(Exception e2) {
			// Closes the reader already made so a failure leaves no stream half set up; false is
			// returned either way.
			try {
				reader.close();
			}
			catch(Exception e3) {}

			return false;
		}

		return true;
	}

	protected boolean needsInput() {
		return true;
	}

	protected boolean needsOutput() {
		return true;
	}

	public String getTitle() {
		return "DCC chat";
	}

	// receive/read loop -- blocking read
	protected void onConnected() {
		// Ends on interrupt, abort, read failure or end of stream; only the last two report fail.
		while(!Thread.interrupted()) {
			String line;

			try {
				line = reader.readLine();
			}
			catch(Exception e) {
				if(Debug.enabled) {
					e.printStackTrace();
				}

				fail("lost connection");
				return;
			}

			// canceled from outer
			if(aborted) {
				break;
			}

			if(line == null) {
				// end of stream
				fail("lost connection");
				return;
			}
			else {
				// Received lines are rendered with the inherited target and false, whereas sent
				// lines use the own nick and true.
				addMessage(new JoinCommand(this, target, line, false));
			}
		}
	}

	// handle errors
	protected void onError(String message) {
		addMessage(new DescribedEntry(0, null, this, message, null));
	}

	// ui
	public ChatDocument getDocument() {
		return document;
	}

	public void clearDocument() {
		document.clear();
	}

	// send
	public void sendMessage(String line) {
		if(state == 3) {
			// Only sent when state equals 3; otherwise the line is dropped without notice.
			addMessage(new JoinCommand(this, server.getNick(), line, true));
			// Lines end with CR LF, and flush pushes each one out at once.
			writer.print(line+"\r\n");
			writer.flush();
		}
	}

	// text
	public void addMessage(MessageRenderer r) {
		document.addMessage(r);
	}
}

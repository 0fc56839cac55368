package app.irc;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

import app.debug.Debug;
import app.value.XmlEscaper;

/**
 * One connection to an IRC server: the socket with its reader thread, the registration, the
 * channels and queries, the typed commands, DCC offers and the flood queue. Every message is shown
 * in the server document or in the document of its channel or query, after the listeners have
 * seen it in onCommand; a listener that returns true there keeps it from being shown.
 */
public class IrcConnection {
	/** The user modes the UserModeDialog offers; the three arrays run in parallel. */
	public static final char[] USER_MODE_CHARS = { 'i', 'w', 's', 'o' };
	public static final String[] USER_MODE_NAMES = { "Invisible", "Receive wallops",
		"Receive server notices", "IRC operator" };
	/**
	 * Index i of the three arrays describes one mode; each value is a distinct bit of
	 * userModeFlags.
	 */
	public static final int[] USER_MODE_VALUES = { 1, 2, 4, 8 };

	// getStatus values:
	private static final int OFFLINE = 0;
	private static final int CONNECTING = 1;  // the socket is being opened
	private static final int REGISTERING = 2;  // open, waiting for 001
	private static final int CONNECTED = 3;

	// onConnectResult codes; each onConnecting is followed by exactly one of them:
	private static final int RESULT_CLOSED = 0;  // disconnect() was called
	private static final int RESULT_FAILED = 1;  // the socket could not be opened
	private static final int RESULT_LOST = 2;  // the server or the network ended it
	private static final int RESULT_QUIT = 3;  // ended by /quit, which closes the tab

	private static final int CONNECT_TIMEOUT = 30000;
	private static final int RECONNECT_DELAY = 10000;

	private SettingsStore settings;
	private ChatDocument document = new ChatDocument();  // of the server tab
	private Vector listeners = new Vector();  // of ClientListener
	private CaseMapping caseMapping = new CaseMapping();
	private Vector channels = new Vector();  // of ChannelState
	private Vector queries = new Vector();  // of ModeChange
	private Vector transfers = new Vector();  // of DccTransfer, for RESUME and ACCEPT
	private Vector pending = new Vector();  // JOIN arguments ("#channel [key]") to send after 001
	private Vector namesPending = new Vector();  // channels receiving a NAMES list
	private Vector variables = new Vector();  // of KeyValue, from 005
	private Vector commands = new Vector();  // of Command

	private ServerEntry2 server;
	private int port;
	private Socket socket;
	private Writer writer;
	private Thread readerThread;
	private IdentRequest identRequest;
	private int status = OFFLINE;
	/**
	 * Set before a QUIT is written, so the reader thread can report RESULT_CLOSED or RESULT_QUIT
	 * instead of RESULT_LOST.
	 */
	private int quitResult;  // the result of a disconnect asked for here, -1 while none was asked
	private boolean reconnecting;
	private int nickTries;

	private String nick;
	private String serverName;
	private String version;
	private String userModes;
	private String channelModes;
	private String network;
	private String channelTypes = ChannelState.CHANNEL_PREFIXES;
	private String prefixModes;  // nick list modes of PREFIX, as "ohv"
	private String prefixChars;  // and their nick prefixes, as "@%+"
	private String[] modeTypes;  // the four kinds of CHANMODES
	private int userModeFlags;

	// flood queue:
	private Vector queue = new Vector();  // of String
	private Vector priorities = new Vector();  // of Integer, one for each queued line; 0 may be dropped
	private Vector sendTimes = new Vector();  // of Long, the queued lines sent in the flood period

	public IrcConnection(SettingsStore settings) {
		this.settings = settings;
		nick = settings.getNick();

		commands.addElement(new Command("server", "/server [host [port]]", 0, 2));
		commands.addElement(new Command("quit", "/quit [message]", 0, -1));
		commands.addElement(new Command("nick", "/nick nickname", 1, 1));
		commands.addElement(new Command("join", "/join #channel [key]", 1, 2));
		commands.addElement(new Command("part", "/part [#channel] [reason]", 0, -1));
		commands.addElement(new Command("msg", "/msg nick text", 2, -1));
		commands.addElement(new Command("notice", "/notice nick text", 2, -1));
		commands.addElement(new Command("me", "/me action", 1, -1));
		commands.addElement(new Command("query", "/query nick", 1, 1));
		commands.addElement(new Command("topic", "/topic [#channel] [topic]", 0, -1));
		commands.addElement(new Command("mode", "/mode [target] [modes]", 0, -1));
		commands.addElement(new Command("dcc", "/dcc chat nick, /dcc send nick [file]", 2, 3));
	}

	/**
	 * Splits text into words at spaces and puts each word's start offset into offsets as an
	 * Integer. With quoted set, a word in double quotes may hold spaces; it is stored without its
	 * quotes.
	 */
	public static void splitValues(String text, Vector values, Vector offsets, boolean quoted) {
		values.removeAllElements();
		offsets.removeAllElements();
		int i = 0;
		// Null text gives no words.
		int len = text == null ? 0 : text.length();
		while (true) {
			while (i < len && text.charAt(i) == ' ')
				i++;
			if (i == len)
				return;
			int start = i;
			if (quoted && text.charAt(i) == '"') {
				// A quote without a closing one runs to the end of the text. For a "b c" d, the
				// words are a, b c and d, at offsets 0, 2 and 8; the offset is the quote's.
				i = text.indexOf('"', start + 1);
				if (i == -1)
					i = len;
				values.addElement(text.substring(start + 1, i));
				// Steps over the closing quote, but not past the end when it was missing.
				i = Math.min(i + 1, len);
			}
			else {
				while (i < len && text.charAt(i) != ' ')
					i++;
				values.addElement(text.substring(start, i));
			}
			offsets.addElement(new Integer(start));
		}
	}

	public void addClientListener(ClientListener listener) {
		listeners.addElement(listener);
	}

	// ---------- connecting ----------

	public boolean connect(String host) {
		return connect(new ServerEntry2(host));
	}

	public boolean connectToPort(String host, int port) {
		return connectTo(new ServerEntry2(host, port), port);
	}

	public boolean connect(ServerEntry2 entry) {
		return connectTo(entry, entry.getPort());
	}

	public boolean connect(ServerAddress address) {
		return connectTo(address);
	}

	public boolean connectTo(ServerAddress address) {
		return connectTo(address.getServer(), address.getPort());
	}

	/**
	 * Tries the servers of the network in their order until one of them connects.
	 */
	public boolean connectToNetwork(NetworkConfig config) {
		Vector servers = config.getServers();
		for (int i = 0; i < servers.size(); i++)
			if (connect((ServerEntry2) servers.elementAt(i)))
				return true;
		return false;
	}

	/**
	 * Ends the current connection, then opens the socket and starts the reader thread and the
	 * registration. Returns once the socket is open (true) or could not be opened (false); the
	 * registration goes on on the reader thread.
	 */
	public boolean connectTo(final ServerEntry2 entry, final int port) {
		// Waits for the old reader thread, so its onConnectResult comes before the new
		// onConnecting.
		disconnect();

		server = entry;
		this.port = port;
		status = CONNECTING;
		// -1 until a disconnect or /quit is asked for; an end without either counts as
		// RESULT_LOST.
		quitResult = -1;
		nick = settings.getNick();
		nickTries = 0;
		serverName = entry.getHost();
		version = userModes = channelModes = network = null;
		channelTypes = ChannelState.CHANNEL_PREFIXES;
		prefixModes = "ohv";
		prefixChars = "@%+";
		modeTypes = ChannelState.MODE_TYPES;
		caseMapping.setMode(CaseMapping.DEFAULT_MODE);
		variables.removeAllElements();
		userModeFlags = 0;

		// Every onConnecting is matched by exactly one connectResult below or in readLines.
		onEventThread(new Runnable() {
			public void run() {
				for (int i = 0; i < listeners.size(); i++)
					((ClientListener) listeners.elementAt(i)).onConnecting(IrcConnection.this, entry, port);
			}
		});
		printStatus("Connecting to " + entry.getHost() + ":" + port + "...");

		// the server asks our ident right after the connect, so the request is out before it:
		if (settings.isIdentActive()) {
			try {
				identRequest = new IdentRequest(this, InetAddress.getByName(entry.getHost()), nick);
				settings.addIdentListener(identRequest);
			}
			catch (Exception e) {}
		}
		SocketConnector connector = new SocketConnector(entry.getHost(), port, entry.isSsl(), CONNECT_TIMEOUT);
		final Socket s = connector.getSocket();
		final BufferedReader in;
		try {
			if (s == null)
				throw connector.isTimedOut() ? new Exception("timed out") : connector.getError();
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), settings.getEncodingFor(this)));
			writer = new OutputStreamWriter(s.getOutputStream(), settings.getEncodingFor(this));
		}
		catch (Exception e) {
			try {
				s.close();
			}
			catch (Exception e2) {}
			status = OFFLINE;
			endIdent();
			printStatus("Can't connect to " + entry.getHost() + ":" + port + " (" + e.getMessage() + ")");
			connectResult(entry, port, RESULT_FAILED);
			return false;
		}

		// Stored only once the streams exist; isConnected is true from here.
		socket = s;
		status = REGISTERING;
		printStatus("Connected to " + entry.getHost() + ":" + port
			+ (entry.isSsl() ? " (" + getEncryption() + ")" : ""));

		// The reader and the sender both stop once socket no longer holds s.
		readerThread = new Thread() {
			public void run() {
				readLines(s, in);
			}
		};
		readerThread.start();
		new Thread() {
			public void run() {
				sendQueued(s);
			}
		}.start();

		// A server entry's own password comes before the one in the settings.
		String password = entry.getPassword() != null ? entry.getPassword() : settings.getPassword();
		if (password != null && password.length() > 0)
			write("PASS " + password);
		// Registration is written at once rather than through the flood queue.
		write("NICK " + nick);
		write("USER " + nick + " 0 * :" + settings.getRealName());
		return true;
	}

	/**
	 * Sends QUIT and waits a little for the server to close; then the socket is closed. The reader
	 * thread reports the end with onConnectResult. A pending automatic reconnect is cancelled.
	 */
	public void disconnect() {
		reconnecting = false;
		final Thread reading = readerThread;
		// With no socket there is nothing to end.
		if (socket == null)
			return;
		quitResult = RESULT_CLOSED;
		write("QUIT");
		// The reader thread cannot join itself, so it closes the socket directly.
		if (reading == Thread.currentThread()) {
			closeSocket();
			return;
		}
		// the wait goes on a thread of its own: the event thread, if it is this one, goes on
		// showing the lines read and closing the windows while it waits
		final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		// The reader calls invokeAndWait for every line. Blocking the event thread in join would
		// stall it, so the join runs here while the secondary loop keeps dispatching.
		new Thread() {
			public void run() {
				try {
					// Gives the server up to 3 s to close after QUIT, then closes the socket, then
					// waits up to 3 s for the reader's cleanup.
					reading.join(3000);
					closeSocket();
					reading.join(3000);
				}
				catch (InterruptedException e) {}
				loop.exit();
			}
		}.start();
		loop.enter();
	}

	private void quit(String message) {
		quitResult = RESULT_QUIT;
		write(message == null ? "QUIT" : "QUIT :" + message);
	}

	private void closeSocket() {
		try {
			socket.close();
		}
		catch (Exception e) {}
	}

	/**
	 * Presets the server a later /server without arguments connects to; only while offline.
	 */
	public void setServer(ServerAddress address) {
		if (isOffline()) {
			server = address.getServer();
			port = address.getPort();
		}
	}

	/**
	 * Channels, separated by commas, each optionally followed by a space and its key, to join
	 * after the next registration.
	 */
	public void setPendingChannels(String channelList) {
		pending.removeAllElements();
		StringTokenizer st = new StringTokenizer(channelList, ",");
		while (st.hasMoreTokens()) {
			String channel = st.nextToken().trim();
			if (channel.length() > 0)
				pending.addElement(channel);
		}
	}

	/**
	 * The joined channels in the form setPendingChannels takes, or the pending ones when none
	 * are joined; null when there are neither.
	 */
	public String getSessionState() {
		Vector joins = getJoins();
		if (joins.size() == 0)
			joins = pending;
		String state = null;
		// Gives "#a key,#b" for a channel with key "key" and one without.
		for (int i = 0; i < joins.size(); i++)
			state = (state == null ? "" : state + ",") + joins.elementAt(i);
		return state;
	}

	private Vector getJoins() {
		Vector joins = new Vector();
		for (int i = 0; i < channels.size(); i++) {
			ChannelState channel = (ChannelState) channels.elementAt(i);
			joins.addElement(channel.getChannelName()
				+ (channel.getKey() != null ? " " + channel.getKey() : ""));
		}
		return joins;
	}

	// ---------- state ----------

	public boolean isOffline() {
		return status == OFFLINE;
	}

	public boolean isConnected() {
		return socket != null;
	}

	public int getStatus() {
		return status;
	}

	public SettingsStore getSettings() {
		return settings;
	}

	public ChatDocument getDocument() {
		return document;
	}

	public ServerEntry2 getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}

	public String getNick() {
		return nick;
	}

	public String getNickName() {
		return nick;
	}

	public String getNetwork() {
		return network;
	}

	public boolean isEncrypted() {
		return socket != null && server.isSsl();
	}

	public String getEncryption() {
		return SocketConnector.describeSession(socket);
	}

	public CaseMapping getCaseMapping() {
		return caseMapping;
	}

	public boolean isChannelName(String name) {
		return name != null && name.length() > 0 && channelTypes.indexOf(name.charAt(0)) != -1;
	}

	public boolean isValidChannelName(String name) {
		return isChannelName(name) && name.length() > 1 && name.indexOf(' ') == -1
			&& name.indexOf(',') == -1 && name.indexOf('\007') == -1;
	}

	/** The user modes of the server's 004 reply, null before it. */
	public String getUserModes() {
		return userModes;
	}

	public int getUserModeFlags() {
		return userModeFlags;
	}

	/**
	 * Asks the server for the user modes of flags (USER_MODE_VALUES bits); the flags change when
	 * the server confirms.
	 */
	public void setUserModeFlags(int flags) {
		String on = "";
		String off = "";
		for (int i = 0; i < USER_MODE_CHARS.length; i++) {
			int bit = USER_MODE_VALUES[i];
			// Only differences from the current flags are sent. With i set and flags asking for w
			// alone, the line is "MODE nick +w-i".
			if ((flags & bit) != 0 && (userModeFlags & bit) == 0)
				on += USER_MODE_CHARS[i];
			else if ((flags & bit) == 0 && (userModeFlags & bit) != 0)
				off += USER_MODE_CHARS[i];
		}
		if (on.length() + off.length() > 0)
			sendRaw("MODE " + nick + " " + (on.length() > 0 ? "+" + on : "") + (off.length() > 0 ? "-" + off : ""), false);
	}

	/** The server name: the host until 001 and 004 tell it. */
	public String getName() {
		return serverName;
	}

	public String getVersion() {
		return version;
	}

	/** The channel modes of the server's 004 reply, null before it. */
	public String getChannelModes() {
		return channelModes;
	}

	/** The 005 tokens as KeyValue, NETWORK=name as key and value, a token without "=" with "". */
	public Vector getVariables() {
		return variables;
	}

	public void printStatus(String text) {
		show(document, new TextMessage(0, null, this, text));
	}

	private void show(final ChatDocument doc, final MessageRenderer r) {
		onEventThread(new Runnable() {
			public void run() {
				for (int i = 0; i < listeners.size(); i++)
					if (((ClientListener) listeners.elementAt(i)).onCommand(IrcConnection.this, r))
						return;
				doc.addMessage(r);
			}
		});
	}

	/** Tells the listeners how the connect to entry ended: one of the RESULT codes. */
	private void connectResult(final ServerEntry2 entry, final int port, final int result) {
		onEventThread(new Runnable() {
			public void run() {
				for (int i = 0; i < listeners.size(); i++)
					((ClientListener) listeners.elementAt(i)).onConnectResult(IrcConnection.this, entry, port, result);
			}
		});
	}

	/**
	 * Runs r on the event thread and waits for it: the chat documents and the windows the
	 * listeners open and close are Swing's.
	 */
	private static void onEventThread(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			// Blocks the calling thread until r has run.
			SwingUtilities.invokeAndWait(r);
		}
		catch (Exception e) {
			if (Debug.enabled)
				e.printStackTrace();
		}
	}

	// ---------- channels and queries ----------

	private ChannelState findChannel(String name) {
		for (int i = 0; i < channels.size(); i++) {
			ChannelState channel = (ChannelState) channels.elementAt(i);
			if (caseMapping.compareStrings(channel.getChannelName(), name) == 0)
				return channel;
		}
		return null;
	}

	private ModeChange findQuery(String name) {
		for (int i = 0; i < queries.size(); i++) {
			ModeChange query = (ModeChange) queries.elementAt(i);
			if (caseMapping.compareStrings(query.getNick(), name) == 0)
				return query;
		}
		return null;
	}

	private ModeChange openQuery(String name) {
		ModeChange query = findQuery(name);
		if (query == null) {
			query = new ModeChange(this, name);
			queries.addElement(query);
			for (int i = 0; i < listeners.size(); i++)
				((ClientListener) listeners.elementAt(i)).onQueryOpen(this, query, true);
		}
		return query;
	}

	public void closeQuery(ModeChange query) {
		queries.removeElement(query);
		for (int i = 0; i < listeners.size(); i++)
			((ClientListener) listeners.elementAt(i)).onQueryClosed(this, query);
	}

	private boolean isMe(String name) {
		return caseMapping.compareStrings(name, nick) == 0;
	}

	public void addChannel(String channelName, ChannelState state) {
		if (findChannel(channelName) == null)
			channels.addElement(state);
	}

	/** Takes the nick out of the nick lists of all channels. */
	public void unregisterUser(String name) {
		for (int i = 0; i < channels.size(); i++) {
			ChannelState channel = (ChannelState) channels.elementAt(i);
			if (channel.removeNick(name))
				usersChanged(channel);
		}
	}

	private void usersChanged(ChannelState channel) {
		for (int i = 0; i < listeners.size(); i++)
			((ClientListener) listeners.elementAt(i)).onUsersChanged(this, channel);
	}

	private void modesChanged(ChannelState channel) {
		for (int i = 0; i < listeners.size(); i++)
			((ClientListener) listeners.elementAt(i)).onModesChanged(this, channel);
	}

	private void topicChanged(ChannelState channel) {
		for (int i = 0; i < listeners.size(); i++)
			((ClientListener) listeners.elementAt(i)).onTopicChanged(this, channel);
	}

	/** The joining waits in the pending channels until the registration is done. */
	public void join(String channel, String key) {
		String join = key == null || key.length() == 0 ? channel : channel + " " + key;
		if (status == CONNECTED)
			sendRaw("JOIN " + join, false);
		else
			pending.addElement(join);
	}

	public void joinChannel(String channel) {
		join(channel, null);
	}

	/** Offline the channel is only dropped, which closes its window. */
	public void partChannel(ChannelState channel) {
		if (isConnected())
			sendRaw("PART " + channel.getChannelName(), false);
		else {
			channels.removeElement(channel);
			for (int i = 0; i < listeners.size(); i++)
				((ClientListener) listeners.elementAt(i)).onChannelClosed(this, channel, false);
		}
	}

	/**
	 * Asks the server for the modes of flags among the mask bits of ChannelState.MODE_FLAGS.
	 */
	public void setChannelModes(ChannelState channel, int flags, int mask) {
		String on = "";
		String off = "";
		int old = channel.getModeFlags();
		for (int i = 0; i < ChannelState.MODE_CHARS.length; i++) {
			int bit = ChannelState.MODE_FLAGS[i];
			if ((mask & bit) == 0)
				continue;
			if ((flags & bit) != 0 && (old & bit) == 0)
				on += ChannelState.MODE_CHARS[i];
			else if ((flags & bit) == 0 && (old & bit) != 0)
				off += ChannelState.MODE_CHARS[i];
		}
		if (on.length() + off.length() > 0)
			sendRaw("MODE " + channel.getChannelName() + " " + (on.length() > 0 ? "+" + on : "")
				+ (off.length() > 0 ? "-" + off : ""), false);
	}

	// ---------- sending ----------

	/**
	 * Typed input of a window: target is null for the server tab, or its ChannelState, DccChat or
	 * ModeChange. A line starting with "/" is a command; a command not in the table is sent as it
	 * is. Other lines go to the target.
	 */
	public void sendText(Object target, String text) {
		StringTokenizer lines = new StringTokenizer(text, "\r\n");
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			if (!line.startsWith("/")) {
				sendMessage(target, line);
				continue;
			}
			int space = line.indexOf(' ');
			String name = space == -1 ? line.substring(1) : line.substring(1, space);
			String args = space == -1 ? "" : line.substring(space + 1);
			Command command = null;
			for (int i = 0; command == null && i < commands.size(); i++)
				if (((Command) commands.elementAt(i)).getName().equalsIgnoreCase(name))
					command = (Command) commands.elementAt(i);
			if (command == null) {
				// Unknown commands are sent raw with the name upper-cased: "/whois bob" becomes
				// "WHOIS bob".
				sendRaw(name.toUpperCase() + (space == -1 ? "" : " " + args), false);
				continue;
			}
			ParsedMessage msg = new ParsedMessage(target, false, args);
			if (!msg.matches(command) || !command.run(msg))
				show(msg.resolve(document), new TextMessage(0, null, this, "Usage: " + command.getUsage()));
		}
	}

	/** A command line without its "/", run as if typed in the server tab. */
	public void sendCommand(String command) {
		sendText(null, "/" + command);
	}

	/**
	 * Sends text to the target as in sendText; without a target the text goes to the server as
	 * it is. False when nothing could be sent.
	 */
	public boolean sendMessage(Object target, String text) {
		if (target instanceof DccChat) {
			((DccChat) target).sendMessage(text);
			return true;
		}
		if (target instanceof ChannelState)
			return say(((ChannelState) target).getChannelName(), text, false, false, ((ChannelState) target).getDocument());
		if (target instanceof ModeChange)
			return say(((ModeChange) target).getNick(), text, false, false, ((ModeChange) target).getDocument());
		sendRaw(text, false);
		return isConnected();
	}

	/**
	 * Sends a PRIVMSG, NOTICE or CTCP ACTION and shows it as own text in the channel or query of
	 * the receiver, or else in where.
	 */
	private boolean say(String to, String text, boolean notice, boolean action, ChatDocument where) {
		if (!isConnected()) {
			show(where, new TextMessage(0, null, this, "Not connected!"));
			return false;
		}
		String head = (notice ? "NOTICE " : "PRIVMSG ") + to + " :" + (action ? "\001ACTION " : "");
		String tail = action ? "\001" : "";
		// an IRC line holds 512 bytes with its CRLF as the receiver gets it, after the server's
		// ":nick!user@host ": with a user name of up to 10 and a host name of up to 63 bytes
		Charset charset = Charset.forName(settings.getEncodingFor(this));
		// 77 is ":", "!", "@" and " " plus 10 and 63. For head "PRIVMSG #x :" (12 bytes), no tail
		// and nick "bob", room is 512 - 2 - 15 - 77 = 418 bytes.
		int room = 512 - 2 - (head + tail + nick).getBytes(charset).length - 77;
		int start = 0;
		int bytes = 0;
		// Steps by code points and measures each in the encoding, so a split never cuts a
		// character. A piece exceeds room only when a single character does.
		for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
			int size = text.substring(i, text.offsetByCodePoints(i, 1)).getBytes(charset).length;
			if (bytes + size > room) {
				queueMessage(head + text.substring(start, i) + tail, 1);
				start = i;
				bytes = 0;
			}
			bytes += size;
		}
		queueMessage(head + text.substring(start) + tail, 1);
		ChannelState channel = findChannel(to);
		ModeChange query = findQuery(to);
		if (channel != null)
			where = channel.getDocument();
		else if (query != null)
			where = query.getDocument();
		if (action)
			show(where, new ProtocolReply(0, to, this, nick, text));
		else if (channel != null)
			show(where, new ChatEntry(0, to, this, notice, channel, null, nick, text));
		else
			show(where, new ServerEntry(0, to, this, notice, serverName, to, text));
		return true;
	}

	/** Urgent lines are written at once, others go through the flood queue. */
	public void sendRaw(String line, boolean urgent) {
		if (urgent)
			write(line);
		else
			queueMessage(line, 1);
	}

	/**
	 * With flood protection on, the line waits in the queue; priority 0 marks a line that may be
	 * dropped when the queue is held up.
	 */
	public void queueMessage(String line, int priority) {
		// Before the connection writer is null, and write only prints "Not connected!".
		if (writer == null || !settings.isFloodActive()) {
			write(line);
			return;
		}
		synchronized (queue) {
			queue.addElement(line);
			priorities.addElement(new Integer(priority));
			// Wakes the sender thread in case it is waiting on an empty queue.
			queue.notifyAll();
		}
	}

	private void write(String line) {
		Writer out = writer;
		if (out == null) {
			printStatus("Not connected!");
			return;
		}
		// Direct writes and those of the sender thread take this lock, so their lines never
		// interleave.
		synchronized (this) {
			try {
				out.write(line + "\r\n");
				out.flush();
			}
			catch (Exception e) {
				if (Debug.enabled)
					e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the queued lines while s is the socket: at most getFloodMaxMsgs of them in
	 * getFloodMaxTime seconds, with getFloodDelay ms between two of them when isFloodDoDelay.
	 */
	private void sendQueued(Socket s) {
		// Ends when readLines clears socket or a new connection replaces it.
		while (socket == s) {
			String line;
			synchronized (queue) {
				long now = System.currentTimeMillis();
				long period = settings.getFloodMaxTime() * 1000L;
				// Forgets send times that have left the flood period.
				while (sendTimes.size() > 0 && ((Long) sendTimes.elementAt(0)).longValue() + period <= now)
					sendTimes.removeElementAt(0);
				long wait = 0;
				if (queue.size() == 0)
					wait = 1000;
				else if (sendTimes.size() >= settings.getFloodMaxMsgs()) {
					// When the period is full, droppable lines (priority 0) are removed. The wait
					// lasts until the oldest send leaves the period: 5 sends in 10 s, oldest at
					// 3000, now 8000, wait 5000 ms.
					if (settings.isFloodCanDrop())
						for (int i = queue.size() - 1; i >= 0; i--)
							if (((Integer) priorities.elementAt(i)).intValue() == 0) {
								queue.removeElementAt(i);
								priorities.removeElementAt(i);
							}
					wait = ((Long) sendTimes.elementAt(0)).longValue() + period - now;
				}
				else if (settings.isFloodDoDelay() && sendTimes.size() > 0)
					wait = ((Long) sendTimes.lastElement()).longValue() + settings.getFloodDelay() - now;
				if (wait > 0 || queue.size() == 0) {
					try {
						// At least 1 ms, since wait(0) would wait until notified.
						queue.wait(Math.max(wait, 1));
					}
					catch (InterruptedException e) {}
					continue;
				}
				line = (String) queue.elementAt(0);
				queue.removeElementAt(0);
				priorities.removeElementAt(0);
				sendTimes.addElement(new Long(now));
			}
			// Written outside the queue lock, so queueMessage never waits for the network.
			write(line);
		}
	}

	// ---------- receiving ----------

	private void readLines(Socket s, BufferedReader in) {
		boolean registered = false;
		try {
			String line;
			while ((line = in.readLine()) != null) {
				// on the event thread: the nick lists are the models of Swing lists
				final String received = line;
				// Waits for each line to be handled, so lines are processed in order and state is
				// changed only on the event thread.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						handleLine(received);
					}
				});
				// Remembers whether 001 ever arrived; only a registered connection rejoins or
				// reconnects.
				registered |= status == CONNECTED;
			}
		}
		catch (Exception e) {
			if (Debug.enabled)
				e.printStackTrace();
		}

		final int result = quitResult != -1 ? quitResult : RESULT_LOST;
		// The channels joined when the link was lost become the pending joins, so a reconnect
		// rejoins them.
		if (result == RESULT_LOST && registered)
			pending = getJoins();
		try {
			s.close();
		}
		catch (Exception e) {}
		synchronized (this) {
			writer = null;
			socket = null;
		}
		status = OFFLINE;
		endIdent();
		// notifyAll wakes the sender so it sees that the socket has changed and stops.
		synchronized (queue) {
			queue.removeAllElements();
			priorities.removeAllElements();
			sendTimes.removeAllElements();
			queue.notifyAll();
		}
		channels.removeAllElements();
		namesPending.removeAllElements();
		printStatus("Disconnected from " + server.getHost());
		connectResult(server, port, result);

		if (result == RESULT_LOST && registered && settings.isAutoReconnect()) {
			reconnecting = true;
			final ServerEntry2 lost = server;
			final int lostPort = port;
			new Thread() {
				public void run() {
					try {
						sleep(RECONNECT_DELAY);
					}
					catch (InterruptedException e) {}
					// disconnect clears reconnecting, and a connection opened meanwhile makes
					// isOffline false; either cancels the reconnect.
					if (reconnecting && isOffline())
						connectTo(lost, lostPort);
				}
			}.start();
		}
	}

	private void endIdent() {
		if (identRequest != null) {
			settings.removeIdentListener(identRequest);
			identRequest = null;
		}
	}

	private void handleLine(String line) {
		IrcMessage m = new IrcMessage(line);
		String command = m.getCommand();
		if (command == null) {
			show(document, new UnknownMessageHandler(0, line, this));
			return;
		}

		// the middle parameters, then the trailing one without its colon:
		String[] args = m.getParamArray(2);
		if (args == null)
			args = new String[0];
		String rest = m.getParamsAfter(args.length);
		if (rest != null && rest.startsWith(":")) {
			String[] all = new String[args.length + 1];
			System.arraycopy(args, 0, all, 0, args.length);
			all[args.length] = rest.substring(1);
			args = all;
		}

		int code = m.getNumericCommand();
		if (code != -1) {
			handleReply(code, m, args);
			return;
		}

		String from = m.getNick() != null ? m.getNick() : serverName;
		command = command.toUpperCase();
		ChannelState channel = args.length > 0 ? findChannel(args[0]) : null;
		// PONG echoes PING's parameters.
		if (command.equals("PING"))
			write("PONG " + m.getParams());
		else if ((command.equals("PRIVMSG") || command.equals("NOTICE")) && args.length > 1)
			handleMessage(m, from, command.equals("NOTICE"), args[0], args[1], channel);
		else if (command.equals("JOIN") && args.length > 0) {
			String userHost = m.getUserAndHost();
			// Our own JOIN opens the channel. The MODE query below brings its modes as 324.
			if (isMe(from) && channel == null) {
				channel = new ChannelState(this, args[0]);
				addChannel(args[0], channel);
				settings.addFavChannel(args[0]);
				for (int i = 0; i < listeners.size(); i++)
					((ClientListener) listeners.elementAt(i)).onChannelOpen(this, channel, true);
				sendRaw("MODE " + args[0], false);
			}
			else if (channel != null) {
				channel.addNick(from, userHost);
				usersChanged(channel);
			}
			if (channel != null)
				show(channel.getDocument(), new ChannelEntry(0, null, this, channel, from,
					from + " (" + userHost + ") has joined " + args[0]));
		}
		else if ((command.equals("PART") || command.equals("KICK")) && channel != null) {
			boolean kick = command.equals("KICK");
			// KICK's arguments are channel, nick, reason; PART's are channel, reason.
			String who = kick ? args[1] : from;
			String reason = args.length > (kick ? 2 : 1) && args[args.length - 1].length() > 0
				? " (" + args[args.length - 1] + ")" : "";
			DescribedEntry entry = new DescribedEntry(0, null, this, who, kick ?
				"has been kicked from " + args[0] + " by " + from + reason : "has left " + args[0] + reason);
			if (isMe(who)) {
				channels.removeElement(channel);
				show(document, entry);
				for (int i = 0; i < listeners.size(); i++)
					((ClientListener) listeners.elementAt(i)).onChannelClosed(this, channel, false);
			}
			else {
				channel.removeNick(who);
				show(channel.getDocument(), entry);
				usersChanged(channel);
			}
		}
		else if (command.equals("QUIT")) {
			String text = "has quit" + (args.length > 0 ? " (" + args[0] + ")" : "");
			for (int i = 0; i < channels.size(); i++) {
				ChannelState c = (ChannelState) channels.elementAt(i);
				if (c.hasNick(from))
					show(c.getDocument(), new DescribedEntry(0, null, this, from, text));
			}
			ModeChange query = findQuery(from);
			if (query != null)
				show(query.getDocument(), new DescribedEntry(0, null, this, from, text));
			unregisterUser(from);
		}
		else if (command.equals("NICK") && args.length > 0) {
			String text = "is now known as " + args[0];
			if (isMe(from)) {
				nick = args[0];
				show(document, new DescribedEntry(0, null, this, from, text));
			}
			for (int i = 0; i < channels.size(); i++) {
				ChannelState c = (ChannelState) channels.elementAt(i);
				// The nick keeps its rank prefix across the rename.
				String rank = rankOf(c, from);
				if (rank != null) {
					c.renameNick(from, rank + args[0], null);
					show(c.getDocument(), new DescribedEntry(0, null, this, from, text));
					usersChanged(c);
				}
			}
		}
		else if (command.equals("MODE") && args.length > 1) {
			DescribedEntry entry = new DescribedEntry(0, null, this, from, "sets mode " + words(args, 1));
			if (channel != null) {
				applyChannelModes(channel, args, 1);
				show(channel.getDocument(), entry);
				usersChanged(channel);
				modesChanged(channel);
			}
			else {
				if (isMe(args[0]))
					applyUserModes(args[1]);
				show(document, entry);
			}
		}
		else if (command.equals("TOPIC") && channel != null && args.length > 1) {
			channel.setTopic(args[1]);
			channel.setTopicAuthor(from);
			show(channel.getDocument(), new DescribedEntry(0, null, this, from, "changes the topic to: " + args[1]));
			topicChanged(channel);
		}
		else if (command.equals("INVITE") && args.length > 1)
			printStatus(from + " invites you to " + args[1]);
		else if (command.equals("ERROR"))
			printStatus(words(args, 0));
		else
			show(document, new UnknownMessageHandler(0, line, this));
	}

	private void handleReply(int code, IrcMessage m, String[] args) {
		for (int i = 0; i < listeners.size(); i++)
			((ClientListener) listeners.elementAt(i)).onReplyCode(this, code);

		// replies about a joined channel are shown in the channel
		ChannelState channel = args.length > 1 ? findChannel(args[1]) : null;
		String text = words(args, 1);
		switch (code) {
			case 1:  // welcome: registered
				status = CONNECTED;
				nick = args[0];
				serverName = m.getPrefix();
				endIdent();
				settings.recordConnect(this, server, port);
				for (int i = 0; i < pending.size(); i++)
					sendRaw("JOIN " + pending.elementAt(i), false);
				pending.removeAllElements();
				break;
			case 4:  // server name, version, user modes, channel modes
				if (args.length > 4) {
					serverName = args[1];
					version = args[2];
					userModes = args[3];
					channelModes = args[4];
				}
				break;
			case 5:  // supported tokens; the last argument is the text after them
				// args[0] is our nick and the last argument the trailing text, so only the tokens
				// between are read.
				for (int i = 1; i < args.length - 1; i++)
					setVariable(args[i]);
				break;
			case 221:  // own user modes
				if (args.length > 1)
					applyUserModes(args[1]);
				break;
			case 324:  // channel modes
				if (channel != null) {
					// 324 lists the complete modes, so the old ones are cleared before applying.
					channel.setModeFlags(0);
					channel.setKey(null);
					channel.setUserLimit(0);
					applyChannelModes(channel, args, 2);
					modesChanged(channel);
				}
				break;
			case 331:  // no topic
				if (channel != null) {
					channel.setTopic(null);
					topicChanged(channel);
				}
				break;
			case 332:  // topic
				if (channel != null && args.length > 2) {
					channel.setTopic(args[2]);
					topicChanged(channel);
				}
				break;
			case 333:  // topic author and time
				if (channel != null && args.length > 3) {
					channel.setTopicAuthor(IrcMessage.nickFrom(args[2]));
					topicChanged(channel);
					// The time arrives in seconds; Date wants ms.
					text = "Topic set by " + channel.getTopicAuthor() + " on " + new Date(Long.parseLong(args[3]) * 1000);
				}
				break;
			case 353:  // names: "= #channel :@op +voice user"
				channel = args.length > 3 ? findChannel(args[2]) : null;
				if (channel != null) {
					// The first 353 of a list clears the nicks and later ones add to them until
					// 366. The return keeps these replies from being shown.
					if (!namesPending.contains(channel)) {
						channel.clearNicks();
						namesPending.addElement(channel);
					}
					StringTokenizer names = new StringTokenizer(args[3]);
					while (names.hasMoreTokens())
						channel.addNick(withRank(names.nextToken()), null);
					return;
				}
				break;
			case 366:  // end of names
				if (channel != null) {
					namesPending.removeElement(channel);
					usersChanged(channel);
					return;
				}
				break;
			case 433:  // nick in use: before the registration another one is tried
				if (status != CONNECTED) {
					nickTries++;
					String base = settings.getNick();
					// Up to 8 characters of the nick plus a digit: "longnickname" tries
					// "longnick1", "longnick2", and after ten tries the digits repeat.
					nick = (base.length() > 8 ? base.substring(0, 8) : base) + (nickTries % 10);
					write("NICK " + nick);
				}
				break;
		}
		show(channel != null ? channel.getDocument() : document, new TextMessage(code, null, this, text));
	}

	private void handleMessage(IrcMessage m, String from, boolean notice, String target, String text,
		ChannelState channel)
	{
		if (text.length() > 1 && text.charAt(0) == '\001') {
			// The closing \001 is optional.
			String ctcp = text.substring(1, text.endsWith("\001") ? text.length() - 1 : text.length());
			int space = ctcp.indexOf(' ');
			String type = (space == -1 ? ctcp : ctcp.substring(0, space)).toUpperCase();
			String arg = space == -1 ? "" : ctcp.substring(space + 1);
			if (notice)
				printStatus("CTCP " + type + " reply from " + from + ": " + arg);
			else if (type.equals("ACTION")) {
				if (showMessage(from, target, arg, true))
					show(channel != null ? channel.getDocument() : openQuery(from).getDocument(),
						new ProtocolReply(0, target, this, from, arg));
			}
			else if (type.equals("DCC"))
				handleDcc(from, m.getUserAndHost(), arg);
			else {
				printStatus("CTCP " + type + " request from " + from);
				// Replies go with priority 0, so the flood queue may drop them.
				if (type.equals("VERSION"))
					queueMessage("NOTICE " + from + " :\001VERSION CBIRC 1.00\001", 0);
				else if (type.equals("PING"))
					queueMessage("NOTICE " + from + " :\001" + ctcp + "\001", 0);
			}
		}
		else if (channel != null) {
			if (showMessage(from, target, text, false))
				show(channel.getDocument(), new ChatEntry(0, target, this, notice, channel, null, from, text));
		}
		else if (!notice && m.getUser() != null) {
			// A private message from a user opens a query; notices and server messages do not.
			if (showMessage(from, target, text, false))
				show(openQuery(from).getDocument(), new ChannelItem(0, target, this, false, from, text));
		}
		else {
			ModeChange query = findQuery(from);
			show(query != null ? query.getDocument() : document, new ChannelItem(0, target, this, true, from, text));
		}
	}

	private boolean showMessage(String from, String target, String text, boolean action) {
		boolean shown = true;
		// Every listener is asked; a single false hides the message.
		for (int i = 0; i < listeners.size(); i++)
			shown &= ((ClientListener) listeners.elementAt(i)).onMessage(this, from, target, text, action);
		return shown;
	}

	/** Takes a token of 005, as "NETWORK=name". */
	private void setVariable(String token) {
		int eq = token.indexOf('=');
		String key = eq == -1 ? token : token.substring(0, eq);
		String value = eq == -1 ? "" : token.substring(eq + 1);
		variables.addElement(new KeyValue(key, value));
		// CASEMAPPING values other than "ascii" and "strict-rfc1459" mean rfc1459. CHANMODES is
		// padded with ",,," and split with -1, so "b,k" gives at least the four kinds "b", "k",
		// "", "".
		if (key.equals("NETWORK"))
			network = value;
		else if (key.equals("CHANTYPES"))
			channelTypes = value;
		else if (key.equals("CASEMAPPING"))
			caseMapping.setMode(value.equals("ascii") ? CaseMapping.ASCII_MODE
				: value.equals("strict-rfc1459") ? CaseMapping.STRICT_RFC1459_MODE : CaseMapping.RFC1459_MODE);
		else if (key.equals("PREFIX") && value.indexOf(')') != -1) {
			// "(ohv)@%+" gives modes "ohv" and prefixes "@%+".
			prefixModes = value.substring(1, value.indexOf(')'));
			prefixChars = value.substring(value.indexOf(')') + 1);
		}
		else if (key.equals("CHANMODES"))
			modeTypes = (value + ",,,").split(",", -1);
	}

	/**
	 * A nick of a NAMES reply with the one rank prefix ChannelState knows: "@" for any prefix
	 * above halfop.
	 */
	private String withRank(String name) {
		int i = 0;
		char rank = 0;
		while (i < name.length() && prefixChars.indexOf(name.charAt(i)) != -1) {
			char c = name.charAt(i++);
			// Only the first prefix decides: '%' and '+' are kept, any other becomes '@', so
			// "~@nick" gives "@nick".
			if (rank == 0)
				rank = c == '%' || c == '+' ? c : '@';
		}
		return (rank == 0 ? "" : "" + rank) + name.substring(i);
	}

	/** The rank prefix of the nick in the channel ("" for none), null when not in it. */
	private String rankOf(ChannelState channel, String name) {
		DefaultListModel model = channel.getNickModel();
		for (int i = 0; i < model.size(); i++) {
			String entry = (String) model.elementAt(i);
			// The first character of each entry is the rank or a space.
			if (caseMapping.compareStrings(entry.substring(1), name) == 0)
				return entry.charAt(0) == ' ' ? "" : entry.substring(0, 1);
		}
		return null;
	}

	/**
	 * Applies the modes in args[start] with their parameters in the arguments after it.
	 */
	private void applyChannelModes(ChannelState channel, String[] args, int start) {
		if (args.length <= start)
			return;
		String modes = args[start];
		int next = start + 1;
		boolean set = true;
		int flags = channel.getModeFlags();
		int limit = -1;
		for (int i = 0; i < modes.length(); i++) {
			char c = modes.charAt(i);
			if (c == '+' || c == '-') {
				set = c == '+';
				continue;
			}
			// nick, list and key modes take a parameter, a limit only when set:
			String param = null;
			// Nick modes and the first two CHANMODES kinds always take a parameter, the third only
			// when set, the fourth never.
			if (prefixModes.indexOf(c) != -1 || modeTypes[0].indexOf(c) != -1
				|| modeTypes[1].indexOf(c) != -1 || (set && modeTypes[2].indexOf(c) != -1))
				param = next < args.length ? args[next++] : null;
			if (c == 'o')
				channel.setOp(param, set);
			else if (c == 'h')
				channel.setHalfop(param, set);
			else if (c == 'v')
				channel.setVoice(param, set);
			else if (c == 'b')
				channel.setBan(param, set);
			else if (c == 'e')
				channel.setException(param, set);
			else if (c == 'I')
				channel.setInvite(param, set);
			else if (c == 'k') {
				channel.setKey(set ? param : null);
				flags = set ? flags | ChannelState.MODE_KEY : flags & ~ChannelState.MODE_KEY;
			}
			else if (c == 'l') {
				limit = set ? Integer.parseInt(param) : 0;
				channel.setUserLimit(limit);
				flags = set ? flags | ChannelState.MODE_LIMIT : flags & ~ChannelState.MODE_LIMIT;
			}
			else
				for (int j = 0; j < ChannelState.MODE_CHARS.length; j++)
					if (ChannelState.MODE_CHARS[j] == c)
						flags = set ? flags | ChannelState.MODE_FLAGS[j] : flags & ~ChannelState.MODE_FLAGS[j];
		}
		channel.setModeFlags(flags);
		if (limit != -1)
			for (int i = 0; i < listeners.size(); i++)
				((ClientListener) listeners.elementAt(i)).onChannelLimit(this, channel, limit);
	}

	private void applyUserModes(String modes) {
		boolean set = true;
		for (int i = 0; i < modes.length(); i++) {
			char c = modes.charAt(i);
			// A '+' or '-' also runs through the loop below, but matches no mode character.
			if (c == '+' || c == '-')
				set = c == '+';
			for (int j = 0; j < USER_MODE_CHARS.length; j++)
				if (USER_MODE_CHARS[j] == c)
					userModeFlags = set ? userModeFlags | USER_MODE_VALUES[j] : userModeFlags & ~USER_MODE_VALUES[j];
		}
	}

	private static String words(String[] args, int start) {
		String text = "";
		for (int i = start; i < args.length; i++)
			text += (i > start ? " " : "") + args[i];
		return text;
	}

	// ---------- DCC ----------

	private String localAddress() {
		// Offers carry the address in the number form handleDcc reads back with longToIp.
		return "" + XmlEscaper.ipToLong(socket.getLocalAddress());
	}

	private static String quoted(String fileName) {
		return fileName.indexOf(' ') == -1 ? fileName : "\"" + fileName + "\"";
	}

	private void ctcp(String to, String request) {
		queueMessage("PRIVMSG " + to + " :\001" + request + "\001", 1);
	}

	private void startDcc(DccConnection dcc) {
		for (int i = 0; i < listeners.size(); i++)
			((ClientListener) listeners.elementAt(i)).onDccStart(this, dcc);
		dcc.start();
	}

	/**
	 * A DCC CHAT, SEND (S for secure), RESUME or ACCEPT request: file name, address as a number,
	 * port, then size and a token for a passive SEND, or the position for RESUME and ACCEPT.
	 */
	private void handleDcc(String from, String userHost, String request) {
		Vector words = new Vector();
		splitValues(request, words, new Vector(), true);
		String type = words.size() > 0 ? ((String) words.elementAt(0)).toUpperCase() : "";
		boolean secure = type.equals("SCHAT") || type.equals("SSEND");
		try {
			if ((type.equals("CHAT") || type.equals("SCHAT")) && words.size() > 3)
				offer(new DccChat(this, listeners, from, userHost, dccAddress((String) words.elementAt(2)),
					Integer.parseInt((String) words.elementAt(3)), secure, false), null);
			else if ((type.equals("SEND") || type.equals("SSEND")) && words.size() > 4) {
				String fileName = (String) words.elementAt(1);
				int dccPort = Integer.parseInt((String) words.elementAt(3));
				long size = Long.parseLong((String) words.elementAt(4));
				String token = words.size() > 5 ? (String) words.elementAt(5) : null;
				// A passive SEND has port 0 and a token; this side listens and answers with its
				// own address and port.
				if (dccPort == 0 && token != null) {
					// passive: this side listens and answers with its address and port
					DccTransfer transfer = new DccTransfer(this, listeners, from, fileName, fileName, size, false,
						secure, token);
					offer(transfer, type + " " + quoted(fileName) + " " + localAddress() + " " + transfer.getPort()
						+ " " + size + " " + token);
				}
				else
					offer(new DccTransfer(this, listeners, from, userHost, fileName, fileName, size,
						dccAddress((String) words.elementAt(2)), dccPort, false, secure, token), null);
			}
			else if ((type.equals("RESUME") || type.equals("ACCEPT")) && words.size() > 3) {
				int dccPort = Integer.parseInt((String) words.elementAt(2));
				long position = Long.parseLong((String) words.elementAt(3));
				DccTransfer transfer = null;
				// Searches newest first, so the latest transfer on a reused port wins.
				for (int i = transfers.size() - 1; transfer == null && i >= 0; i--) {
					DccTransfer t = (DccTransfer) transfers.elementAt(i);
					if (t.getPort() == dccPort && caseMapping.compareStrings(t.getTarget(), from) == 0)
						transfer = t;
				}
				if (transfer == null)
					printStatus("DCC " + type + " from " + from + " for no transfer: " + request);
				else if (type.equals("ACCEPT"))
					transfer.acceptResume(dccPort, position);
				else if (transfer.setResumeOffset(position))
					ctcp(from, "DCC ACCEPT " + quoted((String) words.elementAt(1)) + " " + dccPort + " " + position);
			}
			else
				printStatus("Unknown DCC request from " + from + ": " + request);
		}
		catch (Exception e) {
			printStatus("Bad DCC request from " + from + ": " + request);
		}
	}

	private static InetAddress dccAddress(String number) throws Exception {
		return InetAddress.getByName(XmlEscaper.longToIp(Long.parseLong(number)));
	}

	/**
	 * Asks the listeners on a thread of its own: the reader thread must stay free for the ACCEPT
	 * a resume waits for. An accepted offer is answered (when answer is set) and started.
	 */
	private void offer(final DccConnection dcc, final String answer) {
		// Listed before the listeners are asked, so a RESUME or ACCEPT that arrives while they
		// decide finds it.
		if (dcc instanceof DccTransfer)
			transfers.addElement(dcc);
		new Thread() {
			public void run() {
				boolean accepted = false;
				for (int i = 0; !accepted && i < listeners.size(); i++)
					accepted = ((ClientListener) listeners.elementAt(i)).acceptDccRequest(IrcConnection.this, dcc);
				if (!accepted) {
					transfers.removeElement(dcc);
					dcc.close();
					return;
				}
				if (answer != null)
					ctcp(dcc.getTarget(), "DCC " + answer);
				startDcc(dcc);
			}
		}.start();
	}

	/** For DccTransfer: a transfer failed. */
	public void reportError(DccTransfer transfer, String message) {
		printStatus("DCC " + transfer.getFileName() + ": " + message);
		for (int i = 0; i < listeners.size(); i++)
			((ClientListener) listeners.elementAt(i)).onTransferError(this, transfer, message);
	}

	/**
	 * For DccTransfer: asks the sender to resume the file at position; the answer comes as DCC
	 * ACCEPT, which calls acceptResume. False when not connected.
	 */
	public boolean requestResume(DccTransfer transfer, long position) {
		if (!isConnected())
			return false;
		ctcp(transfer.getTarget(), "DCC RESUME " + quoted(transfer.getFileName()) + " " + transfer.getPort()
			+ " " + position);
		return true;
	}

	/** For DccTransfer: ends the transfer. */
	public void closeTransfer(DccTransfer transfer) {
		transfers.removeElement(transfer);
		transfer.close();
	}

	// ---------- typed commands ----------

	/**
	 * One typed command: CommandOption.parse splits its arguments into words, from min to max of
	 * them (max -1 for any number), and runCommand carries it out.
	 */
	private class Command extends CommandOption {
		private String usage;

		Command(String name, String usage, int min, int max) {
			super(name);
			this.usage = usage;
			setRange(min, max, name.equals("dcc"));
		}

		boolean run(ParsedMessage msg) {
			return runCommand(getName(), msg);
		}

		public String getUsage() {
			return usage;
		}
	}

	/**
	 * Runs a command with its words in msg; false shows its usage.
	 */
	private boolean runCommand(String name, ParsedMessage msg) {
		int count = msg.getTokenCount();
		ChannelState channel = msg.getChannel();
		ModeChange query = msg.getQuery();
		ChatDocument doc = msg.resolve(document);
		if (name.equals("server")) {
			final ServerEntry2 entry;
			final int entryPort;
			try {
				// The port is the second word; with only a host it is the default port, and with
				// no words the current one.
				entryPort = count > 1 ? Integer.parseInt(msg.getToken(1)) : count > 0 ? ServerEntry2.DEFAULT_PORT : port;
			}
			catch (NumberFormatException e) {
				return false;
			}
			entry = count > 0 ? new ServerEntry2(msg.getToken(0), entryPort) : server;
			if (entry == null)
				return false;
			// connectTo blocks until the socket opens or fails, so it runs on a thread of its own.
			new Thread() {
				public void run() {
					connectTo(entry, entryPort);
				}
			}.start();
		}
		else if (name.equals("quit"))
			quit(count > 0 ? msg.getSuffixAt(0) : null);
		else if (name.equals("nick"))
			sendRaw("NICK " + msg.getToken(0), false);
		else if (name.equals("join"))
			join(msg.getToken(0), count > 1 ? msg.getToken(1) : null);
		else if (name.equals("part") || name.equals("topic")) {
			// the channel named first, or else the channel of the window:
			boolean named = count > 0 && isChannelName(msg.getToken(0));
			String channelName = named ? msg.getToken(0) : channel != null ? channel.getChannelName() : null;
			if (channelName == null)
				return false;
			int textAt = named ? 1 : 0;
			sendRaw(name.toUpperCase() + " " + channelName + (count > textAt ? " :" + msg.getSuffixAt(textAt) : ""), false);
		}
		else if (name.equals("msg") || name.equals("notice"))
			say(msg.getToken(0), msg.getSuffixAt(1), name.equals("notice"), false, doc);
		else if (name.equals("me")) {
			if (channel == null && query == null)
				return false;
			say(channel != null ? channel.getChannelName() : query.getNick(), msg.getSuffixAt(0), false, true, doc);
		}
		else if (name.equals("query")) {
			ModeChange found = findQuery(msg.getToken(0));
			if (found != null)
				for (int i = 0; i < listeners.size(); i++)
					((ClientListener) listeners.elementAt(i)).onQueryOpen(this, found, false);
			else
				openQuery(msg.getToken(0));
		}
		else if (name.equals("mode")) {
			// modes without a target are for the channel of the window, or else for us
			boolean named = count > 0 && "+-".indexOf(msg.getToken(0).charAt(0)) == -1;
			// A first word not starting with '+' or '-' is the target. Otherwise the window's
			// channel or our nick is used: "/mode +m" in #x sends "MODE #x +m".
			String target = named ? "" : (channel != null ? channel.getChannelName() : nick) + (count > 0 ? " " : "");
			sendRaw("MODE " + target + (count > 0 ? msg.getSuffixAt(0) : ""), false);
		}
		else if (name.equals("dcc")) {
			String type = msg.getToken(0).toLowerCase();
			String to = msg.getToken(1);
			if (!isConnected()) {
				show(doc, new TextMessage(0, null, this, "Not connected!"));
				// true: the usage is not shown for this case.
				return true;
			}
			if (type.equals("chat") && count == 2) {
				DccChat chat = new DccChat(this, listeners, to, false);
				ctcp(to, "DCC CHAT chat " + localAddress() + " " + chat.getPort());
				startDcc(chat);
			}
			else if (type.equals("send")) {
				File file = count > 2 ? new File(msg.getToken(2)) : null;
				// With no file named, the first listener that returns one supplies it.
				for (int i = 0; file == null && i < listeners.size(); i++)
					file = ((ClientListener) listeners.elementAt(i)).getChannelLogFile(this, channel);
				if (file == null)
					return true;  // no file chosen
				String fileName = file.getName();
				DccTransfer transfer = new DccTransfer(this, listeners, to, file, fileName, fileName,
					file.getAbsolutePath(), false, false, false, null);
				transfers.addElement(transfer);
				ctcp(to, "DCC SEND " + quoted(fileName) + " " + localAddress() + " " + transfer.getPort() + " "
					+ file.length());
				startDcc(transfer);
			}
			else
				return false;
		}
		return true;
	}
}

package app.irc;

import com.incors.plaf.kunststoff.KunststoffLookAndFeel;
import com.incors.plaf.kunststoff.KunststoffTheme;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

import app.debug.Debug;
import app.browser.AddressBookDialog;
import app.browser.AddressBookOwner;
import app.browser.AddressEntry;
import app.browser.Bookmark;
import app.browser.BookmarkFolder;
import app.browser.NavigationModel;
import app.browser.SeparatorItem;
import app.browser.SmtpMailer;
import app.cache.AttributeReader;
import app.cache.Markup;
import app.cache.Mode;
import app.cache.StreamSource;
import app.ui.Transfer;
import app.ui.TextEditorDialog;
import app.ui.UrlTransfer;
import app.value.MutableBoolean;
import app.value.MutableInt;
import app.value.XmlEscaper;
import app.window.WindowState;

public class SettingsStore implements NavigationModel {
	private int settingsCount;
	private String password;
	private String nick;
	private String realName;
	public static final int DEFAULT_MAX_MSGS = 9;
	public static final int MAX_HISTORY_ENTRIES = 15;
	private String emailName;
	private String emailAddr;
	private String smtpServer;
	private int smtpPort;
	private Vector addressBook = null;
	private ServerList serverList = null;
	private String lookAndFeel = null;
	private boolean serverListChanged = false;
	private Vector connects = null;
	private ServerAddress defaultServer = null;
	private int connectMode;
	public static final int MAX_RECENT_SERVERS = 5;
	public static final int MODE_NONE = 0;
	public static final int MODE_LAST = 1;
	public static final int MODE_DEFAULT = 2;
	public static final int FLAG_ACTIVE = 1;
	private Vector favChannels = null;
	private Vector connections = new Vector();
	private int selectedConnection = 0;
	private Vector windows = null;
	public static final String DEFAULT_CONNECTION_NAME = "Connection";
	public static final int MAX_FAV_CHANNELS = 20;
	public static final int MAX_WINDOWS = 50;
	public static final int WINDOW_MAIN = 1;
	public static final int WINDOW_CHANNEL = 2;
	public static final int WINDOW_TRANSFERS = 3;
	public static final int WINDOW_MAIL = 4;
	public static final String DEFAULT_CHARSET = "ISO-8859-1";
	public static final String[] ENCODING_NAMES = { "UTF-8 (Unicode)",
			"UTF-8", "ISO-8859-1 (Western Europe)", "ISO-8859-1",
			"ISO-8859-2 (Central Europe)", "ISO-8859-2", "ISO-8859-7 (Greek)",
			"ISO-8859-7", "ISO-8859-9 (Turkish)", "ISO-8859-9",
			"CP1256 (Arabic)", "Windows-1256", "GB18030 (Chinese)", "GB18030",
			"KOI8-R (Cyrillic)", "KOI8-R", "SJIS (Japanese)", "Shift_JIS" };
	private File loadPath = null;
	private File savePath = null;
	private boolean floodActive;
	private int floodMaxMsgs;
	private int floodMaxTime;
	private boolean floodCanDrop;
	private boolean floodDoDelay;
	private int floodDelay;
	private boolean identActive;
	private int identPort;
	private IdentServer identServer;
	private long identTimeoutMin = 30000L;
	private long identTimeoutMax = 30000L;
	public static final int DEFAULT_IDENT_PORT = 113;
	private boolean removeFiles = true;
	private boolean closeWindow = true;
	private boolean openManager = true;
	private Vector transfers;
	private boolean transfersLoaded = false;
	private boolean autoReconnect = true;
	private boolean confirmLinks = true;
	private Vector bookmarks;
	private boolean bookmarksLoaded = false;
	Vector listeners = null;
	private boolean settingsLoaded = false;
	private boolean homeReady = false;
	private boolean homeCreated;
	private boolean tempCreated;
	private String homePath;
	private File homeDir;
	private File appDir;
	private File settingsFile;
	private File serverListFile;
	private File transfersFile;
	private File bookmarksFile;
	private File tempDir;
	private final String APP_DIR_NAME = ".CBIRC";
	private final String SETTINGS_FILE = "settings.xml";
	private final String SETTINGS_ZML = "settings.zml";
	private final String SERVERLIST_FILE = "serverlist.xml";
	private final String SERVERLIST_ZML = "serverlist.zml";
	private final String TRANSFERS_FILE = "transfers.xml";
	private final String TRANSFERS_ZML = "transfers.zml";
	private final String BOOKMARKS_FILE = "bookmarks.xml";
	private final String BOOKMARKS_ZML = "bookmarks.zml";
	private final String TEMP_DIR_NAME = "temp";
	private final String SETTINGS_TAG = "settings";
	private final String SETTINGS_VERSION = "1.0";
	public static String FOOTER_TEXT = "Sent by CBIRC 1.00.\r\nDownload CBIRC at http://www.cbirc-home.example/cbirc/";
	private final String IDENTITY_TAG = "identity";
	private final String MAIL_TAG = "mail";
	private final String GUI_TAG = "gui";
	private final String CONNECTS_TAG = "connects";
	private final String DEFAULT_SERVER_TAG = "defaultserver";
	private final String CONNECT_TAG = "connect";
	private final String WINDOWS_TAG = "windows";
	private final String PATHS_TAG = "paths";
	private final String FLOOD_TAG = "flood";
	private final String IDENT_TAG = "ident";
	private final String TRANSFER_TAG = "transfer";
	private final String CONNECTIONS_TAG = "connections";
	private final String ADDRESSBOOK_TAG = "addressbook";
	public static final String TRANSFERS_TAG = "transfers";
	public static final String TRANSFERS_VERSION = "1.0";
	public static final String DOWNLOAD_TAG = "download";
	public static final String SEND_TAG = "send";
	public static final String RECEIVE_TAG = "receive";
	public static final String BOOKMARKS_TAG = "bookmarks";
	public static final String BOOKMARKS_VERSION = "1.0";

	public SettingsStore(boolean loadFile) {
		resetSettings(loadFile);
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String v) {
		this.password = v;
	}

	public String getNick() {
		return this.nick;
	}

	public boolean isValidNick(String nick) {
		if ((nick == null) || (nick.length() == 0) || (nick.length() > 9)) {
			return false;
		}
		char c = nick.charAt(0);
		if (((c < 'a') || (c > 'z')) && ((c < 'A') || (c > 'Z'))) {
			return false;
		}
		for (int i = 1; i < nick.length(); i++) {
			c = nick.charAt(i);
			if (((c < 'a') || (c > 'z')) && ((c < 'A') || (c > 'Z'))
					&& ((c < '0') || (c > '9')) && (c != '-') && (c != '[')
					&& (c != ']') && (c != '\\') && (c != '`') && (c != '^')
					&& (c != '{') && (c != '}')) {
				return false;
			}
		}
		return true;
	}

	public boolean setNick(String nick) {
		this.nick = nick;

		return true;
	}

	public String getRealName() {
		return this.realName;
	}

	public void setRealName(String v) {
		this.realName = v;
	}

	public String getEmailName() {
		return this.emailName;
	}

	public void setEmailName(String v) {
		this.emailName = v;
	}

	public String getEmailAddr() {
		return this.emailAddr;
	}

	public void setEmailAddr(String v) {
		this.emailAddr = v;
	}

	public String getSmtpServer() {
		return this.smtpServer;
	}

	public void setSmtpServer(String v) {
		this.smtpServer = v;
	}

	public int getSmtpPort() {
		return this.smtpPort;
	}

	public void setSmtpPort(int v) {
		this.smtpPort = v;
	}

	public Vector getAddressBook() {
		if (this.addressBook == null) {
			this.addressBook = new Vector();
		}
		return this.addressBook;
	}

	public int sendMail(SmtpMailer mailer) {
		mailer.setMailer("CBIRC 1.00");
		mailer.setSignature(FOOTER_TEXT);
		return mailer.sendMail(this.smtpServer, this.smtpPort);
	}

	public boolean hasSmtpServer() {
		return (this.smtpServer != null) && (this.smtpServer.length() > 0);
	}

	public boolean isAvailable() {
		return true;
	}

	public void openAddressBook(AddressBookOwner owner) {
		new AddressBookDialog(owner, owner, getAddressBook());
	}

	public int getConnectMode() {
		return this.connectMode;
	}

	private String connectModeName() {
		switch (this.connectMode) {
		case MODE_NONE:
			return "none";
		case MODE_LAST:
			return "last";
		case MODE_DEFAULT:
			return "default";
		}
		return null;
	}

	private int parseConnectMode(String s) {
		if (s == null) {
			return MODE_LAST;
		}
		if (s.equals("none")) {
			return MODE_NONE;
		}
		if (s.equals("last")) {
			return MODE_LAST;
		}
		if (s.equals("default")) {
			return MODE_DEFAULT;
		}
		return MODE_LAST;
	}

	public ServerAddress getDefaultServer() {
		return this.defaultServer;
	}

	private synchronized boolean resetSettings(boolean loadFile) {
		boolean result = true;
		this.settingsCount = 0;
		this.password = null;
		this.nick = null;
		this.realName = null;
		this.emailName = null;
		this.emailAddr = null;
		this.smtpServer = null;
		this.smtpPort = 25;
		this.addressBook = null;
		this.lookAndFeel = null;
		this.serverList = null;
		this.connects = null;
		this.defaultServer = null;
		this.connectMode = MODE_LAST;
		this.favChannels = null;
		this.connections.removeAllElements();
		this.selectedConnection = 0;
		this.windows = null;
		this.loadPath = null;
		this.savePath = null;
		this.floodActive = true;
		this.floodMaxMsgs = DEFAULT_MAX_MSGS;
		this.floodMaxTime = 3;
		this.floodCanDrop = true;
		this.floodDoDelay = true;
		this.floodDelay = 100;
		this.identActive = true;
		this.identPort = DEFAULT_IDENT_PORT;
		this.removeFiles = false;
		this.closeWindow = true;
		this.openManager = false;

		if (loadFile) {
			result = loadSettingsFile();

			this.settingsLoaded = result;
		}

		if (this.nick == null) {
			this.nick = generateNick();
		}
		if (this.realName == null) {
			this.realName = this.nick;
		}

		if (this.connections.size() == 0) {
			this.connections.addElement(new ConnectionTab(new IrcConnection(
					this), DEFAULT_CONNECTION_NAME, null, ConnectionTab
					.randomId()));
		}

		notifyListeners();

		return result;
	}

	public synchronized boolean loadSettings() {
		if (this.serverListChanged) {
			loadServerList();
		}
		return loadSettingsFile();
	}

	public boolean isSettingsLoaded() {
		return this.settingsLoaded;
	}

	private synchronized void writeSettingsBody(PrintWriter out) {
		out.print(" <identity nick=\"" + XmlEscaper.escape(this.nick)
				+ "\" name=\"" + XmlEscaper.escape(this.realName) + "\"");

		if (this.password != null) {
			out.print(" password=\"" + XmlEscaper.escape(this.password) + "\"");
		}
		out.println("/>");

		if ((this.emailName != null) || (this.emailAddr != null)
				|| (this.smtpServer != null)) {
			out.print(" <mail");
			if (this.emailName != null) {
				out.print(" emailname=\"" + XmlEscaper.escape(this.emailName)
						+ "\"");
			}
			if (this.emailAddr != null) {
				out.print(" emailaddr=\"" + XmlEscaper.escape(this.emailAddr)
						+ "\"");
			}
			if (this.smtpServer != null) {
				out.print(" smtpserver=\"" + XmlEscaper.escape(this.smtpServer)
						+ "\" smtpport=\"" + this.smtpPort + "\"");
			}
			out.println("/>");
		}

		if ((this.addressBook != null) && (this.addressBook.size() > 0)) {
			out.println(" <addressbook>");
			for (int i = 0; i < this.addressBook.size(); i++) {
				((AddressEntry) this.addressBook.elementAt(i)).writeXml(out, 2);
			}
			out.println(" </addressbook>");
		}

		if (this.lookAndFeel != null) {
			out.println(" <gui lookandfeel=\""
					+ XmlEscaper.escape(this.lookAndFeel) + "\"/>");
		}

		if ((this.connects != null) && (this.connects.size() > 0)) {
			out.println(" <connects>");
			for (int i = 0; i < this.connects.size(); i++) {
				((ServerAddress) this.connects.elementAt(i)).write(out, 2);
			}
			out.println(" </connects>");
		}

		String favs = getFavChannelsText();
		out.print(" <connect mode=\""
				+ XmlEscaper.escape(connectModeName()) + "\"");
		if (favs != null) {
			out.print(" favchannels=\"" + XmlEscaper.escape(favs) + "\"");
		}
		out.println("/>");

		if (this.defaultServer != null) {
			this.defaultServer.getHost().writeTo(out, "defaultserver",
					this.defaultServer.getPort(), 1);
		}

		out.println(" <connections selected=\"" + this.selectedConnection
				+ "\">");
		for (int i = 0; i < this.connections.size(); i++) {
			((ConnectionTab) this.connections.elementAt(i)).writeTo(out, 2);
		}
		out.println(" </connections>");

		if (this.windows != null) {
			out.println(" <windows>");
			for (int i = 0; i < this.windows.size(); i++) {
				((WindowState) this.windows.elementAt(i)).writeXml(out, 2);
			}
			out.println(" </windows>");
		}

		if ((this.loadPath != null) || (this.savePath != null)) {
			out.print("<paths");
			if (this.loadPath != null) {
				out.print(" load=\""
						+ XmlEscaper.escape(this.loadPath.toString()) + "\"");
			}
			if (this.savePath != null) {
				out.print(" save=\""
						+ XmlEscaper.escape(this.savePath.toString()) + "\"");
			}
			out.println("/>");
		}

		out.println(" <ident active=\"" + this.identActive + "\" port=\""
				+ this.identPort + "\"/>");

		out.println(" <transfer removefiles=\"" + this.removeFiles
				+ "\" closewindow=\"" + this.closeWindow + "\" openmanager=\""
				+ this.openManager + "\"/>");

		out.println(" <flood active=\"" + this.floodActive + "\" maxmsgs=\""
				+ this.floodMaxMsgs + "\" maxtime=\"" + this.floodMaxTime
				+ "\" candrop=\"" + this.floodCanDrop + "\" dodelay=\""
				+ this.floodDoDelay + "\" delay=\"" + this.floodDelay + "\"/>");
	}

	private synchronized boolean readSettings(AttributeReader reader) {
		if (!reader.getDocument().getName().equals("settings")) {
			return false;
		}

		Markup m = reader.getRoot();
		// on a reload the lists read replace these instead of being appended to them
		this.addressBook = null;
		this.favChannels = null;
		this.windows = null;
		this.settingsCount = reader.readInt(m, "count", 0);
		Vector items = m.getItems();
		for (int i = 0; i < items.size(); i++) {
			Mode mode = (Mode) items.elementAt(i);
			if (mode.isElement()) {
				Markup e = (Markup) mode;
				String tag = e.getTag();
				if (tag.equals("identity")) {
					this.nick = reader.readString(e, "nick");
					this.realName = reader.readString(e, "name");
					this.password = reader.readString(e, "password");
				} else if (tag.equals("mail")) {
					this.emailName = reader.readString(e, "emailname");
					this.emailAddr = reader.readString(e, "emailaddr");
					this.smtpServer = reader.readString(e, "smtpserver");
					this.smtpPort = reader.readInt(e, "smtpport", 25);
				} else {
					if (tag.equals("addressbook")) {
						Vector subitems = e.getItems();
						for (int j = 0; j < subitems.size(); j++) {
							Mode mode2 = (Mode) subitems.elementAt(j);
							if (mode2.isElement()) {
								Markup e2 = (Markup) mode2;
								if (e2.getTag().equals("address")) {
									AddressEntry entry = AddressEntry.read(
											reader, e2);
									if (this.addressBook == null) {
										this.addressBook = new Vector();
									}
									this.addressBook.addElement(entry);
								}
							}
						}
					} else if (tag.equals("gui")) {
						String laf = reader.readString(e, "lookandfeel");
						if (laf != null) {
							setLookAndFeel(laf);
						}
					} else if (tag.equals("connects")) {
						this.connects = new Vector();
						readConnects(reader, e, this.connects);
					} else if (tag.equals("connect")) {
						this.connectMode = parseConnectMode(reader.readString(
								e, "mode"));
						String favs = reader.readString(e, "favchannels");
						if (favs != null) {
							setFavChannels(favs);
						}
					} else if (tag.equals("connections")
							&& this.connections.size() == 0) { // a reload keeps the open tabs
						this.selectedConnection = reader.readInt(e,
								"selected", 0);
						Vector subitems = e.getItems();
						for (int j = 0; j < subitems.size(); j++) {
							Mode mode2 = (Mode) subitems.elementAt(j);
							if (mode2.isElement()) {
								Markup e2 = (Markup) mode2;
								if (e2.getTag().equals("connection")) {
									ConnectionTab client = ConnectionTab.parse(
											reader, e2, this);
									if (client != null) {
										this.connections.addElement(client);
									}
								}
							}
						}
					} else if (tag.equals("defaultserver")) {
						ServerEntry2 host = ServerEntry2.fromElement(reader, e);
						MutableInt port = new MutableInt();
						if ((host != null)
								&& (reader.readInt(e, "prefport", port))) {
							this.defaultServer = new ServerAddress(host, port.getValue());
						}
					} else if (tag.equals("windows")) {
						Vector subitems = e.getItems();
						for (int j = 0; j < subitems.size(); j++) {
							Mode mode2 = (Mode) subitems.elementAt(j);
							if (mode2.isElement()) {
								Markup e2 = (Markup) mode2;
								if (e2.getTag().equals("window")) {
									WindowState w = WindowState.fromConfig(
											reader, e2);
									if (w != null) {
										if (this.windows == null) {
											this.windows = new Vector();
										}
										this.windows.addElement(w);
									}
								}
							}
						}
					} else if (tag.equals("paths")) {
						String load = reader.readString(e, "load");
						String save = reader.readString(e, "save");
						if (load != null) {
							this.loadPath = new File(load);
							if (!this.loadPath.isDirectory()) {
								this.loadPath = null;
							}
						}
						if (save != null) {
							this.savePath = new File(save);
							if (!this.savePath.isDirectory()) {
								this.savePath = null;
							}
						}
					} else if (tag.equals("flood")) {
						this.floodActive = reader.readBoolean(e, "active",
								true);
						this.floodMaxMsgs = reader.readInt(e, "maxmsgs", DEFAULT_MAX_MSGS);
						this.floodMaxTime = reader.readInt(e, "maxtime", 3);
						this.floodCanDrop = reader
								.readBoolean(e, "candrop", true);
						this.floodDoDelay = reader
								.readBoolean(e, "dodelay", true);
						this.floodDelay = reader.readInt(e, "delay", 100);
					} else if (tag.equals("ident")) {
						this.identActive = reader.readBoolean(e, "active",
								true);
						this.identPort = reader
								.readInt(e, "port", DEFAULT_IDENT_PORT);
					} else {
						if (!tag.equals("transfer")) {
							continue;
						}
						this.removeFiles = reader
								.readBoolean(e, "removefiles", false);
						this.closeWindow = reader
								.readBoolean(e, "closewindow", true);
						this.openManager = reader.readBoolean(e, "openmanager",
								false);
					}
				}
			}
		}
		return true;
	}

	private void readConnects(AttributeReader reader, Markup m, Vector v) {
		Vector items = m.getItems();
		for (int i = 0; i < items.size(); i++) {
			Mode mode = (Mode) items.elementAt(i);
			if (mode.isElement()) {
				Markup e = (Markup) mode;
				if (e.getTag().equals("server")) {
					ServerAddress a = ServerAddress.parse(reader, e);
					if (a != null) {
						v.addElement(a);
					}
				}
			}
		}
		while (this.connects.size() > MAX_RECENT_SERVERS) {
			this.connects.removeElementAt(this.connects.size() - 1);
		}
	}

	private String generateNick() {
		char[] n = new char[9];
		int digits = 10;
		int lower = 26;
		int upper = 26;
		int max = lower + upper + digits;
		for (int i = 0; i < n.length; i++) {
			int c;
			// the first character is always a letter
			if (i == 0) {
				c = (int) (Math.random() * (max - digits));
			} else {
				c = (int) (Math.random() * max);
			}
			if (c <= 25) {
				n[i] = ((char) (97 + c));
			} else {
				c -= 26;
				if (c <= 25) {
					n[i] = ((char) (65 + c));
				} else {
					c -= 26;
					n[i] = ((char) (48 + c));
				}
			}
		}
		return new String(n);
	}

	private void detectLookAndFeel() {
		if (this.lookAndFeel == null) {
			LookAndFeel laf = UIManager.getLookAndFeel();
			if (laf == null) {
				return;
			}
			this.lookAndFeel = laf.getClass().getName();
		}
	}

	public String getLookAndFeel() {
		if (this.lookAndFeel == null) {
			detectLookAndFeel();
		}
		return this.lookAndFeel;
	}

	public boolean setLookAndFeel(String name) {
		return applyLookAndFeel(name, null);
	}

	public boolean applyLookAndFeel(String name, MutableBoolean realApply) {
		if (realApply != null) {
			realApply.set(false);
		}

		if ((this.lookAndFeel != null) && (this.lookAndFeel.equals(name))) {
			return true;
		}

		if (name.equals("com.incors.plaf.kunststoff.KunststoffLookAndFeel")) {
			KunststoffLookAndFeel feel = new KunststoffLookAndFeel();
			KunststoffLookAndFeel.setCurrentTheme(new KunststoffTheme());
			try {
				UIManager.setLookAndFeel(feel);
				(UIManager.getLookAndFeelDefaults())
						.put("ClassLoader", getClass().getClassLoader());
			} catch (Exception e) {
				return false;
			}
		} else if (name.equals("javax.swing.plaf.metal.MetalLookAndFeel")) {
			MetalLookAndFeel feel = new MetalLookAndFeel();
			MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
			try {
				UIManager.setLookAndFeel(feel);
			} catch (Exception e) {
				return false;
			}
		} else {
			try {
				UIManager.setLookAndFeel(name);
			} catch (Exception e) {
				return false;
			}
		}

		this.lookAndFeel = name;
		if (realApply != null) {
			realApply.set(true);
		}
		return true;
	}

	public synchronized ServerList getServerList() {
		if ((this.serverList == null) && (!loadServerList())) {
			this.serverList = new ServerList();
			this.serverList.loadIni(getClass().getResource("servers.ini"));
		}
		return this.serverList;
	}

	public synchronized void setServerList(ServerList serverList) {
		this.serverList = serverList;
		this.serverListChanged = true;
	}

	public synchronized void addListener(SettingsStore.Listener v) {
		if (this.listeners == null) {
			this.listeners = new Vector();
		}
		this.listeners.addElement(v);
	}

	private synchronized void notifyListeners() {
		if (this.listeners != null)
			for (int i = 0; i < this.listeners.size(); i++)
				((SettingsStore.Listener) this.listeners.elementAt(i)).settingsChanged();
	}

	public Vector getConnects() {
		return this.connects;
	}

	public String getEncodingFor(IrcConnection connection) {
		ConnectionTab c = findConnection(connection);
		return c != null ? c.getCodepage() : DEFAULT_CHARSET;
	}

	public ConnectionTab findConnection(IrcConnection connection) {
		for (int i = 0; i < this.connections.size(); i++) {
			ConnectionTab c = (ConnectionTab) this.connections.elementAt(i);
			if (c.getOwner() == connection) {
				return c;
			}
		}
		return null;
	}

	public ServerAddress getConnectionServer(IrcConnection connection) {
		ConnectionTab client = findConnection(connection);
		if (client == null) {
			return null;
		}
		return client.getServer();
	}

	public synchronized void recordConnect(IrcConnection connection,
			ServerEntry2 serverEntry, int port) {
		if (this.connects == null) {
			this.connects = new Vector();
		}

		ServerAddress a = new ServerAddress(serverEntry, port);
		Vector sameAddresses = null;
		for (int i = 0; i < this.connects.size(); i++) {
			ServerAddress a2 = (ServerAddress) this.connects.elementAt(i);
			if (a.isSameHost(a2)) {
				if (sameAddresses == null) {
					sameAddresses = new Vector();
				}
				sameAddresses.addElement(a2);
			}
		}
		if (sameAddresses != null) {
			this.connects.removeAll(sameAddresses);
		}

		this.connects.insertElementAt(a, 0);
		while (this.connects.size() > MAX_RECENT_SERVERS) {
			this.connects.removeElementAt(this.connects.size() - 1);
		}

		ConnectionTab client = findConnection(connection);
		if (client != null) {
			client.setServer(a);
		}

		ServerEntry2 listed = getServerList().findServer(serverEntry.getHost(), true);
		if (listed != null) {
			listed.incrementConnects();
			this.serverListChanged = true;
		}

		notifyListeners();
	}

	public Vector getFavChannels() {
		return this.favChannels;
	}

	public String getFavChannelsText() {
		if ((this.favChannels == null) || (this.favChannels.size() == 0)) {
			return null;
		}
		String favs = "";
		for (int i = 0; i < this.favChannels.size(); i++) {
			String name = (String) this.favChannels.elementAt(i);
			if (i > 0) {
				favs = favs + ",";
			}
			favs = favs + name;
		}
		return favs;
	}

	public synchronized void setFavChannels(String favs) {
		StringTokenizer st = new StringTokenizer(favs, ",");
		while (st.hasMoreTokens()) {
			String name = st.nextToken();

			if (this.favChannels == null) {
				this.favChannels = new Vector();
			}
			this.favChannels.addElement(name);
		}
	}

	public void addFavChannel(String name) {
		if (this.favChannels == null) {
			this.favChannels = new Vector();
		}
		for (int i = 0; i < this.favChannels.size(); i++) {
			String n = (String) this.favChannels.elementAt(i);
			if ((CaseMapping.DEFAULT.compare(name, n)) == 0) {
				this.favChannels.removeElementAt(i);
				break;
			}
		}
		this.favChannels.insertElementAt(name, 0);
		while (this.favChannels.size() > MAX_FAV_CHANNELS) {
			this.favChannels.removeElementAt(this.favChannels.size() - 1);
		}
	}

	public Vector getConnections() {
		return this.connections;
	}

	public int getSelectedConnection() {
		return this.selectedConnection;
	}

	public void setSelectedConnection(int v) {
		this.selectedConnection = v;
	}

	public synchronized boolean showWindow(Frame window, String name, int type) {
		return openWindow(window, name, type, -1, false);
	}

	public synchronized boolean showWindowById(Frame window, String name,
			int type, int id) {
		return openWindow(window, name, type, id, true);
	}

	public synchronized boolean openWindow(Frame window, String name, int type,
			int id, boolean useId) {
		WindowState ws = findWindow(name, type, id, useId);
		if (ws != null) {
			ws.applyTo(window);
			return true;
		}
		return false;
	}

	private WindowState findWindow(String name, int type, int id, boolean useId) {
		if (this.windows == null) {
			return null;
		}

		WindowState lastMatch = null;

		for (int i = 0; i < this.windows.size(); i++) {
			WindowState st = (WindowState) this.windows.elementAt(i);
			if (st.getType() == type) {
				if (type == WINDOW_CHANNEL) {
					if ((CaseMapping.DEFAULT.compare(st.getName(), name)) == 0) {
						if (!useId) {
							return st;
						}
						if (st.getSubtype() == id) {
							return st;
						}
						lastMatch = st;
					}
				} else if (st.getName().equals(name)) {
					if (!useId) {
						return st;
					}
					if (st.getSubtype() == id)
						return st;
					lastMatch = st;
				}
			}
		}
		return lastMatch;
	}

	public synchronized void replaceWindow(Frame window, String name, int type) {
		replaceWindowImpl(window, name, type, -1, false);
	}

	public synchronized void replaceWindowId(Frame window, String name,
			int type, int id) {
		replaceWindowImpl(window, name, type, id, true);
	}

	public synchronized void replaceWindowImpl(Frame window, String name,
			int type, int id, boolean useId) {
		WindowState ws = findWindow(name, type, id, useId);

		if ((ws != null) && ((!useId) || (useId && (ws.getSubtype() == id)))) {
			this.windows.removeElement(ws);
		}

		if (this.windows == null) {
			this.windows = new Vector();
		}
		if (useId) {
			ws = WindowState.create(window, name, type, id);
			this.windows.insertElementAt(ws, 0);
		} else {
			ws = WindowState.create(window, name, type);
			this.windows.insertElementAt(ws, 0);
		}
		while (this.windows.size() > MAX_WINDOWS) {
			boolean found = false;
			for (int i = this.windows.size() - 1; i >= 0; i--) {
				if (((WindowState) this.windows.elementAt(i)).getType() == WINDOW_CHANNEL) {
					found = true;
					this.windows.removeElementAt(i);
					break;
				}
			}

			if (!found)
				break;
		}
	}

	public File getLoadPath() {
		return this.loadPath;
	}

	public void setLoadPath(File v) {
		this.loadPath = v;
	}

	public File getSavePath() {
		return this.savePath;
	}

	public void setSavePath(File v) {
		this.savePath = v;
	}

	public boolean isFloodActive() {
		return this.floodActive;
	}

	public void setFloodActive(boolean v) {
		this.floodActive = v;
	}

	public int getFloodMaxMsgs() {
		return this.floodMaxMsgs;
	}

	public void setFloodMaxMsgs(int v) {
		this.floodMaxMsgs = v;
	}

	public int getFloodMaxTime() {
		return this.floodMaxTime;
	}

	public void setFloodMaxTime(int v) {
		this.floodMaxTime = v;
	}

	public boolean isFloodCanDrop() {
		return this.floodCanDrop;
	}

	public void setFloodCanDrop(boolean v) {
		this.floodCanDrop = v;
	}

	public boolean isFloodDoDelay() {
		return this.floodDoDelay;
	}

	public void setFloodDoDelay(boolean v) {
		this.floodDoDelay = v;
	}

	public int getFloodDelay() {
		return this.floodDelay;
	}

	public void setFloodDelay(int v) {
		this.floodDelay = v;
	}

	public boolean isIdentActive() {
		return this.identActive;
	}

	public void setIdentActive(boolean v) {
		this.identActive = v;
	}

	public int getIdentPort() {
		return this.identPort;
	}

	public synchronized void setIdentPort(int v) {
		this.identPort = v;
		if (this.identServer != null) {
			this.identServer.reset(v);
		}
	}

	public synchronized void addIdentListener(IdentRequest request) {
		if (this.identServer == null) {
			this.identServer = new IdentServer(this.identPort,
					this.identTimeoutMin, this.identTimeoutMax);
		}
		this.identServer.addRequest(request);
	}

	public synchronized void removeIdentListener(IdentRequest request) {
		if (this.identServer != null) {
			this.identServer.removeRequest(request);
		}
	}

	public boolean isRemoveFiles() {
		return this.removeFiles;
	}

	public void setRemoveFiles(boolean v) {
		this.removeFiles = v;
	}

	public boolean isCloseWindow() {
		return this.closeWindow;
	}

	public void setCloseWindow(boolean v) {
		this.closeWindow = v;
	}

	public boolean isOpenManager() {
		return this.openManager;
	}

	public void setOpenManager(boolean v) {
		this.openManager = v;
	}

	public synchronized void addTransfer(Transfer transfer) {
		if (this.transfers == null) {
			this.transfers = new Vector();
		}

		this.transfers.addElement(transfer);
	}

	public synchronized Vector getTransfers() {
		if (this.transfers == null) {
			this.transfers = new Vector();
		}

		if (!this.transfersLoaded) {
			loadTransfers(true);
		}

		return this.transfers;
	}

	public synchronized boolean loadTransfers(boolean append) {
		if (!ensureHomeDir())
			return false;
		this.transfersLoaded = true;
		if (!this.transfersFile.exists()) {
			return false;
		}
		AttributeReader r;
		try {
			ZipInputStream zip = new ZipInputStream(new FileInputStream(
					this.transfersFile));
			ZipEntry entry = zip.getNextEntry();
			if ((entry == null) || (!entry.getName().equals("transfers.xml"))) {
				zip.close();
				showError("The transfers file is corrupt!");
				return false;
			}
			r = new StreamSource(new InputStreamReader(zip, "UTF-16"), false,
					true);
		} catch (Exception e) {
			showError("Wrong transfers URL!");
			return false;
		}
		if (!r.isValid()) {
			int errorCode = r.errorCode();
			if (errorCode == 3)
				showError("Couldn't read the transfers: wrong file!");
			else {
				showError("The transfers file contains errors!\nError "
						+ errorCode);
			}
			return false;
		}
		if (this.transfers == null) {
			this.transfers = new Vector();
		}

		if (this.transfers.size() == 0) {
			append = false;
		}

		int offset = 0;

		if (!r.getDocument().getName()
				.equals(this.TRANSFERS_TAG)) {
			return false;
		}
		Markup m = r.getRoot();
		Vector items = m.getItems();
		for (int i = 0; i < items.size(); i++) {
			Mode mode = (Mode) items.elementAt(i);
			if (mode.isElement()) {
				Markup e = (Markup) mode;
				String tag = e.getTag();
				Transfer dl = null;

				if (tag.equals(DOWNLOAD_TAG)) {
					dl = UrlTransfer.create(r, e, true);
				} else if (tag.equals(SEND_TAG)) {
					dl = TransferRequest.create(r, e, true, true);
				} else if (tag.equals(RECEIVE_TAG)) {
					dl = TransferRequest.create(r, e, true, false);
				} else if (Debug.enabled) {
					Debug
							.log("Unknown transfers element: "
									+ tag);
				}

				if (dl != null) {
					if (append) {
						this.transfers.insertElementAt(dl, offset);
						offset++;
					} else {
						this.transfers.addElement(dl);
					}
				}
			}
		}
		return true;
	}

	public synchronized boolean saveTransfers() {
		if (!this.transfersLoaded) {
			if ((this.transfers == null) || (this.transfers.size() == 0)) {
				return true;
			}
			loadTransfers(true);
		}

		if (this.transfers != null) {
			PrintWriter out;
			try {
				ZipOutputStream zip = new ZipOutputStream(
						new FileOutputStream(this.transfersFile));
				ZipEntry entry = new ZipEntry("transfers.xml");
				entry.setComment("CBIRC transfers");
				zip.putNextEntry(entry);
				out = new PrintWriter(new OutputStreamWriter(zip, "UTF-16"));
			} catch (Exception e) {
				showError("Couldn't save transfers!");
				return false;
			}

			writeXmlHeader(out, this.TRANSFERS_TAG);

			out
					.println("<" + this.TRANSFERS_TAG + " version=\""
							+ this.TRANSFERS_VERSION + "\">");
			for (int i = 0; i < this.transfers.size(); i++) {
				Transfer t = (Transfer) this.transfers.elementAt(i);
				if ((t instanceof UrlTransfer)) {
					((UrlTransfer) t).writeXml(out, DOWNLOAD_TAG);
				} else if ((t instanceof TransferRequest)) {
					TransferRequest req = (TransferRequest) t;
					String tag = req.isSending() ? SEND_TAG : RECEIVE_TAG;
					req.writeTo(out, tag);
				}
			}

			out.println("</" + this.TRANSFERS_TAG + ">");

			writeXmlFooter(out);

			out.close();
		} else if (this.transfersFile.exists()) {
			this.transfersFile.delete();
		}

		return true;
	}

	public boolean isAutoReconnect() {
		return this.autoReconnect;
	}

	public void setAutoReconnect(boolean b) {
		this.autoReconnect = b;
	}

	public boolean isConfirmLinks() {
		return this.confirmLinks;
	}

	public synchronized Vector getBookmarks() {
		if (this.bookmarks == null) {
			this.bookmarks = new Vector();
		}
		if (!this.bookmarksLoaded) {
			loadBookmarks();
		}

		return this.bookmarks;
	}

	public synchronized boolean loadBookmarks() {
		if (!ensureHomeDir())
			return false;
		this.bookmarksLoaded = true;

		if (!this.bookmarksFile.exists()) {
			return false;
		}

		AttributeReader r;
		try {
			ZipInputStream zip = new ZipInputStream(new FileInputStream(
					this.bookmarksFile));
			ZipEntry entry = zip.getNextEntry();
			if ((entry == null)
					|| (!entry.getName().equals("bookmarks.xml"))) {
				zip.close();
				showError("The bookmarks file is corrupt!");
				return false;
			}
			r = new StreamSource(new InputStreamReader(zip, "UTF-16"), false,
					true);
		} catch (Exception e) {
			showError("Wrong bookmarks URL!");
			return false;
		}

		if (!r.isValid()) {
			int errorCode = r.errorCode();
			if (errorCode == 3)
				showError("Couldn't read the bookmarks: wrong file!");
			else {
				showError("The bookmarks file contains errors!\nError "
						+ errorCode);
			}
			return false;
		}
		if (this.bookmarks == null) {
			this.bookmarks = new Vector();
		}
		if (!r.getDocument().getName()
				.equals(this.BOOKMARKS_TAG)) {
			return false;
		}
		Markup m = r.getRoot();
		Vector items = m.getItems();
		for (int i = 0; i < items.size(); i++) {
			Mode mode = (Mode) items.elementAt(i);
			if (mode.isElement()) {
				Markup e = (Markup) mode;
				String tag = e.getTag();
				Object bookmark;
				if (tag.equals("bookmark")) {
					bookmark = Bookmark.read(r, e);
					if (bookmark != null) {
						this.bookmarks.addElement(bookmark);
					}
				} else if (tag.equals("separator")) {
					bookmark = SeparatorItem.create(r, e);
					if (bookmark != null) {
						this.bookmarks.addElement(bookmark);
					}
				} else if (tag.equals("folder")) {
					bookmark = BookmarkFolder.read(r, e);
					if (bookmark != null) {
						this.bookmarks.addElement(bookmark);
					}
				} else if (Debug.enabled) {
					Debug
							.log("Unknown bookmarks element: "
									+ tag);
				}
			}
		}

		return true;
	}

	public synchronized boolean saveBookmarks() {
		if (!this.bookmarksLoaded) {
			return true;
		}
		if (this.bookmarks != null) {
			PrintWriter out;
			try {
				ZipOutputStream zip = new ZipOutputStream(
						new FileOutputStream(this.bookmarksFile));
				ZipEntry entry = new ZipEntry("bookmarks.xml");
				entry.setComment("CBIRC bookmarks");
				zip.putNextEntry(entry);
				out = new PrintWriter(new OutputStreamWriter(zip, "UTF-16"));
			} catch (Exception e) {
				showError("Couldn't save bookmarks!");
				return false;
			}

			writeXmlHeader(out, this.BOOKMARKS_TAG);

			out
					.println("<" + this.BOOKMARKS_TAG + " version=\""
							+ this.BOOKMARKS_VERSION + "\">");
			for (int i = 0; i < this.bookmarks.size(); i++) {
				Object o = this.bookmarks.elementAt(i);
				if ((o instanceof Bookmark))
					((Bookmark) o).writeXml(out, 1);
				else if ((o instanceof SeparatorItem))
					((SeparatorItem) o).writeXml(out, 1);
				else if ((o instanceof BookmarkFolder)) {
					((BookmarkFolder) o).writeXml(out, 1);
				}
			}
			out.println("</" + this.BOOKMARKS_TAG + ">");

			writeXmlFooter(out);

			out.close();
		} else if (this.bookmarksFile.exists()) {
			this.bookmarksFile.delete();
		}

		return true;
	}

	public synchronized void reload(boolean loadFile) {
		resetSettings(loadFile);
	}

	private boolean ensureHomeDir() {
		if (this.homeReady) {
			return true;
		}

		this.homePath = System.getProperty("user.home");
		this.homeDir = new File(this.homePath);

		if ((this.homePath == null) || (this.homeDir == null)
				|| (!this.homeDir.isDirectory()) || (!this.homeDir.exists())) {
			showError("Home directory " + this.homePath + " doesn't exist!");
			return false;
		}

		this.appDir = new File(this.homePath + File.separatorChar + ".CBIRC");
		if (!this.appDir.exists()) {
			this.homeCreated = true;
			if (!this.appDir.mkdir()) {
				showError("Couldn't create program directory " + this.appDir
						+ "!");
				return false;
			}
		} else {
			this.homeCreated = false;
		}

		this.settingsFile = new File(this.appDir.toString() + File.separatorChar
				+ this.SETTINGS_ZML);

		this.serverListFile = new File(this.appDir.toString()
				+ File.separatorChar + this.SERVERLIST_ZML);

		this.transfersFile = new File(this.appDir.toString()
				+ File.separatorChar + this.TRANSFERS_ZML);

		this.bookmarksFile = new File(this.appDir.toString()
				+ File.separatorChar + this.BOOKMARKS_ZML);

		this.tempDir = new File(this.appDir.toString() + File.separatorChar
				+ this.TEMP_DIR_NAME);
		if (!this.tempDir.exists()) {
			this.tempCreated = true;
			if (!this.tempDir.mkdir()) {
				showError("Couldn't create temporary directory " + this.tempDir
						+ "!");
				return false;
			}
		} else {
			this.tempCreated = false;
		}

		try {
			this.appDir = this.appDir.getCanonicalFile();
			this.settingsFile = this.settingsFile.getCanonicalFile();
			this.serverListFile = this.serverListFile.getCanonicalFile();
			this.transfersFile = this.transfersFile.getCanonicalFile();
			this.bookmarksFile = this.bookmarksFile.getCanonicalFile();
			this.tempDir = this.tempDir.getCanonicalFile();
		} catch (Exception e) {
			showError("Failed while converting paths!!!");
			return false;
		}

		this.homeReady = true;

		return true;
	}

	private void showError(String message) {
		JOptionPane.showMessageDialog(null, message, "Settings Error", 0);
	}

	private void writeXmlHeader(PrintWriter out, String mainTag) {
		out.println("<" + "?xml version=\"1.0\"" + "?>" + "<" + "!DOCTYPE "
				+ mainTag + ">");
	}

	private void writeXmlFooter(PrintWriter out) {
		out.println("<" + "!-- Please do not edit!!! --" + ">");
	}

	public synchronized boolean loadSettingsFile() {
		if (!ensureHomeDir()) {
			return false;
		}

		if (!this.settingsFile.exists()) {
			return false;
		}
		StreamSource r;
		try {
			ZipInputStream zip = new ZipInputStream(new FileInputStream(
					this.settingsFile));
			ZipEntry entry;
			do {
				entry = zip.getNextEntry();
				if (entry == null) {
					zip.close();
					showError("The settings file is corrupt!");
					return false;
				}
			} while (!entry.getName().equals("settings.xml"));

			r = new StreamSource(new InputStreamReader(zip, "UTF-16"), true,
					true);
		} catch (Exception e) {
			showError("Wrong settings file URL!");
			return false;
		}

		if (r.isValid()) {
			return readSettings(r);
		}

		int errorCode = r.errorCode();
		if (errorCode == 3) {
			showError("Couldn't read the settings: wrong file!");
		} else {
			if (Debug.enabled) {
				Debug.log(r.getErrorMessage());
			}

			if (Debug.enabled) {
				TextEditorDialog dialog = new TextEditorDialog(null, r.getText());
				if (dialog.isConfirmed()) {
					r.setText(dialog.getText());
					if (r.isValid()) {
						return readSettings(r);
					}

					showError("There are still errors!");
					System.exit(1);
					return false;
				}
				showError("The settings file contains errors!\nError "
						+ errorCode);
			} else {
				showError("The settings file contains errors!\nError "
						+ errorCode);
			}

			return false;
		}

		return false;
	}

	public synchronized boolean loadServerList() {
		if (!ensureHomeDir()) {
			return false;
		}

		this.serverListChanged = false;
		if (!this.serverListFile.exists()) {
			return false;
		}
		StreamSource r;
		try {
			ZipInputStream zip = new ZipInputStream(new FileInputStream(
					this.serverListFile));
			ZipEntry entry = zip.getNextEntry();
			if ((entry == null)
					|| (!entry.getName().equals("serverlist.xml"))) {
				zip.close();
				showError("The server list file is corrupt!");
				return false;
			}
			r = new StreamSource(new InputStreamReader(zip, "UTF-16"),
					false, true);
		} catch (Exception e) {
			showError("Wrong server list URL!");
			return false;
		}
		if (r.isValid()) {
			ServerList s = ServerList.fromXml(r);
			if (s == null) {
				showError("The server list contains errors!");
				return false;
			}
			this.serverList = s;
			return true;
		}
		int errorCode = r.errorCode();
		if (errorCode == 3)
			showError("Couldn't read the server list: wrong file!");
		else {
			showError("The server list contains errors!\nError " + errorCode);
		}

		return false;
	}

	public synchronized boolean saveServerList() {
		if (this.serverList != null) {
			PrintWriter out;
			try {
				ZipOutputStream zip = new ZipOutputStream(
						new FileOutputStream(this.serverListFile));
				ZipEntry entry = new ZipEntry("serverlist.xml");
				entry.setComment("CBIRC server list");
				zip.putNextEntry(entry);
				out = new PrintWriter(new OutputStreamWriter(zip, "UTF-16"));
			} catch (Exception e) {
				showError("Couldn't save server list!");
				return false;
			}

			writeXmlHeader(out, this.serverList.getTagName());

			this.serverList.writeXml(out);

			writeXmlFooter(out);

			out.close();
		} else if ((this.serverListChanged) && (this.serverListFile.exists())) {
			this.serverListFile.delete();
		}

		return true;
	}

	public synchronized boolean saveSettings() {
		if (!ensureHomeDir()) {
			return false;
		}

		PrintWriter out;
		try {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(
					this.settingsFile));
			ZipEntry entry = new ZipEntry("settings.xml");
			entry.setComment("CBIRC settings");
			zip.putNextEntry(entry);
			out = new PrintWriter(new OutputStreamWriter(zip, "UTF-16"));
		} catch (Exception e) {
			showError("Couldn't save settings!");
			return false;
		}

		writeXmlHeader(out, this.SETTINGS_TAG);

		this.settingsCount += 1;
		out.println("<" + this.SETTINGS_TAG + " version=\""
				+ this.SETTINGS_VERSION
				+ "\" count=\"" + this.settingsCount + "\">");

		writeSettingsBody(out);

		out.println("</" + this.SETTINGS_TAG + ">");

		writeXmlFooter(out);

		out.close();

		saveServerList();

		saveTransfers();

		saveBookmarks();

		return true;
	}

	public static abstract interface Listener {
		public abstract void settingsChanged();
	}
}

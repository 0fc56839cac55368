/*
 * Builds and runs the Swing windows of an IRC client. One class serves both as the main window,
 * which holds one tab per connection, and as each channel, DCC chat and query window that the main
 * window opens. The window type, set once in initWindow, decides which widgets and menus exist and
 * how each listener callback behaves. Callbacks that reach the main window are routed to the
 * matching child window by connection and name, while child windows forward window-list,
 * loading-view and transfer-manager calls to the main window through parentWindow. Closing runs in
 * two steps: closeWindow(false) asks the user or the connection first, and a later callback calls
 * closeWindow(true), which saves bounds and disposes the window.
 */
package app.irc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import app.debug.Debug;
import app.browser.BookmarkMenuListener;
import app.browser.BookmarkTree;
import app.browser.Bookmark;
import app.browser.BrowserHandler;
import app.browser.BrowserView;
import app.ui.AppFrame;
import app.ui.Caption;
import app.ui.ResultListener;
import app.ui.SyncedCheckMenuItem;
import app.ui.Transfer;
import app.ui.TransferDialog;
import app.ui.TransferListener;
import app.value.MutableBoolean;
import app.value.MutableString;
import app.value.XmlEscaper;

/**
 * Each instance has one of the four window types below. Fields grouped under a type heading are
 * filled in only by windows of that type and keep their defaults in the others, so code that reads
 * them checks windowType first.
 */
public class ChatWindow extends AppFrame
    implements ClientListener, Job, NickCompleter, Notifier, LookAndFeelListener,
               SettingsStore.Listener, BrowserHandler, ResultListener, TransferListener, BookmarkMenuListener
{
    /**
     * The type values are distinct bits, so a set of types can be passed as one mask.
     * broadcastFlags(TYPE_CHANNEL | TYPE_QUERY) does this, and updateWindowFlags tests the mask
     * with &.
     */
    public static final int TYPE_MAIN = 1;
    public static final int TYPE_CHANNEL = 2;
    public static final int TYPE_DCC_CHAT = 4;
    public static final int TYPE_QUERY = 8;

    /**
     * Owning main window of a child window. The main window sets this to itself, so calls
     * forwarded through parentWindow work for every type.
     */
    private ChatWindow parentWindow;
    /**
     * Last window activated among the main window and its children, set through activate(). The
     * main window records itself here.
     */
    private ChatWindow focusedChild = null;

    /**
     * In the main window, updateSelectedTab reassigns this on every tab change, so menu actions
     * act on the visible tab's connection. The main window's closeWindow(true) sets it to null,
     * which execute() and disconnectAction() check for.
     */
    private IrcConnection connection;  // of this window or of the selected tab

    /**
     * The main window gets this in its constructor, and child windows take their connection's
     * settings in initWindow.
     */
    private SettingsStore settings;

    private int windowType;

    // window type TYPE_MAIN:
    private Vector tabs;  // of ConnectionTab
    /**
     * Kept in step with the tab pane's selection by updateSelectedTab. Its position in tabs
     * matches its index in tabbedPane.
     */
    private ConnectionTab currentTab;  // the visible item of tabs

    /**
     * These child lists are created on the first matching open event and set back to null by
     * detachAllTabs, so every reader checks for null first.
     */
    private Vector channelWindows = null;  // of ChatWindow (channel windows)
    private Vector dccChatWindows = null;  // of ChatWindow (DCC chat windows)
    private Vector transferDialogs = null;  // of DccTransferDialog
    private Vector queryWindows = null;  // of ChatWindow (query windows)

    /**
     * Caption of the DCC status row. onDccEnded changes its text once the chat has ended.
     */
    private JLabel dccChatStatusLabel;  // of the DCC chat window
    private JLabel statusLabel;
    private JLabel encryptionLabel;
    private ChatPane textPane;  // in the main window: of the selected tab
    private JScrollPane scrollPane;  // in the main window: of the selected tab
    private JTabbedPane tabbedPane;

    private JMenuItem connectMenuItem;
    private JMenu connectToMenu;
    /**
     * True while the Connect to menu is showing, so settingsChanged rebuilds the list only then
     * and otherwise leaves the menu empty.
     */
    private boolean connectMenuOpen = false;
    private JMenuItem disconnectMenuItem;
    private JMenu joinMenu;
    private boolean joinMenuOpen = false;
    private JMenuItem joinMenuItem;
    private JMenuItem userModeMenuItem;
    private JMenuItem serverInfoMenuItem;
    private JMenuItem settingsMenuItem;
    private JMenuItem invitationMenuItem;
    private JMenu tabMenu;
    private JMenuItem newTabMenuItem;
    private JMenuItem closeTabMenuItem;
    private JMenuItem tabSettingsMenuItem;

    private ImageIcon redFlagIcon;
    private ImageIcon greenFlagIcon;

    /**
     * Used by the main window only: every window listed in the Windows menus, with the main window
     * added first. Child windows read it through getWindowList.
     */
    private Vector windowList = null;  // of Window
    /**
     * Browser views that started loading and have not yet reported a state change. Only the main
     * window fills it, so refresh() can update their bookmarks.
     */
    private Vector loadingViews = null;
    private ConnectDialog connectDialog = null;
    private SettingsDialog settingsDialog = null;
    /**
     * Set only while the bookmark editor is open, so refresh() can update its tree in the
     * meantime.
     */
    private BookmarkTree bookmarkEditor = null;
    private TransferManager transferManager = null;
    private WindowListDialog windowListDialog = null;

    // window type TYPE_CHANNEL:
    private ChannelState channel = null;
    /**
     * Connection tab of this channel window. Its id keys the stored window bounds and its color
     * tints the input panel.
     */
    private ConnectionTab channelTab = null;
    private JLabel topicLabel;
    private UserListPanel userListPanel;

    private JMenuItem channelModeMenuItem;

    /**
     * Last user count shown, so the status label is only rewritten when the count changes.
     */
    private int userCount = 0;

    // window type TYPE_DCC_CHAT:
    private DccChat dccChat = null;
    /**
     * Set when the user has asked to close a DCC chat window. It tells the main window that the
     * window may be closed once the chat ends.
     */
    private boolean acceptedDcc = false;

    // window type TYPE_QUERY:
    private ModeChange query = null;
    private ConnectionTab queryTab = null;

    private int defaultWidth = 640;
    private int defaultHeight = 480;

    /**
     * Number of connection attempts reported by onConnecting that have not yet been answered by
     * onConnectResult. Exit waits for this to reach zero.
     */
    private int pendingConnections = 0;
    /**
     * Set once an exit has begun. From then on, onConnectResult closes the main window when the
     * last pending attempt answers, instead of closing tabs.
     */
    private boolean shuttingDown = false;
    /**
     * When set, closing the main window ends the program right after the settings are saved.
     */
    private boolean exitOnClose = false;

    private JMenu windowsMenu;
    private boolean windowsMenuOpen = false;

    private JMenu toolsMenu;
    private JMenu bookmarksMenu;
    private boolean bookmarksMenuOpen = false;
    /**
     * Number of fixed items (Edit... and the separator) at the top of the Bookmarks menu.
     * refreshBookmarks removes only the items after them.
     */
    private int bookmarkBaseCount;

    private JMenu helpMenu;

    /**
     * Input panel on screen. In the main window it follows the selected tab, and every window type
     * sets it before the window is shown.
     */
    FormatToolPanel formatToolPanel;  // current on screen

    // constructor for channel windows:
    public ChatWindow(ChatWindow parent, IrcConnection connection,
                      ChannelState channel, ConnectionTab channelTab)
    {
        // The title has to go to super first. initWindow runs last because it reads channel and
        // channelTab while it builds the header, the user list and the stored-bounds key.
        super("Channel " + channel.getChannelName());
        parentWindow = parent;
        this.connection = connection;
        this.channel = channel;
        this.channelTab = channelTab;
        initWindow(TYPE_CHANNEL);
    }

    // constructor for DCC chat windows:
    public ChatWindow(ChatWindow parent, IrcConnection connection,
                      DccChat dccChat)
    {
        super("DCC Chat " + dccChat.getTarget());
        parentWindow = parent;
        this.connection = connection;
        this.dccChat = dccChat;
        initWindow(TYPE_DCC_CHAT);
    }

    // constructor for private message windows:
    public ChatWindow(ChatWindow parent, IrcConnection connection,
                      ModeChange query, ConnectionTab queryTab)
    {
        super("Query " + query.getNick());
        parentWindow = parent;
        this.connection = connection;
        this.query = query;
        this.queryTab = queryTab;
        initWindow(TYPE_QUERY);
    }

    // main window constructor:
    public ChatWindow(String title, SettingsStore settings) {
        super(title);
        this.settings = settings;

        // connection tabs:
        tabs = settings.getConnections();
        // Whatever vector getConnections returns becomes tabs, and later tab changes edit that
        // vector in place. currentTab and connection must be set before initWindow, which builds
        // the visible widgets from currentTab.
        currentTab = (ConnectionTab)tabs.elementAt(
          settings.getSelectedConnection());
        connection = currentTab.getConnection();

        // The main window is its own parent, so code that forwards through parentWindow needs no
        // special case for it.
        parentWindow = this;

        initWindow(TYPE_MAIN);
    }

    public int getWindowType() {
        return windowType;
    }

    /**
     * Builds the widgets and menus for the given type, adds a child window to the main window's
     * list, restores stored bounds or falls back to the default size, and shows the window. Every
     * type-specific field must be set before this runs.
     */
    private void initWindow(int type) {
        windowType = type;

        // Child windows share the settings of their connection.
        if (type != TYPE_MAIN)
            this.settings = connection.getSettings();

        // Closing from the title bar takes the unconfirmed path, closeWindow(false). For channel
        // and query windows that only asks the connection to close, and the window goes away when
        // the matching callback arrives.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeWindow(false);
            }

            // formatToolPanel is set in every branch below before setVisible, so it is never null
            // once activation can fire.
            public void windowActivated(WindowEvent e) {
                // request focus for the current editor:
                formatToolPanel.getEditor().requestFocus();

                // activate this window in the parent:
                activate();
            }
        });

        setIconImage(XmlEscaper.loadImage("cbirc.gif", this));
        Container pane = getContentPane();

        if (type == TYPE_MAIN) {
            redFlagIcon = new ImageIcon(getClass().getResource("redflag.gif"));
            greenFlagIcon = new ImageIcon(
              getClass().getResource("greenflag.gif"));

            // Rows are placed by y, which is raised after each full row: the server row is row 0
            // and the encryption row is row 1. The value column gets all the extra width.
            JPanel headerPanel = new JPanel(new GridBagLayout());

            int y = 0;

            // server name label:
            Caption nameCaption = new Caption("Server: ");
            addToGrid(headerPanel, nameCaption, 0, y, 1, 1, 0, 0);
            statusLabel = new JLabel("not connected");
            addToGrid(headerPanel, statusLabel, 1, y++, 1, 1, 100, 0);

            // encryption label:
            addToGrid(headerPanel, new Caption("Encryption: "), 0, y, 1, 1, 0, 0);
            encryptionLabel = new JLabel("None");
            addToGrid(headerPanel, encryptionLabel, 1, y++, 1, 1, 100, 0);

            pane.add(BorderLayout.NORTH, headerPanel);

            // message panel:
            tabbedPane = new JTabbedPane();
            // Each stored tab gets its chat pane, scroll pane and input panel before it enters the
            // pane, and the main window registers as listener of every tab's connection.
            for (int i = 0; i < tabs.size(); ++i) {
                ConnectionTab tab = (ConnectionTab)tabs.elementAt(i);
                setupTabComponents(tab);
                addTab(tab);

                // attach client listener:
                tab.getConnection().addClientListener(this);
            }

            // The visible widgets start as those of the stored selected tab. updateSelectedTab
            // repeats this on every selection change.
            textPane = currentTab.getChatPane();
            scrollPane = currentTab.getScrollPane();
            formatToolPanel = currentTab.getFormatToolPanel();

            // The stored index is selected before the change listener is attached, so this first
            // selection does not fire updateSelectedTab. It is run explicitly once the menus
            // exist.
            tabbedPane.setSelectedIndex(settings.getSelectedConnection());
            tabbedPane.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent event) {
                    updateSelectedTab();
                }
            });
            // The popup trigger comes with the press on some platforms and with the release on
            // others, so all three mouse events go to showTabPopup, which acts only when
            // isPopupTrigger is true.
            tabbedPane.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent event) {
                    showTabPopup(event);
                }
                public void mousePressed(MouseEvent event) {
                    showTabPopup(event);
                }
                public void mouseReleased(MouseEvent event) {
                    showTabPopup(event);
                }
            });
            pane.add(BorderLayout.CENTER, tabbedPane);

            // window menu:
            JMenuBar menuBar = new JMenuBar();

            JMenu fileMenu = new JMenu("File");
            fileMenu.setMnemonic('f');

            tabMenu = new JMenu("Tab");
            tabMenu.setMnemonic('t');
            newTabMenuItem = new JMenuItem("New", 'n');
            newTabMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    newTab();
                }
            });
            tabMenu.add(newTabMenuItem);

            closeTabMenuItem = new JMenuItem("Close", 'c');
            // Starts disabled. updateSelectedTab enables it once there are at least two tabs.
            closeTabMenuItem.setEnabled(false);
            closeTabMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    closeTabAction();
                }
            });
            tabMenu.add(closeTabMenuItem);

            tabSettingsMenuItem = new JMenuItem("Settings...", 's');
            tabSettingsMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    showTabSettings();
                }
            });
            tabMenu.add(tabSettingsMenuItem);

            fileMenu.add(tabMenu);

            fileMenu.addSeparator();

            connectMenuItem = new JMenuItem("Connect...", 'c');
            connectMenuItem.addActionListener
              (new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                      onConnectAction();
                  }
              });
            fileMenu.add(connectMenuItem);
            connectToMenu = new JMenu("Connect to");
            connectToMenu.setMnemonic('c');
            // The Connect to submenu is rebuilt from the stored connect targets each time it opens
            // and emptied when it closes. The flag lets settingsChanged rebuild it while it is
            // open.
            connectToMenu.addMenuListener(new MenuListener() {
                public void menuSelected(MenuEvent event) {
                    connectMenuOpen = true;
                    refreshConnectToMenu(true);
                }

                public void menuDeselected(MenuEvent event) {
                    refreshConnectToMenu(false);
                    connectMenuOpen = false;
                }

                public void menuCanceled(MenuEvent event) {
                    refreshConnectToMenu(false);
                    connectMenuOpen = false;
                }
            });
            // Settings changes then call settingsChanged, which keeps the Connect to menu current.
            settings.addListener(this);
            fileMenu.add(connectToMenu);
            disconnectMenuItem =
              new JMenuItem("Disconnect", 'd');
            // Disconnect, Join..., User mode... and Server info... start disabled.
            // applyConnectionState enables them when the selected connection is active.
            disconnectMenuItem.setEnabled(false);
            disconnectMenuItem.addActionListener
              (new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                      disconnectAction();
                  }
              });
            fileMenu.add(disconnectMenuItem);

            fileMenu.addSeparator();

            joinMenu = new JMenu("Join");
            joinMenu.setMnemonic('j');
            joinMenu.addMenuListener(new MenuListener() {
                public void menuSelected(MenuEvent event) {
                    joinMenuOpen = true;
                    refreshJoinMenu(true);
                }

                public void menuDeselected(MenuEvent event) {
                    refreshJoinMenu(false);
                    joinMenuOpen = false;
                }

                public void menuCanceled(MenuEvent event) {
                    refreshJoinMenu(false);
                    joinMenuOpen = false;
                }
            });
            fileMenu.add(joinMenu);
            joinMenuItem = new JMenuItem("Join...", 'j');
            joinMenuItem.setEnabled(false);
            joinMenuItem.addActionListener
              (new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                      showJoinDialog();
                  }
              });
            // Join... is the fixed first item of the Join menu. refreshJoinMenu clears the menu
            // and adds it back before any favorite channels.
            joinMenu.add(joinMenuItem);
            userModeMenuItem =
              new JMenuItem("User mode...", 'u');
            userModeMenuItem.setEnabled(false);
            userModeMenuItem.addActionListener
              (new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                      showUserModeDialog();
                  }
              });
            fileMenu.add(userModeMenuItem);
            serverInfoMenuItem =
              new JMenuItem("Server info...", 'r');
            serverInfoMenuItem.setEnabled(false);
            serverInfoMenuItem.addActionListener
              (new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                      showServerInfoDialog();
                  }
              });
            fileMenu.add(serverInfoMenuItem);

            fileMenu.addSeparator();

            settingsMenuItem =
              new JMenuItem("Settings...", 's');
            settingsMenuItem.addActionListener
              (new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                      showSettingsDialog();
                  }
              });
            fileMenu.add(settingsMenuItem);

            fileMenu.addSeparator();

            JMenuItem exitMenuItem = new JMenuItem("Exit", 'e');
            exitMenuItem.addActionListener
              (new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                      exitAction();
                  }
              });
            fileMenu.add(exitMenuItem);

            menuBar.add(fileMenu);

            // Tools, Windows and Help are shared by every window type and follow the type's own
            // menu in this order. addToolsMenu creates invitationMenuItem, which
            // applyConnectionState sets later.
            addToolsMenu(menuBar);
            addWindowsMenu(menuBar);
            addHelpMenu(menuBar);

            // The menu bar is installed before updateSelectedTab runs, because that call enables
            // and disables the items through refreshConnectionState.
            setJMenuBar(menuBar);

            // initialize variables for the selected connection tab:
            updateSelectedTab();
        }
        else if (type == TYPE_CHANNEL) {
            JPanel headerPanel = new JPanel(new GridBagLayout());

            // topic label:
            Caption topicCaption = new Caption("Topic: ");
            // The topic row and the status row sit in grid rows 1 and 2, with weight given only to
            // the value column.
            addToGrid(headerPanel, topicCaption, 0, 1, 1, 1, 0, 0);
            topicLabel = new JLabel("none");
            addToGrid(headerPanel, topicLabel, 1, 1, 1, 1, 100, 0);

            // status label:
            Caption statusCaption = new Caption("Status: ");
            addToGrid(headerPanel, statusCaption, 0, 2, 1, 1, 0, 0);
            statusLabel = new JLabel();
            addToGrid(headerPanel, statusLabel, 1, 2, 1, 1, 100, 0);

            pane.add(BorderLayout.NORTH, headerPanel);

            // message panel:
            userListPanel = new UserListPanel(channel.getMembers(), channel, this);
            // The user list panel is given the channel's member list and the channel itself.
            pane.add(BorderLayout.CENTER, userListPanel);

            // channel menu:
            JMenuBar menuBar = new JMenuBar();
            JMenu channelMenu = new JMenu("Channel");
            channelMenu.setMnemonic('c');

            // Leave goes through closeWindow(false), which parts the channel. The window itself
            // closes only when onChannelClosed or onConnectResult calls closeWindow(true).
            JMenuItem leaveMenuItem = new JMenuItem("Leave", 'l');
            leaveMenuItem.addActionListener
              (new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                      leaveChannel();
                  }
              });
            channelMenu.add(leaveMenuItem);
            channelModeMenuItem =
              new JMenuItem("Channel mode...", 'c');
            channelModeMenuItem.addActionListener
              (new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                      showChannelModeDialog();
                  }
              });
            channelMenu.add(channelModeMenuItem);

            channelMenu.addSeparator();

            JMenuItem exitMenuItem = new JMenuItem("Exit", 'e');
            exitMenuItem.addActionListener
              (new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                      exitAction();
                  }
              });
            channelMenu.add(exitMenuItem);
            menuBar.add(channelMenu);

            addToolsMenu(menuBar);
            addWindowsMenu(menuBar);
            addHelpMenu(menuBar);

            setJMenuBar(menuBar);
        }
        else if (type == TYPE_DCC_CHAT) {
            JPanel headerPanel = new JPanel(new GridBagLayout());

            int y = 0;

            // DCC status label:
            dccChatStatusLabel = new Caption("Connected to: ");
            // The caption of the DCC row is kept in dccChatStatusLabel so onDccEnded can change
            // its text later.
            addToGrid(headerPanel, dccChatStatusLabel, 0, y, 1, 1, 0, 0);
            // Shows the target and its host and port. For a target T on host H and port P, the
            // text reads "T (H:P)".
            statusLabel = new JLabel(dccChat.getTarget() + " (" +
              dccChat.getAddress().getHostName() + ":" +
              dccChat.getPort() + ")");
            addToGrid(headerPanel, statusLabel, 1, y++, 1, 1, 100, 0);

            // encryption label:
            addToGrid(headerPanel, new Caption("Encryption: "), 0, y, 1, 1, 0, 0);
            // The cipher name is shown only for a secure chat.
            encryptionLabel =
              new JLabel(dccChat.isSecure() ? dccChat.getCipherName() : "None");
            addToGrid(headerPanel, encryptionLabel, 1, y++, 1, 1, 100, 0);

            pane.add(BorderLayout.NORTH, headerPanel);

            // message panel:
            textPane = new ChatPane(dccChat.getDocument(), this);
            // The pane shows the DCC chat's own document and scrolls only vertically, the same as
            // the tab panes of the main window.
            scrollPane = new JScrollPane(textPane,
              ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
              ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            pane.add(BorderLayout.CENTER, scrollPane);

            // DCC Chat menu:
            JMenuBar menuBar = new JMenuBar();
            JMenu dccChatMenu = new JMenu("DCC Chat");
            dccChatMenu.setMnemonic('d');
            // Close takes the unconfirmed path, closeWindow(false), which ends the chat and leaves
            // the window to be closed when the chat reports that it has ended.
            JMenuItem closeMenuItem = new JMenuItem("Close", 'c');
            closeMenuItem.addActionListener
              (new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                      closeDccChat();
                  }
              });
            dccChatMenu.add(closeMenuItem);

            dccChatMenu.addSeparator();

            JMenuItem exitMenuItem = new JMenuItem("Exit", 'e');
            exitMenuItem.addActionListener
              (new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                      exitAction();
                  }
              });
            dccChatMenu.add(exitMenuItem);
            menuBar.add(dccChatMenu);

            addToolsMenu(menuBar);
            addWindowsMenu(menuBar);
            addHelpMenu(menuBar);

            setJMenuBar(menuBar);
        }
        else if (type == TYPE_QUERY) {
            // message panel:
            textPane = new ChatPane(query.getDocument(), this);
            // Query windows have no header, only the message pane, their menu and the input panel
            // added below.
            scrollPane = new JScrollPane(textPane,
              ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
              ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            pane.add(BorderLayout.CENTER, scrollPane);

            // Query menu:
            JMenuBar menuBar = new JMenuBar();
            JMenu queryMenu = new JMenu("Query");
            queryMenu.setMnemonic('q');
            JMenuItem closeMenuItem = new JMenuItem("Close", 'c');
            closeMenuItem.addActionListener
              (new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                      closeQuery();
                  }
              });
            queryMenu.add(closeMenuItem);

            queryMenu.addSeparator();

            JMenuItem exitMenuItem = new JMenuItem("Exit", 'e');
            exitMenuItem.addActionListener
              (new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                      exitAction();
                  }
              });
            queryMenu.add(exitMenuItem);
            menuBar.add(queryMenu);

            addToolsMenu(menuBar);
            addWindowsMenu(menuBar);
            addHelpMenu(menuBar);

            setJMenuBar(menuBar);
        }

        // Every child window gets its own input panel. Channel and query windows tint it with
        // their tab's color, and DCC chat windows pass null.
        if (type != TYPE_MAIN) {
            Color tabBg = null;
            if (type == TYPE_CHANNEL)
                tabBg = channelTab.getTabColor();
            else if (type == TYPE_QUERY)
                tabBg = queryTab.getTabColor();
            formatToolPanel = new FormatToolPanel(this, this, 3, tabBg);
            // The user list is given this window's editor as its input target.
            if (type == TYPE_CHANNEL)
                userListPanel.setInputTarget(formatToolPanel
                  .getEditor());
            pane.add(BorderLayout.SOUTH, formatToolPanel);
        }

        // A child window joins the main window's window list, which also refreshes every open
        // Windows menu.
        if (type != TYPE_MAIN)
            parentWindow.addWindow(this);

        // Only the main window and channel windows have stored bounds. Channel bounds are keyed by
        // the channel name together with the tab id, so the same channel on two connections keeps
        // separate positions.
        int windowId = -1;
        int otherId = -1;
        boolean useId = false;
        String caption = null;

        if (type == TYPE_MAIN) {
            windowId = SettingsStore.WINDOW_MAIN;
            caption = "main";
        }
        else if (type == TYPE_CHANNEL) {
            windowId = SettingsStore.WINDOW_CHANNEL;
            caption = channel.getChannelName();
            otherId = channelTab.getId();
            useId = true;
        }

        // fall back to the default size if no stored bounds apply:
        if (windowId == -1 || !settings.openWindow(this, caption,
          windowId, otherId, useId))
        {
            // Used when openWindow returns false, or when the type has no id, as DCC chat and
            // query windows keep windowId -1. The window then gets 640 by 480, and only the main
            // window is centered.
            setSize(defaultWidth, defaultHeight);
            if (type == TYPE_MAIN)
                centerOnScreen();
        }

        setVisible(true);
    }

    /**
     * An index of -1 means no tab is selected. Selecting index 0 fires the change listener again,
     * which reruns this method with a valid index.
     */
    private void updateSelectedTab() {
        int selectedIndex = tabbedPane.getSelectedIndex();
        if (selectedIndex == -1) {
            tabbedPane.setSelectedIndex(0);
            return;
        }

        // Stores the index that the main constructor reads back through getSelectedConnection.
        settings.setSelectedConnection(selectedIndex);

        // tabs and the tab pane share indexes, which addTabWithOption, closeTab and swapTabs keep
        // aligned.
        currentTab = (ConnectionTab)tabs.elementAt(selectedIndex);
        connection = currentTab.getConnection();

        textPane = currentTab.getChatPane();
        scrollPane = currentTab.getScrollPane();
        formatToolPanel = currentTab.getFormatToolPanel();

        // the "close" tab menu item is only enabled when at least two tabs
        // are shown at a time:
        closeTabMenuItem.setEnabled(tabs.size() > 1);

        // connection status widgets:
        refreshConnectionState();
    }

    /**
     * Closes the first tab whose connection is this exact object. Nothing happens if no tab
     * matches, and closeTab still refuses to close the last tab.
     */
    private void closeTabForConnection(IrcConnection connection) {
        for (int i = 0; i < tabs.size(); ++i)
            if (((ConnectionTab)tabs.elementAt(i)).getConnection() == connection) {
                closeTab(i);
                break;
            }
    }

    private void closeCurrentTab() {
        closeTab(tabs.indexOf(currentTab));
    }

    /**
     * Removes the tab from tabs and from the pane at the same index, disconnects it, closes its
     * channel and query windows, and then follows the pane's new selection.
     */
    private void closeTab(int index) {
        // don't close last tab:
        if (tabs.size() == 1)
            return;

        ConnectionTab tab = (ConnectionTab)tabs.elementAt(index);

        // Removing by element matches removing by index because a tab appears only once in tabs.
        // The pane is then trimmed at the same index to keep the two aligned.
        tabs.removeElement(tab);
        tabbedPane.removeTabAt(index);

        IrcConnection tabConnection = tab.getConnection();
        tabConnection.disconnect();

        // detach windows of closed connection:
        detachTabsOf(tabConnection);

        // Makes currentTab, connection and the visible widgets follow whichever tab the pane
        // selects after the removal.
        updateSelectedTab();
    }

    /**
     * Exact, case-sensitive name match. Returns the first match or null.
     */
    private ConnectionTab findTabByName(String name) {
        for (int i = 0; i < tabs.size(); ++i) {
            ConnectionTab tab = (ConnectionTab)tabs.elementAt(i);
            if (tab.getName().equals(name))
                return tab;
        }
        return null;
    }

    /**
     * Returns the first tab with this id, or null. openNewConnectionTab uses it to keep ids
     * unique.
     */
    private ConnectionTab findTabByConnectionId(int id) {
        for (int i = 0; i < tabs.size(); ++i) {
            ConnectionTab tab = (ConnectionTab)tabs.elementAt(i);
            if (tab.getId() == id)
                return tab;
        }
        return null;
    }

    /**
     * Compares connections by identity rather than with equals.
     */
    private ConnectionTab findTabForConnection(IrcConnection connection) {
        for (int i = 0; i < tabs.size(); ++i) {
            ConnectionTab tab = (ConnectionTab)tabs.elementAt(i);
            if (tab.getConnection() == connection)
                return tab;
        }
        return null;
    }

    /**
     * Returns -1 when the connection no longer has a tab, as after closeTab. applyConnectionState
     * relies on this.
     */
    private int indexOfConnection(IrcConnection connection) {
        for (int i = 0; i < tabs.size(); ++i)
            if (((ConnectionTab)tabs.elementAt(i)).getConnection() == connection)
                return i;
        return -1;
    }

    /**
     * Matches only connected tabs, either by network name ignoring case or by a network that the
     * server list puts the tab's server in.
     */
    public ConnectionTab findTabByTarget(String target) {
        for (int i = 0; i < tabs.size(); ++i) {
            ConnectionTab tab = (ConnectionTab)tabs.elementAt(i);
            IrcConnection conn = tab.getConnection();
            if (conn.isConnected()) {
                String network = conn.getNetwork();
                // For a target "Net" and a connection that reports the network "NET", this
                // case-insensitive check returns the tab before the server list is consulted.
                if (network != null && network.equalsIgnoreCase(target))
                    return tab;

                ServerEntry2 serverEntry = conn.getServer();
                if (serverEntry != null && serverEntry.isInNetwork(target))
                    return tab;  // a network the server belongs to
            }
        }
        return null;
    }

    public ConnectionTab getChannelTab() {
        return channelTab;
    }

    public ConnectionTab getQueryTab() {
        return queryTab;
    }

    /**
     * An exact host match returns at once. Otherwise the first tab on the same network, as named by
     * the server or by the server list, is remembered, if acceptSameNetwork is set. Disconnected
     * tabs are never returned.
     */
    private ConnectionTab findTabForServerEntry(ServerEntry2 server,
      boolean acceptSameNetwork)
    {
        // Keeps the first same-network tab while the loop goes on looking for an exact host match,
        // which wins even if it comes later. With tab 0 on another server of the network and tab 1
        // on the exact host, tab 1 is returned.
        ConnectionTab nameMatch = null;
        for (int i = 0; i < tabs.size(); ++i) {
            ConnectionTab tab = (ConnectionTab)tabs.elementAt(i);
            IrcConnection conn = tab.getConnection();
            if (conn.isConnected()) {
                ServerEntry2 serverEntry = conn.getServer();
                if (serverEntry != null) {
                    if (serverEntry.hostEquals(server.getHost())) {
                        // exact server match
                        return tab;
                    }
                    else if (acceptSameNetwork && nameMatch == null) {
                        String network = conn.getNetwork();
                        // A tab counts as on the same network in two cases: the linked entry lists
                        // the network that the connection reports, or the two server entries are
                        // grouped together.
                        if (network != null && server.isInNetwork(network))
                            nameMatch = tab;  // connect to same network
                        else if (serverEntry.isOnSameNetwork(server))
                            nameMatch = tab;  // server in the same network
                    }
                }
            }
        }

        // tab for same server is not open, return name match or null:
        return nameMatch;
    }

    /**
     * Picks the first free name: "Connection", then "Connection 2", "Connection 3" and so on. It
     * also draws ids from ConnectionTab.randomId until one is found that no open tab uses.
     */
    private ConnectionTab openNewConnectionTab() {
        String name = "Connection";
        if (findTabByName(name) != null) {
            // Takes the lowest free number from 2 upward. With "Connection" and "Connection 2" in
            // use the loop settles on "Connection 3". With "Connection" and "Connection 3" in use
            // it takes "Connection 2".
            int i = 2;
            while (true) {
                name = "Connection " + i;
                if (findTabByName(name) == null)
                    break;
                ++i;
            }
        }

        // allocate a unique connection id for this tab:
        int id;
        // Draws until an id misses every open tab. Ids of tabs that have been closed may be drawn
        // again.
        while (true) {
            id = ConnectionTab.randomId();
            if (findTabByConnectionId(id) == null)
                break;
        }

        // isNew true appends the tab to tabs, builds its widgets and registers the main window as
        // its listener before the tab enters the pane.
        return addTabWithOption(new ConnectionTab(new IrcConnection(settings),
          name, null, id), true);
    }

    /**
     * Builds the widgets each main-window tab needs: a chat pane on the connection's document, in
     * a scroll pane that scrolls only vertically, with the input panel below it.
     */
    private void setupTabComponents(ConnectionTab tab) {
        IrcConnection tabConnection = tab.getConnection();

        // get unique tab index for this tab:
        int tabIndex = 0;
        // Picks the lowest tab index that no tab in tabs holds. With indexes 0 and 2 taken, the
        // result is 1. The tab being set up is already in tabs in both callers, so its own current
        // index also counts as taken.
        while (true) {
            boolean used = false;
            for (int j = 0; j < tabs.size(); ++j)
                if (((ConnectionTab)tabs.elementAt(j)).getTabIndex() ==
                  tabIndex)
                {
                    used = true;
                    break;
                }
            if (!used)
                break;
            ++tabIndex;
        }
        tab.setTabIndex(tabIndex);

        tab.setChatPane(new ChatPane(tabConnection.getDocument(), this));

        // message panel:
        JScrollPane scrollPane = new JScrollPane(tab.getChatPane(),
          ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
          ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        JPanel outterPanel = new JPanel(new BorderLayout());

        // Here the tab, not the window, is the first argument of the input panel, whereas child
        // windows pass themselves.
        FormatToolPanel formatToolPanel = new FormatToolPanel(tab, this, 3,
          tab.getTabColor());
        outterPanel.add(BorderLayout.CENTER, scrollPane);
        outterPanel.add(BorderLayout.SOUTH, formatToolPanel);

        tab.setPanel(outterPanel);
        tab.setScrollPane(scrollPane);
        tab.setFormatToolPanel(formatToolPanel);
    }

    private ConnectionTab addTab(ConnectionTab tab) {
        return addTabWithOption(tab, false);
    }

    private ConnectionTab addTabWithOption(ConnectionTab tab,
                                           boolean isNew) {
        // isNew false is for tabs already in tabs whose widgets are built. In both cases the tab
        // is appended at the end of the pane, so it matches its position in tabs only when tabs
        // are added in order.
        if (isNew) {
            tabs.addElement(tab);
            setupTabComponents(tab);
            tab.getConnection().addClientListener(this);
        }

        // add to GUI:
        tabbedPane.addTab(tab.getName(), tab.isOnline() ?
          greenFlagIcon : redFlagIcon, tab.getPanel(), tab.getToolTip());
        // The tab just added is the last one, so getTabCount() - 1 addresses it. The icon reflects
        // isOnline at this moment, and later changes go through applyConnectionState.
        tabbedPane.setBackgroundAt(tabbedPane.getTabCount() - 1, tab.getTabColor());

        return tab;
    }

    /**
     * Swaps the tab at from with its left or right neighbor in both the pane and tabs, then
     * selects the moved tab at its new place. The caller must make sure the neighbor exists;
     * showTabPopup offers Move left only above index 0 and Move right only below the last index.
     */
    private void swapTabs(int from, boolean left) {
        int index1 = from;
        int index2 = left ? from - 1 : from + 1;

        ConnectionTab frmTab = (ConnectionTab)tabs.elementAt(index1);
        ConnectionTab toTab = (ConnectionTab)tabs.elementAt(index2);

        // Both slots first get a placeholder, so neither panel is still held at the other index
        // when it is set into its new slot.
        tabbedPane.setComponentAt(index1, new JLabel());
        tabbedPane.setComponentAt(index2, new JLabel());

        tabbedPane.setComponentAt(index1, toTab.getPanel());
        tabbedPane.setTitleAt(index1, toTab.getName());
        tabbedPane.setToolTipTextAt(index1, toTab.getToolTip());
        tabbedPane.setBackgroundAt(index1, toTab.getTabColor());
        tabbedPane.setIconAt(index1, toTab.isOnline() ?
          greenFlagIcon : redFlagIcon);

        tabbedPane.setComponentAt(index2, frmTab.getPanel());
        tabbedPane.setTitleAt(index2, frmTab.getName());
        tabbedPane.setToolTipTextAt(index2, frmTab.getToolTip());
        tabbedPane.setBackgroundAt(index2, frmTab.getTabColor());
        tabbedPane.setIconAt(index2, frmTab.isOnline() ?
          greenFlagIcon : redFlagIcon);

        // tabs is swapped after the pane, so the two agree on the order before updateSelectedTab
        // reads tabs by the selected index.
        Object swap = tabs.elementAt(index1);
        tabs.setElementAt(tabs.elementAt(index2), index1);
        tabs.setElementAt(swap, index2);

        // The moved tab stays selected. Moving tab 2 left swaps it with tab 1 and selects index 1.
        tabbedPane.setSelectedIndex(index2);
        updateSelectedTab();
    }

    /**
     * Updates the pane after a tab's settings change. The broadcast refreshes the Windows menus
     * only when a channel or query window is open, because their items show the tab name.
     */
    private void refreshTabTitle(ConnectionTab tab) {
        int tabIndex = tabs.indexOf(tab);
        tabbedPane.setTitleAt(tabIndex, tab.getName());
        tabbedPane.setToolTipTextAt(tabIndex, tab.getToolTip());
        // channel and query windows show the tab name:
        broadcastFlags(TYPE_CHANNEL | TYPE_QUERY);
    }

    /**
     * The new tab is appended last, so tabs.size() - 1 selects it.
     */
    private void newTab() {
        openNewConnectionTab();
        tabbedPane.setSelectedIndex(tabs.size() - 1);
        updateSelectedTab();
    }

    private void closeTabAction() {
        closeCurrentTab();
    }

    private void closeTabAt(int index) {
        closeTab(index);
    }

    private void showTabSettings() {
        showTabSettingsAt(tabs.indexOf(currentTab));
    }

    /**
     * isConfirmed is read right after the dialog is constructed. Only a confirmed dialog refreshes
     * the tab's title and tooltip.
     */
    private void showTabSettingsAt(int index) {
        ConnectionTab tab = (ConnectionTab)tabs.elementAt(index);
        ConnectionSettingsDialog settingsDialog =
          new ConnectionSettingsDialog(this, tab);
        if (settingsDialog.isConfirmed())
            refreshTabTitle(tab);
    }

    private void moveTabLeft(int index) {
        swapTabs(index, true);
    }

    private void moveTabRight(int index) {
        swapTabs(index, false);
    }

    /**
     * A null connection counts as inactive.
     */
    private void refreshConnectionState() {
        updateConnectionState(connection,
          connection != null && connection.isConnected());
    }

    /**
     * An active connection passes its current server and port. An inactive one passes null and -1,
     * which applyConnectionState reads only when active is true.
     */
    private void updateConnectionState(IrcConnection connection, boolean active) {
        if (active)
            applyConnectionState(connection, active,
              connection.getServer(), connection.getPort());
        else
            applyConnectionState(connection, active, null, -1);
    }

    // updates the tab icon and, for the selected tab, the status widgets:
    private void applyConnectionState(IrcConnection connection,
      boolean active, ServerEntry2 serverEntry, int port)
    {
        // A connection that is not the selected one only changes its tab icon. The labels and menu
        // items describe the selected tab alone.
        if (this.connection != connection) {
            // not the currently selected connection; a closed tab's has no index:
            int index = indexOfConnection(connection);
            if (index != -1)
                tabbedPane.setIconAt(index, active ? greenFlagIcon : redFlagIcon);
            return;
        }

        int index = indexOfConnection(connection);

        if (active) {
            tabbedPane.setIconAt(index, greenFlagIcon);
            // For nick N on host H and port 6667 the label reads "N is connected to H:6667".
            // onConnecting reaches this branch while the attempt is still under way.
            statusLabel.setText(connection.getNickName() + " is connected to " + serverEntry.getHost() + ":"
              + port);
            encryptionLabel.setText(connection.isEncrypted() ?
              connection.getEncryption() : "None");
        }
        else {
            tabbedPane.setIconAt(index, redFlagIcon);
            statusLabel.setText("disconnected");
            encryptionLabel.setText("None");
        }

        // These items follow the selected connection's state. invitationMenuItem was created by
        // addToolsMenu in the main window, so it is not null here.
        disconnectMenuItem.setEnabled(active);
        joinMenuItem.setEnabled(active);
        userModeMenuItem.setEnabled(active);
        serverInfoMenuItem.setEnabled(active);

        invitationMenuItem.setEnabled(active);
    }

    /**
     * Records this window as the focused child of its parent. The main window records itself.
     */
    final void activate() {
        if (windowType == TYPE_MAIN)
            focusedChild = this;
        else
            parentWindow.setFocusedChild(this);
    }

    protected void setFocusedChild(ChatWindow window) {
        focusedChild = window;
    }

    /**
     * Builds a fresh popup on each trigger. tabForCoordinate gives -1 when the click is outside
     * every tab, and then only New is offered.
     */
    private void showTabPopup(MouseEvent event) {
        if (event.isPopupTrigger()) {
            // check which tab was secondary-clicked:
            int tabNr = tabbedPane.getUI().tabForCoordinate(
              tabbedPane, event.getX(), event.getY());

            // build tab popup:
            JPopupMenu popup = new JPopupMenu("Tab");

            JMenuItem newItem = new JMenuItem("New", 'n');
            newItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    newTab();
                }
            });
            popup.add(newItem);

            if (tabNr != -1) {
                // Close is offered only with at least two tabs, which matches closeTab's refusal
                // to close the last one.
                if (tabs.size() > 1) {
                    JMenuItem closeItem = new JMenuItem("Close", 'c');
                    closeItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent event) {
                            // The actions use the tab index captured when the popup was built.
                            closeTabAt(tabNr);
                        }
                    });
                    popup.add(closeItem);
                }

                JMenuItem settingsItem = new JMenuItem("Settings...", 's');
                settingsItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        showTabSettingsAt(tabNr);
                    }
                });
                popup.add(settingsItem);

                // Records whether the separator before the move items has been added, so Move left
                // and Move right share one separator.
                boolean separator = false;

                if (tabNr > 0) {
                    popup.addSeparator();
                    separator = true;
                    JMenuItem moveLeftItem = new JMenuItem("Move left", 'l');
                    moveLeftItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent event) {
                            moveTabLeft(tabNr);
                        }
                    });
                    popup.add(moveLeftItem);
                }

                if (tabNr < tabs.size() - 1) {
                    if (!separator) {
                        popup.addSeparator();
                    }
                    JMenuItem moveRightItem = new JMenuItem("Move right", 'r');
                    moveRightItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent event) {
                            moveTabRight(tabNr);
                        }
                    });
                    popup.add(moveRightItem);
                }
            }

            // show tab popup:
            popup.show(event.getComponent(), event.getX(), event.getY());
        }
    }

    private JMenu getHelpMenu() {
        return helpMenu;
    }

    private JMenu getWindowsMenu() {
        return windowsMenu;
    }

    /**
     * The Windows menu is filled from the main window's window list each time it opens and emptied
     * when it closes. The flag lets refreshWindowsMenuItems rebuild it while it is open.
     */
    private void addWindowsMenu(JMenuBar menuBar) {
        windowsMenu = new JMenu("Windows");
        windowsMenu.setMnemonic('w');
        windowsMenu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent event) {
                windowsMenuOpen = true;
                rebuildWindowsMenu(true);
            }

            public void menuDeselected(MenuEvent event) {
                rebuildWindowsMenu(false);
                windowsMenuOpen = false;
            }

            public void menuCanceled(MenuEvent event) {
                rebuildWindowsMenu(false);
                windowsMenuOpen = false;
            }
        });
        menuBar.add(windowsMenu);

        // The main window starts its list with itself, so it is listed as 1).
        if (windowType == TYPE_MAIN) {
            windowList = new Vector();
            windowList.addElement(this);  // add main window
        }
    }

    private void addToolsMenu(JMenuBar menuBar) {
        toolsMenu = new JMenu("Tools");
        toolsMenu.setMnemonic('t');

        // send sub menu:
        JMenu sendMenu = new JMenu("Send");
        sendMenu.setMnemonic('s');
        JMenuItem mailMenuItem = new JMenuItem("Mail...", 'm');
        mailMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                sendMailAction();
            }
        });
        sendMenu.add(mailMenuItem);
        // Invitation exists only in the main window and in channel windows. invitationMenuItem
        // stays null in the others.
        if (windowType == TYPE_MAIN || windowType == TYPE_CHANNEL) {
            invitationMenuItem = new JMenuItem("Invitation...", 'i');
            invitationMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    sendInvitation();
                }
            });
            sendMenu.add(invitationMenuItem);
        }
        toolsMenu.add(sendMenu);

        // bookmarks:
        bookmarksMenu = new JMenu("Bookmarks");
        bookmarksMenu.setMnemonic('b');
        bookmarksMenu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent event) {
                bookmarksMenuOpen = true;
                refreshBookmarks(true);
            }

            public void menuDeselected(MenuEvent event) {
                refreshBookmarks(false);
                bookmarksMenuOpen = false;
            }

            public void menuCanceled(MenuEvent event) {
                refreshBookmarks(false);
                bookmarksMenuOpen = false;
            }
        });
        JMenuItem editMenuItem = new JMenuItem("Edit...");
        editMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                editBookmarks();
            }
        });
        bookmarksMenu.add(editMenuItem);
        bookmarksMenu.addSeparator();
        // Counted after Edit... and the separator are added, which makes it 2.
        bookmarkBaseCount = bookmarksMenu.getItemCount();

        toolsMenu.add(bookmarksMenu);

        JMenuItem notifyMenuItem =
          new JMenuItem("Transfer manager...", 't');
        notifyMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                showTransferManager();
            }
        });
        toolsMenu.add(notifyMenuItem);

        menuBar.add(toolsMenu);
    }

    /**
     * The editor works on a copy. Only a confirmed edit replaces the contents of the settings'
     * bookmark vector, in place, so every holder of that vector sees the result.
     */
    private void editBookmarks() {
        Vector items = settings.getBookmarks();
        Vector treeItems = BrowserView.copyBookmarks(items);

        bookmarkEditor = new BookmarkTree(this, treeItems);
        // bookmarkEditor is cleared before refresh runs, so refresh updates the loading views and
        // skips the closed editor's tree.
        if (bookmarkEditor.isConfirmed()) {
            items.removeAllElements();
            items.addAll(treeItems);

            bookmarkEditor = null;

            refresh();
        }
        else
            bookmarkEditor = null;
    }

    private void refreshBookmarks(boolean open) {
        // Removes items at index bookmarkBaseCount until only the fixed items remain. With 5 items
        // and a base of 2, three removals at index 2 leave Edit... and the separator.
        synchronized (bookmarksMenu) {
            // clear all existing items:
            for (int i = bookmarksMenu.getItemCount(); i > bookmarkBaseCount; --i)
                bookmarksMenu.remove(bookmarkBaseCount);

            // A closing menu keeps only the fixed items, and the bookmarks are listed again on the
            // next opening.
            if (!open)
                return;

            // add the stored bookmarks:
            Vector items = settings.getBookmarks();
            BrowserView.fillMenu(bookmarksMenu, items, this);
        }
    }

    public void openBookmark(Bookmark bookmark) {
        openUrl(bookmark.getUrl());
    }

    private void addHelpMenu(JMenuBar menuBar) {
        helpMenu = new JMenu("Help");
        helpMenu.setMnemonic('h');
        JMenuItem homepageMenuItem = new JMenuItem("Homepage...", 'h');
        homepageMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                openHomepage();
            }
        });
        helpMenu.add(homepageMenuItem);
        JMenuItem forumMenuItem = new JMenuItem("Forum...", 'i');
        forumMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                openForum();
            }
        });
        helpMenu.add(forumMenuItem);
        JMenuItem commandsMenuItem = new JMenuItem("IRC commands...", 'i');
        commandsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                openCommandsPage();
            }
        });
        helpMenu.add(commandsMenuItem);
        helpMenu.addSeparator();
        JMenuItem aboutMenuItem = new JMenuItem("About...", 'a');
        aboutMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                showAboutDialog();
            }
        });
        helpMenu.add(aboutMenuItem);
        menuBar.add(helpMenu);
    }

    /**
     * Builds a numbered item such as "3) T", with the window's title taken from a Frame or a
     * Dialog. Channel and query windows add their tab's name in parentheses.
     */
    private JMenuItem createWindowMenuItem(Window window, int index) {
        String title = null;
        if (window instanceof Frame)
            title = ((Frame)window).getTitle();
        else if (window instanceof Dialog)
            title = ((Dialog)window).getTitle();
        title = "" + (index + 1) + ") " + title;

        if (window instanceof ChatWindow) {
            ChatWindow chatWindow = (ChatWindow)window;
            int windowKind = chatWindow.getWindowType();
            ConnectionTab tab = null;
            if (windowKind == TYPE_CHANNEL)
                tab = chatWindow.getChannelTab();
            else if (windowKind == TYPE_QUERY)
                tab = chatWindow.getQueryTab();
            if (tab != null) {
                tab.getTabColor();
                title += " (" + tab.getName() + ")";
            }
        }

        JMenuItem item;
        // Only the item for the window whose menu is being built is checked.
        if (window == this)
            item = new SyncedCheckMenuItem(title, true);
        else
            item = new JMenuItem(title);

        // Items 1 to 9 get their digit as mnemonic: index 0 gets '1' and index 8 gets '9'.
        if (index < 9)
            item.setMnemonic('0' + (index + 1));
        item.addActionListener(new WindowFocusListener(window));
        return item;
    }

    /**
     * Only the main window keeps the list, and calls on other windows are ignored. A window
     * already in the list is logged and skipped, so no window appears twice.
     */
    protected void addWindow(Window window) {
        if (windowType != TYPE_MAIN)
            return;

        if (windowList == null)
            windowList = new Vector();

        if (windowList.contains(window)) {
            // this should not happen
            if (Debug.enabled)
                Debug.log("addWindow failed: " + window);
            return;
        }
        windowList.addElement(window);
        refreshWindows();
    }

    protected Vector getWindowList() {
        return windowList;
    }

    /**
     * Refreshes every Windows menu unconditionally by passing flags 0 with no limit.
     */
    protected void refreshWindows() {
        updateWindowFlags(0, false);
    }

    /**
     * Refreshes every Windows menu, but only if at least one listed window has one of the given
     * type bits.
     */
    protected void broadcastFlags(int flags) {
        updateWindowFlags(flags, true);
    }

    /**
     * Child windows forward to the main window, which owns the list.
     */
    protected void updateWindowFlags(int flags, boolean limit) {
        if (windowType != TYPE_MAIN) {
            // forward to the main window:
            parentWindow.updateWindowFlags(flags, limit);
            return;
        }
        else {
            // With limit set, the loop only checks whether any window matches. Flags TYPE_CHANNEL
            // | TYPE_QUERY, which is 10, match a query window because 8 & 10 is not 0.
            if (limit) {
                // check if flags apply
                boolean found = false;
                for (int i = 0; i < windowList.size(); ++i) {
                    Window w = (Window)windowList.elementAt(i);
                    if (w instanceof ChatWindow &&
                      (((ChatWindow)w).getWindowType() & flags) != 0)
                    {
                        found = true;
                    }
                }
                if (!found)
                    return;
            }

            // Every listed chat window other than the main window refreshes its menu, then the
            // main window does. Dialogs in the list are skipped.
            for (int i = 0; i < windowList.size(); ++i) {
                Window w = (Window)windowList.elementAt(i);
                if (w != this && w instanceof ChatWindow)
                    ((ChatWindow)w).refreshWindowsMenuItems();
            }
            refreshWindowsMenuItems();
        }
    }

    /**
     * Only an open menu is rebuilt, because a closed one is emptied and filled again on opening.
     * An open window list dialog is refreshed as well.
     */
    protected void refreshWindowsMenuItems() {
        if (windowsMenuOpen) {
            rebuildWindowsMenu(windowsMenuOpen);
        }
        if (windowListDialog != null) {
            windowListDialog.refresh();
        }
    }

    protected void rebuildWindowsMenu(boolean open) {
        synchronized(windowsMenu) {
            windowsMenu.removeAll();
            if (!open)
                return;

            Vector wl = (windowType == TYPE_MAIN) ?
              windowList : parentWindow.getWindowList();
            if (wl == null)
                return;

            // Shows at most 20 windows. With 25 listed, items 1) to 20) are followed by a
            // separator and More..., which opens the full list.
            int count = Math.min(wl.size(), 20);
            for (int i = 0; i < count; ++i) {
                Window w = (Window)wl.elementAt(i);
                windowsMenu.add(createWindowMenuItem(w, i));
            }

            if (wl.size() > count) {
                windowsMenu.addSeparator();
                JMenuItem item = new JMenuItem("More...", 'm');
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        showWindowListDialog();
                    }
                });
                windowsMenu.add(item);
            }
        }
    }

    /**
     * The field is set for the span of the dialog call, so refreshWindowsMenuItems can refresh the
     * dialog while it is in use. The selected window then gets focus on confirm.
     */
    private void showWindowListDialog() {
        windowListDialog = new WindowListDialog(this,
          (windowType == TYPE_MAIN) ? windowList : parentWindow.getWindowList());
        if (windowListDialog.isConfirmed()) {
            Component focusedWindow = windowListDialog.getSelectedWindow();
            if (focusedWindow != null)
                focusedWindow.requestFocus();
        }
        windowListDialog = null;
    }

    /**
     * Only the main window keeps the list. A window that is not listed is logged and ignored.
     */
    protected void removeWindow(Window window) {
        if (windowType != TYPE_MAIN)
            return;

        if (!windowList.contains(window)) {
            // this should not happen
            if (Debug.enabled)
                Debug.log("removeWindow failed: " + window);
            return;
        }
        windowList.removeElement(window);
        refreshWindows();
    }

    /**
     * Browser views are owned by the main window, whichever window opens them.
     */
    private void openUrl(String url) {
        new BrowserView(url, (windowType == TYPE_MAIN) ? this : parentWindow);
    }

    private void openBlankMailComposer() {
        openMailComposer(null);
    }

    /**
     * A null body gives a blank message. The sender address comes from the settings, and the
     * composer is owned by the main window.
     */
    private void openMailComposer(String body) {
        new MailComposerFrame(settings.getEmailAddr(), body, settings,
          (windowType == TYPE_MAIN) ? this : parentWindow);
    }

    /**
     * Only the main window tracks loading views, so refresh() finds all of them in one place.
     */
    private void addLoadingView(BrowserView browserView) {
        if (windowType != TYPE_MAIN) {
            // forward to the main window:
            parentWindow.addLoadingView(browserView);
            return;
        }

        if (loadingViews == null)
            loadingViews = new Vector();
        loadingViews.addElement(browserView);
    }

    private void removeLoadingView(BrowserView browserView) {
        if (windowType != TYPE_MAIN) {
            // forward to the main window:
            parentWindow.removeLoadingView(browserView);
            return;
        }

        if (loadingViews != null)
            loadingViews.removeElement(browserView);
    }

    public TransferListener getDisplay() {
        return (windowType == TYPE_MAIN) ? this : parentWindow;
    }

    public Vector getItems() {
        return settings.getBookmarks();
    }

    /**
     * Runs after the bookmarks change. It updates the open editor's tree and the bookmarks of
     * every loading browser view, of which child windows track none.
     */
    public void refresh() {
        if (bookmarkEditor != null)
            bookmarkEditor.refreshTree();

        if (loadingViews == null)
            return;

        for (int i = 0; i < loadingViews.size(); ++i) {
            BrowserView view = (BrowserView)loadingViews.elementAt(i);
            view.updateBookmarks();
        }
    }

    /**
     * Declines every unknown content type.
     */
    public boolean handleUnknownContent(final BrowserView browserView,
      final URL url, final URLConnection urlConnection)
    {
        return false;
    }

    /**
     * Each view is tracked from the start of loading until onStateChanged removes it.
     */
    public void onBeforeLoad(BrowserView browserView) {
        addLoadingView(browserView);
    }

    public void onStateChanged(BrowserView browserView) {
        removeLoadingView(browserView);
    }

    /**
     * Parses a link of the form [//]server[:port][/channel][?password], finds or opens a tab for
     * it, connects if needed and joins the channel. Returns false when the user declines, no
     * server can be found, or connecting fails.
     */
    final boolean handleIrcLink(final String link) {
        final int len = link.length();

        // skip leading slashes:
        int offset;
        // Leading slashes are skipped, so "//srv:6697/chan?key" is read from offset 2.
        for (offset = 0; offset < len && link.charAt(offset) == '/'; ++offset) { }

        // read server name:
        String serverName;
        int slashIndex = link.indexOf('/', offset);
        int channelOffset;
        // Without a slash, everything after the leading slashes is the server and there is no
        // channel part. "srv" gives a channelOffset of -1, and "srv/chan" gives serverName "srv"
        // with a channelOffset of 4.
        if (slashIndex == -1) {
            serverName = link.substring(offset);
            channelOffset = -1;
        }
        else {
            serverName = link.substring(offset, slashIndex);
            channelOffset = slashIndex + 1;
        }

        // check if server name contains an explicit port:
        int port;
        int spIndex = serverName.indexOf(':');
        // A port that does not parse becomes -1, which later selects connecting without a port,
        // but the ":..." part is cut off in every case. "srv:abc" gives the server "srv" and port
        // -1.
        if (spIndex != -1) {
            try {
                port = new Integer(serverName.substring(spIndex + 1));
            }
            catch(Exception ex) {
                port = -1;
            }
            serverName = serverName.substring(0, spIndex);
        }
        else
            port = -1;

        // get channel:
        String channel = null;
        String password = null;
        // channelOffset < len rules out a link that ends in a slash. "srv/chan?key" gives the
        // channel "chan" and the password "key". "srv/?key" gives no channel but keeps the
        // password. "srv/chan?" gives no password.
        if (channelOffset != -1 && channelOffset < len) {
            int q = link.indexOf('?', channelOffset);
            if (q == -1) {
                channel = link.substring(channelOffset);
            }
            else {
                if (q > channelOffset)
                    channel = link.substring(channelOffset, q);
                if (q + 1 < len)
                    password = link.substring(q + 1);
            }
        }

        // serverName is either a network name or a hostname

        ServerEntry2 serverEntry = null;
        ConnectionTab tab = null;  // tab associated with server or network name
        NetworkConfig networkServer = null;  // alternative to entry
        ServerAddress extraServer = null;  // alternative to the other two

        // check if server name resolves to a host:
        InetAddress inetAddress;
        // A name that resolves as a host is treated as a server, and any lookup failure makes it a
        // network name. The lookup may go to the name service.
        try {
            inetAddress = InetAddress.getByName(serverName);
        }
        catch (Exception ex) {
            inetAddress = null;
        }

        if (inetAddress != null) {
            // server name is a host, get server entry:
            serverEntry = settings.getServerList().findServer(serverName, true);
            // A host gets an existing tab only when the server list knows it. Otherwise tab stays
            // null and a new tab connects to the host directly.
            if (serverEntry != null) {
                tab = findTabForServerEntry(serverEntry, true);
            }
        }
        else {
            // server name is not a host, find matching
            // tab of connected server or network:
            tab = findTabByTarget(serverName);
            // No connected tab matches the name, so the configured networks come next.
            if (tab == null) {
                // look up the name as a known network:
                serverEntry = null;
                networkServer = settings.getServerList().findNetwork(serverName);
                if (networkServer == null) {
                    // With no tab, no known network and the current tab already connected, the
                    // link is accepted as handled and the channel is not joined.
                    if (connection.isConnected()) {
                        // the current tab is connected, nothing to do:
                        return true;
                    }
                    else {
                        // fall back to the server of the current tab:
                        extraServer = currentTab.getServer();
                        // Only a current tab that has a server to fall back on lets the link go
                        // on.
                        if (extraServer == null) {
                            showErrorDialog("Can't connect to " + serverName
                              + "!", "IRC Web Link");
                            return false;
                        }
                    }
                }
            }
        }

        // ask for confirmation if enabled:
        if (settings.isConfirmLinks()) {
            // A link for an open tab with no channel leaves the message null and asks nothing. In
            // every other case the user must answer Yes to go on. The fallback server's message
            // does not mention the channel.
            String message = null;
            if (tab != null) {
                if (channel != null)
                    message = "Join " + channel + "?";
            }
            else if (inetAddress != null) {
                message = "Connect to " + serverName;
                if (port != -1)
                    message += (":" + port);
                if (channel != null)
                    message += (" and join " + channel + "?");
                else
                    message += "?";
            }
            else if (networkServer != null) {
                message = "Connect to the network " + networkServer.getName();
                if (channel != null)
                    message += (" and join " + channel + "?");
                else
                    message += "?";
            }
            else {  // extraServer != null
                message = "Connect to "
                  + extraServer.getServer().getHost();
            }
            if (message != null &&
              confirmWithTitle(message, "IRC Web Link") != JOptionPane.YES_OPTION)
            {
                return false;
            }
        }

        // A link that matches an open tab only joins there. Every other link that gets past the
        // checks above opens a new tab. The branch chosen below follows the same priority as
        // above: host first, then network, then the last server.
        ConnectionTab newTab = (tab != null) ? tab : openNewConnectionTab();

        IrcConnection newIrcConnection = newTab.getConnection();
        boolean result;
        // An existing tab is used as it is, without connecting.
        if (tab != null)
            result = true;
        else if (inetAddress != null) {
            // Port -1 connects by name alone, and any other port is passed along.
            if (port == -1)
                result = newIrcConnection.connect(serverName);
            else
                result = newIrcConnection.connectToPort(serverName, port);
        }
        else if (networkServer != null)
            result = newIrcConnection.connectToNetwork(networkServer);
        else  // extraServer != null
            result = newIrcConnection.connectTo(extraServer);

        if (!result)
            return false;

        // join channel, if requested:
        if (channel != null) {
            // A name that the connection does not accept as a channel name gets "#" in front, so
            // "chan" becomes "#chan". The password, possibly null, goes with the join.
            if (!newIrcConnection.isChannelName(channel))
                channel = "#" + channel;
            newIrcConnection.join(channel, password);
        }

        return true;
    }

    /**
     * Handles the "about" and "irc" schemes and returns true for them. Every other scheme returns
     * false and is left to the caller.
     */
    public boolean resolveLocation(final BrowserView browserView, String scheme,
      final String schemePath, final MutableString content, MutableString contentType,
      final MutableBoolean hasContent, MutableString pageTitle)
    {
        // The "about" page shows the built-in text when no path is given; otherwise the path
        // itself is used as the page markup.
        if (scheme.equals("about")) {
            pageTitle.setValueRaw("About CBIRC");
            if (schemePath.trim().length() == 0) {
                content.setValue(
                  "<h1>Web Browser</h1>"
                  + "<html> CB<font color=red>I</font><font color=green>R</font><font color=blue>C</font> 1.00\n\n"
                  + "<html><a href=\"http://www.ircclient.example/\">http://www.ircclient.example/</a>\n\n"
                  + "<html>&copy; 2002-2003 by Alex Sample");
            }
            else
                content.setValue(schemePath);
            contentType.setValue("text/html");
            hasContent.set(true);
            return true;
        }
        else if (scheme.equals("irc")) {
            // An IRC link produces no page content. handleIrcLink runs on a new thread, so this
            // call returns at once while hosts are resolved, dialogs are shown and connections are
            // made.
            hasContent.set(false);

            // handle IRC link:
            new Thread() {
                public void run() {
                    handleIrcLink(schemePath);
                }
            }.start();
            return true;
        }
        else
            return false;
    }

    /**
     * Both transfer answers come from the global settings, whatever the dialog.
     */
    public boolean shouldDeleteIncomplete(TransferDialog dialog) {
        return settings.isRemoveFiles();
    }

    public boolean shouldCloseWhenDone(TransferDialog dialog) {
        return settings.isCloseWindow();
    }

    /**
     * Only one transfer manager exists, owned by the main window, and a second request focuses it.
     * onVisibilityChanged clears the field when the manager hides.
     */
    private void openTransferManager() {
        if (windowType != TYPE_MAIN) {
            // forward to the main window:
            parentWindow.openTransferManager();
            return;
        }

        if (transferManager == null)
            transferManager = new TransferManager(settings, this);
        else
            transferManager.requestFocus();
    }

    /**
     * The transfer is stored first, so a manager opened just below, which is built from the
     * settings, already includes it. An open manager gets the transfer directly.
     */
    public void onTransferChanged(TransferDialog dialog, Transfer transfer) {
        settings.addTransfer(transfer);

        if (transferManager == null) {
            if (settings.isOpenManager())
                openTransferManager();
        }
        else
            transferManager.addTransfer(transfer);
    }

    public void onProgress(TransferDialog dialog, double percent, long totalReceived) {
        if (transferManager != null) {
            transferManager.updateTransfer(dialog.getTransfer(),
              percent, totalReceived);
        }
    }

    /**
     * The dialog's transfer is released after the manager has read its state.
     */
    public void onStatus(TransferDialog dialog, int status) {
        if (transferManager != null)
            transferManager.updateState(dialog.getTransfer());
        dialog.releaseTransfer();
    }

    public void execute(StyledTextPane inputField) {
        // connection is null after the main window has closed, and then nothing is sent.
        if (connection == null)
            return;

        String text = inputField.getText();
        inputField.setText("");

        // the channel, DCC chat or query this window sends to:
        Object target = null;
        // The target depends on the window type. In the main window it stays null and is passed to
        // sendText as it is. The editor is cleared before sending.
        if (windowType == TYPE_CHANNEL)
            target = channel;
        else if (windowType == TYPE_DCC_CHAT)
            target = dccChat;
        else if (windowType == TYPE_QUERY)
            target = query;
        // an ended DCC chat sends nothing, as DccChat.sendMessage outside the connected state
        if (windowType == TYPE_DCC_CHAT && dccChat == null)
            return;
        connection.sendText(target, text);
    }

    public boolean hasSelectedText() {
        return textPane != null && textPane.hasSelection();
    }

    public String getSelectedText() {
        if (textPane != null && textPane.hasSelection())
            return textPane.getSelectedText();
        else
            return null;
    }

    /**
     * Only channel windows complete nicks, and every other type returns null.
     */
    public String completeNick(String doc, int start, String hint) {
        if (windowType == TYPE_CHANNEL) {
            // Without a hint, the nick selected in the user list is returned.
            if (hint == null) {
                return userListPanel.getSelectedUser();
            }

            Vector names = channel.getNickNames();
            char initial = hint.charAt(0);
            Vector equalsInitial = null;
            int hintIndex = -1;

            CaseMapping comparator = channel.getNameComparator();
            for (int i = 0; i < names.size(); ++i) {
                String name = (String)names.elementAt(i);
                char current = name.charAt(0);
                // Nicks whose first letter matches the hint's first letter under the channel's
                // case mapping are collected by insertion. Each name goes before the first entry
                // it compares less than or equal to, so the list stays sorted.
                if (comparator.compareChars(initial, current) == 0) {
                    if (equalsInitial != null) {
                        boolean added = false;
                        for (int j = 0; j < equalsInitial.size(); ++j) {
                            String entry = (String)equalsInitial.elementAt(j);
                            if (comparator.compare(name, entry) <= 0) {
                                equalsInitial.insertElementAt(name, j);
                                added = true;
                                break;
                            }
                        }
                        if (!added)
                            equalsInitial.addElement(name);
                    }
                    else {
                        equalsInitial = new Vector();
                        equalsInitial.addElement(name);
                    }

                    if (comparator.compare(hint, name) == 0)
                        hintIndex = equalsInitial.size() - 1;
                }
            }

            if (equalsInitial != null) {
                // A name equal to the hint under the case mapping but different in case is
                // returned, which fixes the case. An exact match returns the next name and wraps
                // around. With names arriving as alan, alice, amy, the hint "alice" gives "amy"
                // and the hint "amy" gives "alan".
                if (hintIndex != -1) {
                    // the hint has been found, return the first subsequent
                    // entry that does not equal the hint
                    String hintName = (String)equalsInitial.elementAt(hintIndex);
                    if (!hint.equals(hintName))
                        return hintName;
                    else if (equalsInitial.size() == 1)
                        return null;
                    else
                        return
                          (String)equalsInitial.elementAt(
                          (hintIndex + 1)
                          % equalsInitial.size());
                }
                else {
                    // the hint has not been found, return the entry that
                    // associates best with the hint:
                    int bestIndex = -1;
                    // Otherwise the highest matchScore wins, and a tie keeps the earlier name. If
                    // every score is 0, the first sorted name is returned.
                    int bestScore = 0;
                    for (int i = 0; i < equalsInitial.size(); ++i) {
                        int score = comparator.matchScore(hint,
                          (String)equalsInitial.elementAt(i));
                        if (score > bestScore) {
                            bestScore = score;
                            bestIndex = i;
                        }
                    }
                    if (bestIndex != -1)
                        return (String)equalsInitial.elementAt(bestIndex);

                    // hint doesn't compare at all
                    return (String)equalsInitial.elementAt(0);
                }
            }
            else
                return null;
        }
        else
            return null;
    }

    public void openLink(String url) {
        openUrl(url);
    }

    /**
     * Maps a window to the item at the same index in windowsMenu, whose items rebuildWindowsMenu
     * builds in window-list order. Returns null for a window that is not listed.
     */
    protected JMenuItem getWindowMenuItem(Window window) {
        int index = windowList.indexOf(window);
        if (index == -1)
            return null;
        return windowsMenu.getItem(index);
    }

    /**
     * Lets the caller decide whether closing the main window ends the program.
     */
    public void setExitOnClose() {
        exitOnClose = true;
    }

    public void clearExitOnClose() {
        exitOnClose = false;
    }

    // detach all tabs, used when closing the main window
    // detach only specified tab, used when closing tab
    private void detachAllTabs() {
        detachTabsOf(null);
    }
    /**
     * A null argument closes every channel, DCC chat and query window, every transfer dialog and
     * the transfer manager. A connection closes only the channel and query windows of that
     * connection.
     */
    private void detachTabsOf(IrcConnection apply) {
        if (channelWindows != null) {
            // Closed windows are collected and removed after the loop, so removing them does not
            // shift the indexes the loop is still walking.
            Vector detached = (apply == null) ? null : new Vector();
            for (int i = 0; i < channelWindows.size(); ++i) {
                // close channel window:
                ChatWindow window =
                    (ChatWindow)channelWindows.elementAt(i);
                if (apply == null ||
                    window.getConnection() == apply)
                {
                    window.closeWindow(true);  // close and remove
                    if (detached != null)
                        detached.addElement(window);
                }
            }

            // remove closed items from list:
            if (apply == null) {
                channelWindows = null;
            }
            else {
                channelWindows.removeAll(detached);
            }
        }

        // DCC chat windows are closed only when all tabs are detached, so closing one tab leaves
        // that connection's DCC chats open.
        if (dccChatWindows != null && apply == null) {
            for (int i = 0; i < dccChatWindows.size(); ++i) {
                // close DCC chat window:
                ((ChatWindow)dccChatWindows.elementAt(i))
                  .closeWindow(true);  // close and remove
            }

            dccChatWindows = null;
        }

        if (queryWindows != null) {
            Vector detached = (apply == null) ? null : new Vector();

            for (int i = 0; i < queryWindows.size(); ++i) {
                // close Query window:
                ChatWindow window = (ChatWindow)queryWindows.elementAt(i);
                if (apply == null ||
                    window.getConnection() == apply)
                {
                    window.closeWindow(true);  // close and remove
                    if (detached != null)
                        detached.addElement(window);
                }
            }

            // remove closed items from list:
            if (apply == null) {
                queryWindows = null;
            }
            else {
                queryWindows.removeAll(detached);
            }
        }

        if (apply == null) {
            if (transferDialogs != null) {
                for (int i = 0; i < transferDialogs.size(); ++i) {
                    // close DCC transfer dialog:
                    ((DccTransferDialog)transferDialogs
                        .elementAt(i)).close();
                }

                transferDialogs = null;
            }

            if (transferManager != null) {
                transferManager.closeWindow();
                transferManager = null;
            }
        }
    }

    /**
     * force false is a request from the user: it may ask a question, or ask the connection to
     * close first and wait for its callback. force true closes at once without asking.
     */
    public void closeWindow(boolean force) {
        if (windowType == TYPE_MAIN) {
            if (!force) {  // close/exit
                // Asks only when DCC transfers are running. Any answer other than Yes cancels the
                // exit.
                if (transferDialogs != null)
                    if (transferDialogs.size() > 0) {
                        int result = confirmWithTitle(
                          "" + transferDialogs.size()
                          + " DCC transfers are still running.\n"
                          + "Do you really want to exit?", "Exit " + getTitle());

                        if (result != JOptionPane.YES_OPTION)
                            return;
                    }

                shuttingDown = true;

                // The pending count is copied before the disconnects. With attempts still pending
                // the window stays open, and because shuttingDown is set, onConnectResult closes
                // it once the count reaches zero.
                int pending = pendingConnections;

                for (int i = 0; i < tabs.size(); ++i) {
                    ConnectionTab tab = (ConnectionTab)tabs.elementAt(i);
                    IrcConnection tabConnection = tab.getConnection();
                    // Each tab keeps its connection's session state before the connection is
                    // disconnected.
                    tab.setChannels(tabConnection.getSessionState());
                    if (tabConnection.isConnected())
                        tabConnection.disconnect();
                }

                if (pending == 0)
                    closeWindow(true);
                return;
            }

            // detach all DCC transfer dialogs etc. from connection:
            detachAllTabs();

            // The main window's bounds are stored under "main" and written out with the rest of
            // the settings. This happens before System.exit, so it is done on both paths.
            settings.replaceWindow(this, "main", SettingsStore.WINDOW_MAIN);
            settings.saveSettings();
            connection = null;

            if (exitOnClose)
                System.exit(0);

            // close and remove from display:
            setVisible(false);
            dispose();
        }
        else if (windowType == TYPE_CHANNEL) {
            // A forced close stores the bounds and disposes the window. An unforced close parts
            // the channel, and onChannelClosed or onConnectResult later calls this with force
            // true.
            if (force) {
                // closing was confirmed, close this window:
                settings.replaceWindowId(this, channel.getChannelName(),
                  SettingsStore.WINDOW_CHANNEL, channelTab.getId());
                // Bounds go under the channel name and tab id, the same key that openWindow reads
                // in initWindow.
                parentWindow.removeWindow(this);

                // close and remove from display:
                setVisible(false);
                dispose();
            }
            else
                // leave the channel, rather than just closing this window:
                connection.partChannel(channel);
        }
        else if (windowType == TYPE_DCC_CHAT) {
            // A DCC chat window leaves the window list on both paths. force true closes the chat
            // and disposes the window. Otherwise acceptedDcc is set so that onDccEnded closes the
            // window when the chat ends, or, if the chat has already ended, removeDccChat closes
            // it now.
            parentWindow.removeWindow(this);
            if (force) {
                // closing was confirmed, close this window:
                if (dccChat != null) {
                    dccChat.close();
                    dccChat = null;
                }

                // close and remove from display:
                setVisible(false);
                dispose();
            }
            else {
                // acceptedDcc tells onDccEnded that this window may be discarded once the DCC chat
                // ends.
                acceptedDcc = true;

                // remove the window if the DCC chat is already gone,
                // else disconnect from the DCC chat:
                if (dccChat == null)
                    parentWindow.removeDccChat(this);
                else
                    dccChat.close();
            }
        }
        else if (windowType == TYPE_QUERY) {
            // An unforced close asks the connection to close the query, and onQueryClosed later
            // closes the window with force true.
            if (force) {
                // closing was confirmed, close this window:
                parentWindow.removeWindow(this);

                // close and remove from display:
                setVisible(false);
                dispose();
            }
            else {
                // closing not yet confirmed, close the query first:
                connection.closeQuery(query);
            }
        }
    }

    /**
     * Removes the window from the DCC list before forcing it closed, because closeWindow(true)
     * leaves that list alone.
     */
    public void removeDccChat(ChatWindow window) {
        // close and remove dialog:
        dccChatWindows.removeElement(window);
        window.closeWindow(true);
    }

    public boolean isAcceptedDcc() {
        return acceptedDcc;
    }

    /**
     * One connect dialog is reused. Later calls point it at the current connection and refresh it.
     */
    public void showConnectDialog() {
        if (connectDialog == null) {
            connectDialog = new ConnectDialog(this, connection);
        }
        else {
            connectDialog.manager = connection;
            connectDialog.refresh();
        }
    }

    private void onConnectAction() {
        showConnectDialog();
    }

    private void disconnectAction() {
        if (connection != null)
            connection.disconnect();
    }

    /**
     * The dialog's result is read right after construction, and a confirmed channel is joined on
     * the selected connection.
     */
    private void showJoinDialog() {
        JoinDialog joinDialog = new JoinDialog(this, connection,
          settings.getFavChannels());
        if (joinDialog.isConfirmed())
            connection.joinChannel(joinDialog.getChannel());
    }

    private void showUserModeDialog() {
        new UserModeDialog(this, connection);
    }

    private void showServerInfoDialog() {
        new ServerInfoDialog(this, connection);
    }

    /**
     * One settings dialog is reused. Later calls show it again.
     */
    private void showSettingsDialog() {
        if (settingsDialog == null) {
            settingsDialog = new SettingsDialog(this, connection,
              this);
        }
        else
            settingsDialog.display();
    }

    private void leaveChannel() {
        closeWindow(false);
    }

    private void showChannelModeDialog() {
        new ChannelModeDialog(this, connection, channel);
    }

    private void closeDccChat() {
        closeWindow(false);
    }

    private void closeQuery() {
        closeWindow(false);
    }

    private void exitAction() {
        closeWindow(false);
    }

    private void showTransferManager() {
        openTransferManager();
    }

    private void sendMailAction() {
        openBlankMailComposer();
    }

    /**
     * Builds a mail text naming the sender, the channel in a channel window, and the server and
     * network. For nick N with no mail name on host H and port 6667 it starts "N invites you to
     * join the IRC server H:6667." and ends with "/server H 6667".
     */
    private void sendInvitation() {
        String newLine = System.getProperty("line.separator");
        StringBuffer text = new StringBuffer();
        if (settings.getEmailName() != null)
            text.append(settings.getEmailName() + " (nick name: " +
              connection.getNickName() + ")");
        else
            text.append(connection.getNickName());
        text.append(" invites you to join ");
        if (windowType == TYPE_CHANNEL)
            text.append("the channel " + channel.getChannelName() + " on ");
        String server = connection.getServer().getHost();
        int port = connection.getPort();
        text.append("the IRC server " + server + ":" + port);
        String network = connection.getNetwork();
        if (network != null)
            text.append(" (" + network + " network)");
        text.append("." + newLine + newLine
          + "Try these commands to connect to this network:"
          + newLine + newLine);

        NetworkConfig networkConfig =
          settings.getServerList().findNetwork(network);
        // With a network config for this name, the text gets one /server line per configured
        // server. Without one, it gets only the current server's line.
        if (networkConfig != null) {
            Vector addresses = networkConfig.getServers();
            boolean firstRow = true;
            // Lines are joined with the platform line separator, with none before the first line.
            for (int i = 0; i < addresses.size(); ++i) {
                ServerEntry2 entry = (ServerEntry2)addresses.elementAt(i);
                if (!firstRow)
                    text.append(newLine);
                else
                    firstRow = false;
                text.append("/server " + entry.getHost() + " " +
                  entry.getPort());
            }
        }
        else {
            text.append("/server " + server + " " + port);
        }
        text.append(newLine);
        openMailComposer(text.toString());
    }

    private void openHomepage() {
        openUrl("http://www.ircclient.example/");
    }

    private void openForum() {
        openUrl("http://forum.ircclient.example/");
    }

    private void openCommandsPage() {
        openUrl("http://www.ircclient.example/commands.html");
    }

    private void showAboutDialog() {
        if (1 != 0) {
            JOptionPane.showMessageDialog(this,
                "<html> CB<font color=red>I</font><font color=green>R</font><font color=blue>C</font> 1.00\n\n"
                + "<html><a href=\"http://www.ircclient.example/\">http://www.ircclient.example/</a>\n\n"
                + "<html>&copy; 2002-2003 by Alex Sample",
              "About CBIRC", JOptionPane.PLAIN_MESSAGE);
        }
        else {
            JOptionPane.showMessageDialog(this,
                "CBIRC 1.00\n\n"
                + "http://www.ircclient.example/\n\n"
                + "(c) 2002-2003 by Alex Sample",
              "About CBIRC", JOptionPane.PLAIN_MESSAGE);
        }
    }

    public boolean isMainWindow() {
        return windowType == TYPE_MAIN;
    }

    public boolean isChannelWindow() {
        return windowType == TYPE_CHANNEL;
    }

    public boolean isDccChatWindow() {
        return windowType == TYPE_DCC_CHAT;
    }

    public boolean isQueryWindow() {
        return windowType == TYPE_QUERY;
    }

    public IrcConnection getConnection() {
        return connection;
    }

    public ChannelState getChannel() {
        return channel;
    }

    public DccChat getDccChat() {
        return dccChat;
    }

    public ModeChange getQuery() {
        return query;
    }

    // find the ChatWindow that shows a particular channel
    private ChatWindow findChannelWindow(ChannelState channel,
                                         IrcConnection conn)
    {
        if (channelWindows == null)
            return null;

        String channelTarget = channel.getChannelName();
        CaseMapping comparator = channel.getNameComparator();

        // search through all relevant ChatWindow items to find a match
        for (int i = 0; i < channelWindows.size(); ++i) {
            ChatWindow window = (ChatWindow)channelWindows.elementAt(i);
            // Matches by connection identity and by channel name under the channel's case mapping,
            // so the same channel on two connections maps to different windows.
            if (window.getConnection() == conn &&
              comparator.compare(window.getChannel().getChannelName(),
              channelTarget) == 0)
            {
                return window;
            }
        }

        return null;
    }

    /**
     * Matches the DCC chat by identity.
     */
    private ChatWindow findDccChatWindow(DccChat dccChatMessage) {
        if (dccChatWindows == null)
            return null;

        for (int i = 0; i < dccChatWindows.size(); ++i) {
            ChatWindow window =
                (ChatWindow)dccChatWindows.elementAt(i);
            if (window.getDccChat() == dccChatMessage)
                return window;
        }

        return null;
    }

    /**
     * Matches the transfer by identity. Returns null when no dialog list exists yet.
     */
    private DccTransferDialog findTransferDialog(DccTransfer dccTransfer) {
        if (transferDialogs == null)
            return null;

        for (int i = 0; i < transferDialogs.size(); ++i) {
            DccTransferDialog dialog =
                (DccTransferDialog)transferDialogs.elementAt(i);
            if (dialog.getDccTransfer() == dccTransfer)
                return dialog;
        }

        return null;
    }

    // find a ChatWindow that handles a private message with a particular user
    private ChatWindow findQueryWindow(ModeChange queryMessage,
                                       IrcConnection conn)
    {
        if (queryWindows == null)
            return null;

        String target = queryMessage.getNick();
        CaseMapping comparator = queryMessage.getNameComparator();

        // search through all relevant ChatWindow items to find a match
        for (int i = 0; i < queryWindows.size(); ++i) {
            ChatWindow window = (ChatWindow)queryWindows.elementAt(i);
            // Matches by connection identity and by nick under the query's case mapping.
            if (window.getConnection() == conn &&
              comparator.compare(window.getQuery().getNick(), target) == 0)
            {
                return window;
            }
        }

        return null;
    }

    /**
     * Counts a pending attempt and shows the tab as active with the target server while the
     * connection is being made.
     */
    public void onConnecting(IrcConnection caller, ServerEntry2 serverEntry,
      int port)
    {
        if (windowType != TYPE_MAIN)
            return;

        ++pendingConnections;
        applyConnectionState(caller, true, serverEntry, port);
    }

    /**
     * In the main window every result ends a pending attempt, sets the tab's state as inactive,
     * and passes the result to each channel window of that connection before dropping those
     * windows from the list.
     */
    public void onConnectResult(final IrcConnection caller,
                                ServerEntry2 serverEntry,
                                int port, final int result)
    {
        if (windowType == TYPE_MAIN) {
            --pendingConnections;
            updateConnectionState(caller, false);

            if (channelWindows != null) {
                Vector detached = new Vector();
                for (int i = 0; i < channelWindows.size(); ++i) {
                    ChatWindow window =
                      (ChatWindow)channelWindows.elementAt(i);
                    if (window.getConnection() == caller) {
                        // In a channel window this callback closes the window with force true.
                        window.onConnectResult(caller, serverEntry,
                          port, result);
                        detached.addElement(window);
                    }
                }
                channelWindows.removeAll(detached);
            }

            // During an exit, the last answered attempt closes the main window.
            if (shuttingDown) {
                if (pendingConnections == 0)
                    closeWindow(true);
            }
            else {
                // For result 3 the main window closes when it has a single tab. Otherwise only the
                // tab of this connection closes.
                if (result == 3) {
                    if (tabs.size() == 1)
                        closeWindow(true);
                    else
                        closeTabForConnection(caller);
                }
            }
        }
        else if (windowType == TYPE_CHANNEL) {
            closeWindow(true);
        }
    }

    /**
     * Leaves every command to other handlers.
     */
    public boolean onCommand(IrcConnection caller, MessageRenderer renderer) {
        return false;
    }

    /**
     * Opens a channel window only when ownMode is true. The new window adds itself to this
     * window's window list in initWindow.
     */
    public void onChannelOpen(IrcConnection caller, ChannelState channel,
      final boolean ownMode)
    {
        if (ownMode) {
            ChatWindow window = new ChatWindow(this,
              caller, channel, findTabForConnection(caller));
            if (channelWindows == null)
                channelWindows = new Vector();
            channelWindows.addElement(window);
        }
    }

    /**
     * The window is removed from the channel list before it is forced closed.
     */
    public void onChannelClosed(IrcConnection caller, ChannelState channel,
      boolean enabled)
    {
        ChatWindow window = findChannelWindow(channel, caller);
        if (window != null) {
            channelWindows.removeElement(window);
            window.closeWindow(true);
        }
    }

    /**
     * The main window passes the change on to the channel's window, which shows the topic or
     * "none" when the topic is null or empty.
     */
    public void onTopicChanged(IrcConnection caller, ChannelState channel) {
        if (windowType == TYPE_MAIN) {
            ChatWindow window = findChannelWindow(channel, caller);
            if (window != null) {
                window.onTopicChanged(caller, channel);
            }
        }
        else if (windowType == TYPE_CHANNEL) {
            String topic = channel.getTopic(true);
            if (topic == null || topic.length() == 0)
                topic = "none";
            topicLabel.setText(topic);
        }
    }

    public void onUsersChanged(IrcConnection caller, ChannelState channel) {
        if (windowType == TYPE_MAIN) {
            ChatWindow window = findChannelWindow(channel, caller);
            if (window != null) {
                window.onUsersChanged(caller, channel);
            }
        }
        else if (windowType == TYPE_CHANNEL) {
            int currentUserCount = channel.getNickModel().size();
            if (currentUserCount != userCount) {
                userCount = currentUserCount;
                // A count of 1 gives "1 user" and a count of 3 gives "3 users".
                statusLabel.setText(""
                  + userCount + (userCount == 1 ? " user" : " users"));
            }
        }
    }

    /**
     * Reply codes, channel limits and mode changes cause no window changes.
     */
    public void onReplyCode(IrcConnection caller, int code) {
    }

    public void onChannelLimit(IrcConnection caller, ChannelState channel,
      int limit)
    {
    }

    public void onModesChanged(IrcConnection irc, ChannelState channel) {
    }

    /**
     * Returns true for every message without acting on it.
     */
    public boolean onMessage(IrcConnection irc, Object fromName,
      String toName, String message, boolean isTiming)
    {
        return true;
    }

    /**
     * A disconnect takes the same path as a user closing the window.
     */
    public void onDisconnect(IrcConnection caller) {
        closeWindow(false);
    }

    /**
     * Chat requests are accepted on Yes. File offers need Yes and a chosen save file, and the
     * result is whatever saveTo returns. Any other kind of DCC connection is refused.
     */
    public boolean acceptDccRequest(IrcConnection caller,
      DccConnection connection)
    {
        if (connection instanceof DccChat) {
            // A secure request with title T reads "A secure T is requested by ...", and an
            // insecure one reads "A T is requested by ...".
            String title = "A";
            if (connection.isSecure())
                title += " secure";
            title += " " + connection.getTitle();
            int result = confirmWithTitle(title
              + " is requested by " + connection.getTarget()
              + " (" + connection.getLabel() + ").\n"
              + "Accept?", "DCC Chat Request");
            return result == JOptionPane.YES_OPTION;
        }
        else if (connection instanceof DccTransfer) {
            DccTransfer transfer = (DccTransfer)connection;
            int result = confirmWithTitle(
              connection.getTarget() + " wants to send you the file "
              + transfer.getFileName() + " (" +
              XmlEscaper.formatSize(transfer.getFileSize())
              + ").\n"
              + "Start the transfer?", "DCC Send Request");
            if (result == JOptionPane.YES_OPTION) {
                JFileChooser fileChooser = new JFileChooser(
                  settings.getSavePath());
                fileChooser.setSelectedFile(new File(
                  transfer.getFileName()));
                if (fileChooser.showSaveDialog(null) ==
                  JFileChooser.APPROVE_OPTION)
                {
                    File file = fileChooser.getSelectedFile();
                    // The chosen folder becomes the starting folder of the next save dialog.
                    settings.setSavePath(file.getParentFile());
                    return transfer.saveTo(file);
                }
            }
            return false;
        }
        else
            return false;
    }

    /**
     * Chats get a new DCC chat window, which joins the window list in initWindow. Transfers get a
     * transfer dialog, which is added to the window list here. Both lists are created on first
     * use.
     */
    public void onDccStart(IrcConnection caller, DccConnection connection) {
        if (connection instanceof DccChat) {
            DccChat dccChatMessage = (DccChat)connection;
            ChatWindow window = new ChatWindow(this, caller,
              dccChatMessage);
            if (dccChatWindows == null)
                dccChatWindows = new Vector();
            dccChatWindows.addElement(window);
        }
        else if (connection instanceof DccTransfer) {
            DccTransfer dccTransfer = (DccTransfer)connection;
            DccTransferDialog dialog =
              new DccTransferDialog(caller, dccTransfer, this);
            if (transferDialogs == null)
                transferDialogs = new Vector();
            addWindow(dialog);
            transferDialogs.addElement(dialog);
        }
    }

    public void onDccEnded(final IrcConnection caller,
      final DccConnection connection, final boolean ended)
    {
        // Only end events are handled here.
        if (ended == false)
            return;

        // The chat window hears of the end first, so it drops its chat. It is closed here only if
        // the user already asked to close it; otherwise the user's later close does it through
        // removeDccChat.
        if (windowType == TYPE_MAIN) {
            if (connection instanceof DccChat) {
                ChatWindow window = findDccChatWindow(
                  (DccChat)connection);
                if (window != null) {
                    window.onDccEnded(caller, connection, ended);
                    if (window.isAcceptedDcc()) {
                        // close dcc chat window
                        dccChatWindows.removeElement(window);
                        window.closeWindow(true);
                    }
                }
            }
            else if (connection instanceof DccTransfer) {
                // The transfer dialog leaves the transfer list and the window list. The dialog
                // itself is not closed here.
                DccTransferDialog dialog =
                    findTransferDialog((DccTransfer)connection);
                if (dialog != null) {
                    // close transfer dialog
                    transferDialogs.removeElement(dialog);
                    removeWindow(dialog);
                }
            }
        }
        else if (windowType == TYPE_DCC_CHAT) {
            // With the chat dropped, a later close from the user goes straight to removeDccChat.
            this.dccChat = null;
            this.dccChatStatusLabel.setText("Was connect to: ");
        }
    }

    /**
     * Asks the user for a file, starting in the stored load folder, with the channel window as the
     * dialog's parent if one is found. Cancel returns null, and a chosen file updates the load
     * folder.
     */
    public File getChannelLogFile(IrcConnection caller, ChannelState channel) {
        ChatWindow window = findChannelWindow(channel, caller);

        File file;

        // choose with dialog
        JFileChooser chooser = new JFileChooser(settings.getLoadPath());
        if (chooser.showOpenDialog(window) != JFileChooser.APPROVE_OPTION)
            return null;
        file = chooser.getSelectedFile();
        settings.setLoadPath(file.getParentFile());

        return file;
    }

    public void onTransferError(IrcConnection caller, final DccTransfer transfer,
      final String error)
    {
        // find transfer dialog
        final DccTransferDialog dialog = findTransferDialog(transfer);
        if (dialog == null)
            return;

        // The error is appended on a new thread, and a dialog that has no result yet is closed.
        new Thread() {
            public void run() {
                dialog.appendStatus(error);
                if (dialog.getResult() == null)
                    dialog.close();
            }
        }.start();
    }

    /**
     * A true isNew opens a new query window; otherwise an existing window for the same nick on
     * the same connection is brought to focus.
     */
    public void onQueryOpen(IrcConnection caller, ModeChange query, boolean isNew) {
        if (isNew) {
            ChatWindow window = new ChatWindow(this, caller, query,
              findTabForConnection(caller));
            if (queryWindows == null)
                queryWindows = new Vector();
            queryWindows.addElement(window);
        }
        else {
            ChatWindow window = findQueryWindow(query, caller);
            if (window != null) {
                window.requestFocus();
            }
        }
    }

    /**
     * The window is removed from the query list before it is forced closed.
     */
    public void onQueryClosed(IrcConnection caller, final ModeChange query) {
        // close query chat window:
        ChatWindow window = findQueryWindow(query, caller);
        if (window != null) {
            queryWindows.removeElement(window);
            window.closeWindow(true);
        }
    }

    /**
     * Each window updates its own component tree. The main window also passes the change to every
     * child window and transfer dialog it keeps.
     */
    public void lookAndFeelChanged() {
        SwingUtilities.updateComponentTreeUI(this);
        if (windowType == TYPE_MAIN) {
            if (channelWindows != null) {
                for (int i = 0; i < channelWindows.size(); ++i) {
                    ChatWindow channelWindow =
                      (ChatWindow)channelWindows.elementAt(i);
                    channelWindow.lookAndFeelChanged();
                }
            }
            if (dccChatWindows != null) {
                for (int i = 0; i < dccChatWindows.size(); ++i) {
                    ChatWindow dccChatWindow =
                      (ChatWindow)dccChatWindows.elementAt(i);
                    dccChatWindow.lookAndFeelChanged();
                }
            }
            if (transferDialogs != null) {
                for (int i = 0; i < transferDialogs.size(); ++i) {
                    DccTransferDialog dialog =
                      (DccTransferDialog)transferDialogs.elementAt(i);
                    SwingUtilities.updateComponentTreeUI(dialog);
                }
            }
            if (queryWindows != null) {
                for (int i = 0; i < queryWindows.size(); ++i) {
                    ChatWindow queryChatWindow =
                      (ChatWindow)queryWindows.elementAt(i);
                    queryChatWindow.lookAndFeelChanged();
                }
            }
        }
    }

    /**
     * Lists the stored connect targets numbered from 1, with digit mnemonics for the first nine. A
     * missing list leaves the menu empty.
     */
    private void refreshConnectToMenu(boolean open) {
        synchronized (connectToMenu) {
            connectToMenu.removeAll();
            if (!open)
                return;

            Vector servers = settings.getConnects();
            if (servers == null)
                return;
            for (int i = 0; i < servers.size(); ++i) {
                ServerAddress server = (ServerAddress)servers.elementAt(i);
                JMenuItem item = new JMenuItem("" + (i + 1) + ") " +
                  server.toAddressString());
                if (i < 9)
                    item.setMnemonic('0' + (i + 1));
                item.addActionListener(new ServerSelectListener(server));
                connectToMenu.add(item);
            }
        }
    }

    /**
     * Rebuilds the Connect to menu while it is open. Otherwise it is emptied, which matches its
     * closed state.
     */
    public void settingsChanged() {
        refreshConnectToMenu(connectMenuOpen);
    }

    /**
     * Join... stays the first item in every case. Favorite channels follow a separator only while
     * the menu is open and the selected connection is connected.
     */
    private void refreshJoinMenu(boolean open) {
        synchronized (joinMenu) {
            joinMenu.removeAll();
            joinMenu.add(joinMenuItem);
            if (!open || !connection.isConnected())
                return;
            Vector channels = settings.getFavChannels();
            if (channels == null || channels.size() == 0)
                return;
            joinMenu.addSeparator();
            for (int i = 0; i < channels.size(); ++i) {
                final String channelName = (String)channels.elementAt(i);
                JMenuItem menuItem = new JMenuItem(channelName);
                // The connection field is read when the item is clicked, so the join goes to the
                // connection selected then.
                menuItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        connection.joinChannel(channelName);
                    }
                });
                joinMenu.add(menuItem);
            }
        }
    }

    /**
     * Windows that report being shown join the window list, and hidden ones leave it. The transfer
     * manager field is cleared when the manager hides, so the next request builds a new one.
     */
    public void onVisibilityChanged(AppFrame source, boolean open) {
        if (open)
            addWindow(source);
        else {
            if (source == transferManager)
                transferManager = null;
            removeWindow(source);
        }
    }

    /**
     * Connects the selected tab's connection to the chosen target. The connection field is read
     * when the deferred task runs.
     */
    private class ServerSelectListener implements ActionListener {
        private final ServerAddress serverSelection;

        public ServerSelectListener(ServerAddress server) {
            this.serverSelection = server;
        }

        /**
         * invokeLater defers the connect until after the menu action has returned.
         */
        public void actionPerformed(ActionEvent event) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    connection.connectTo(serverSelection);  // do connect
                }
            });
        }
    }

    /**
     * Brings the window of a Windows menu item into focus.
     */
    private class WindowFocusListener implements ActionListener {
        private final Window window;

        public WindowFocusListener(Window window) {
            this.window = window;
        }

        public Window getWindow() {
            return window;
        }

        public void actionPerformed(ActionEvent event) {
            // focus window:
            window.requestFocus();
        }
    }
}

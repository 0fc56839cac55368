/*
 * Builds and runs a browser window around a Browser page component, hosted in either a BrowserView
 * or a BrowserDialog given as owner. The constructor lays out a menu bar, a toolbar row (back,
 * forward, refresh, stop, address field), the page in a scroll pane and a status bar, then starts
 * loading the start URL and shows the window. Navigation requests call the page on new threads,
 * and the BrowserListener callbacks update buttons, title, address and status text. The Bookmarks
 * menu is rebuilt from the provider's bookmark Vector each time it opens and emptied when it
 * closes. Window-specific host hooks are reached by casting the provider to BrowserHandler when a
 * frame owns this instance, or to BrowserSettings when a dialog does.
 */
package app.browser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import app.ui.DownloadDialog;
import app.ui.StatusPanel;
import app.ui.TransferDialog;
import app.ui.TransferListener;
import app.value.MutableBoolean;
import app.value.MutableString;
import app.value.XmlEscaper;

//Container class for the Browser, managing window controls and navigation. 

class BrowserFrame implements BrowserListener,
    BookmarkMenuListener
{
    /**
     * Prefix of every window title, and also the title of message dialogs.
     */
    private String baseTitle;
    /**
     * May be null; when set, it must also implement BrowserHandler (frame owner) or
     * BrowserSettings (dialog owner), because several methods cast it that way.
     */
    private EntryProvider host;
    private String homeUrl;
    private JButton backButton,forwardButton, refreshButton,stopButton;
    private JTextField addressField;
    Browser page;
    private StatusPanel statusBar;
    private Thread loaderThread = null;
    /**
     * Set by dismiss and read by isClosed; nothing shown here resets it.
     */
    private boolean closed = false;
    /**
     * Lets unknown content open a save dialog even without a host; set only by markFallback.
     */
    private boolean markedFallback = false;
    /**
     * Idle status text, restored by onLinkExited and updateControls and used when a link has no
     * URL.
     */
    private String statusText = " ";
    private Window window;
    private BrowserView frame = null;
    private BrowserDialog dialog = null;
    /**
     * Whatever provider.getItems() returns; null when there is no provider or it returns null, in
     * which case no Bookmarks menu is built and addItem stays null.
     */
    private Vector bookmarks;
    private JMenu bookmarksMenu;
    private JMenuItem addItem;
    /**
     * Number of leading menu items (Add, Edit... and the separator, so 3) that survive each
     * rebuild; bookmark entries follow from this index.
     */
    private int fixedMenuItemCount;
    /**
     * True from menuSelected until the menu is deselected or cancelled, so syncBookmarksMenu
     * rebuilds only a menu that is showing.
     */
    private boolean bookmarksMenuOpen = false;
    public static ImageIcon bookmarkIcon; // icon for Bookmarks List items.
    /**
     * Non-null only while editBookmarks has an editor in use, so syncBookmarksMenu can close it.
     */
    private BookmarkTree bookmarkEditor;
    
    // initialization of bookmark icon
    {
        // Runs for every instance, so each construction reloads the shared static icon; any
        // failure leaves it null and bookmark items then show text only.
        try {
            bookmarkIcon = new ImageIcon(Class.forName("fbjava.web.TAbstractBrowser").getResource("bookmark2.gif"));
        } 
        catch (Exception exx) {
            bookmarkIcon = null;
        }
    } 

    /**
     * Wraps a BrowserView or BrowserDialog passed in as owner; any other Window type fails the
     * cast to BrowserDialog. Exactly one of frame and dialog is non-null afterwards, and every
     * branch below picks between them on that basis.
     */
    public BrowserFrame( //
	Window owner, String title, EntryProvider provider, String url, //
	int width, int height)
    {
	baseTitle = title;
	host = provider;
	homeUrl = url;
	window = owner;
	if (owner instanceof BrowserView)
	    frame = (BrowserView) owner;
	else
	    dialog = (BrowserDialog) owner;
	owner.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e)
	    {
		dismiss();
	    }
	});
	// The content pane comes from whichever of frame or dialog the owner check above assigned.
	Container cp = frame != null ? frame.getContentPane() : dialog.getContentPane();
	JMenuBar mbar = new JMenuBar();
	JMenu fileMenu = new JMenu("File");
	fileMenu.setMnemonic('f');
	JMenuItem mi = new JMenuItem("Close", 'c');
	mi.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
	    { closeBrowser(); }
	});
	fileMenu.add(mi);
	mbar.add(fileMenu);
	bookmarks = provider != null ? provider.getItems() : null;
	if (bookmarks != null) {
	    bookmarksMenu = new JMenu("Bookmarks");
	    bookmarksMenu.setMnemonic('b');
	    bookmarksMenu.addMenuListener(new MenuListener() { public void menuSelected(MenuEvent e)
		{
		    // The flag is raised before the rebuild here and cleared only after the clearing
		    // rebuild below, so it is true exactly while entries are present.
		    bookmarksMenuOpen = true;
		    rebuildBookmarksMenu(true);
		}
		public void menuDeselected(MenuEvent e)
		{
		    rebuildBookmarksMenu(false);
		    bookmarksMenuOpen = false;
		}
		public void menuCanceled(MenuEvent e)
		{
		    rebuildBookmarksMenu(false);
		    bookmarksMenuOpen = false;
		}
	    });
	    addItem = new JMenuItem("Add", 'a');
	    addItem.setEnabled(false);
	    addItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
		{ addBookmark(); }
	    });
	    bookmarksMenu.add(addItem);
	    mi = new JMenuItem("Edit...", 'e');
	    mi.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
		{ editBookmarks(); }
	    });
	    bookmarksMenu.add(mi);
	    bookmarksMenu.addSeparator();
	    // Records 3 here, so rebuildBookmarksMenu deletes from index 3 onward and keeps Add,
	    // Edit... and the separator.
	    fixedMenuItemCount = bookmarksMenu.getItemCount();
	    mbar.add(bookmarksMenu);
	}
	if (frame != null)
	    frame.setJMenuBar(mbar);
	else
	    dialog.setJMenuBar(mbar);
	JPanel panel = new JPanel(new GridBagLayout());
	backButton = new JButton(new ImageIcon(getClass().getResource("back.gif")));
	// All four buttons start disabled; onBeforeLoad and updateControls enable them from the page's
	// history state.
	backButton.setEnabled(false);
	backButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
	    { goBack(); }
	});
	forwardButton = new JButton(new ImageIcon(getClass().getResource("forward.gif")));
	forwardButton.setEnabled(false);
	forwardButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
	    { goForward(); }
	});
	refreshButton = new JButton(new ImageIcon(getClass().getResource("refresh.gif")));
	refreshButton.setEnabled(false);
	refreshButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
	    { reload(); }
	});
	stopButton = new JButton(new ImageIcon(getClass().getResource("stop.gif")));
	stopButton.setEnabled(false);
	stopButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
	    { stop(); }
	});
	// The helper takes x first, so buttons 0 to 3, the label at 4 and the address field at 5
	// form a single line at gridy 1.
	addGridComponentWeighted(panel, backButton, 0, 1, 1, 1, 0, 0);
	addGridComponentWeighted(panel, forwardButton, 1, 1, 1, 1, 0, 0);
	addGridComponentWeighted(panel, refreshButton, 2, 1, 1, 1, 0, 0);
	addGridComponentWeighted(panel, stopButton, 3, 1, 1, 1, 0, 0);
	addGridComponentWeighted(panel, new JLabel("Address: "), 4, 1, 1, 1, 0, 0);
	addressField = new JTextField();
	addressField.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e){
		// Pressing Enter in the field loads exactly the text typed, with no checking here.
		String loc = addressField.getText();
		navigateTo(loc);
	    }
	});
	// Only the address field has horizontal weight, so it takes all spare width while the buttons
	// and label keep their preferred size.
	addGridComponentWeighted(panel, addressField, 5, 1, 1, 1, 100, 0);
	cp.add("North", panel);
	page = new Browser(this);
	cp.add("Center", new JScrollPane(page));
	statusBar = new StatusPanel();
	statusBar.setIdleText("");
	cp.add("South", statusBar);
	// The host hook runs before the first navigation: onBeforeLoad for a frame owner, register for
	// a dialog owner.
	if (provider != null) {
	    if (frame != null)
		((BrowserHandler) provider).onBeforeLoad(frame);
	    else
		((BrowserSettings) provider).register(dialog);
	}
	// Loading starts on a background thread before the window is sized and shown.
	navigateTo(url);
	owner.setSize(width, height);
	// Must follow setSize, since centering reads the window's current bounds.
	centerOnParent();
	owner.setVisible(true);
    }

    private void addGridComponent(JPanel panel, JComponent component, //
    int x, int y, int width, int height)
    {
	addGridComponentWeighted(panel, component, x, y, width, height, 100, 100);
    }

    /**
     * Every component is anchored west and stretched horizontally; the integer weights become
     * GridBag double weights.
     */
    private void addGridComponentWeighted(JPanel panel, JComponent component, //
    int x, int y, int width, int height, int horizWeight, int vertWeight)
    {
	GridBagConstraints constraints = new GridBagConstraints();
	constraints.anchor = GridBagConstraints.WEST;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.gridx = x;
	constraints.gridy = y;
	constraints.gridwidth = width;
	constraints.gridheight = height;
	constraints.weightx = horizWeight;
	constraints.weighty = vertWeight;
	panel.add(component, constraints);
    }

    private void centerOnParent()
    {
	Rectangle rect = window.getBounds();
	Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
	int x, y;
	if (window.getParent() != null) {
	    Rectangle parentRect = window.getParent().getBounds();
	    // Centers over the parent. Example: parent x=100, width 800, window width 400 gives x =
	    // 100 + (800 - 400) / 2 = 300.
	    x = parentRect.x + (parentRect.width - rect.width) / 2;
	    y = parentRect.y + (parentRect.height - rect.height) / 2;
	    // Keeps the window on screen. Example: screen width 1024, x=700, width 400: 1100 >= 1024,
	    // so x becomes max(0, 1024 - 400) = 624.
	    if (x < 0)
		x = 0;
	    else if (x + rect.width >= dimension.width)
		x = Math.max(0, dimension.width - rect.width);
	    if (y < 0)
		y = 0;
	    else if (y + rect.height >= dimension.height)
		y = Math.max(0, dimension.height - rect.height);
	} else {
	    // With no parent window the window is centered on the whole screen.
	    x = (dimension.width - rect.width) / 2;
	    y = (dimension.height - rect.height) / 2;
	}
	window.setBounds(new Rectangle(x, y, rect.width, rect.height));
    }

    private void updateTitle()
    {
	String title = page.getTitle();
	String fullTitle;
	// Falls back to "base - location" when the page has no title, and to the base title alone when
	// there is no location either.
	if (title == null) {
	    String loc = page.getCurrentLocation();
	    fullTitle = loc != null ? //
		new StringBuffer().append(baseTitle).append(" - ")
		            .append(loc).toString() //
		    : baseTitle;
	} else
	    fullTitle = new StringBuffer().append(baseTitle).append(" - ")
	        .append(title).toString();
	if (frame != null)
	    frame.setTitle(fullTitle);
	else
	    dialog.setTitle(fullTitle);
    }

    public void goBack()
    {
	// Each click starts its own thread, so the caller returns at once and several requests may run
	// concurrently against the page.
	new Thread() {
	    public void run()
	    {
		page.goBack();
	    }
	}.start();
    }

    public void goForward()
    {
	new Thread() {
	    public void run()
	    {
		page.goForward();
	    }
	}.start();
    }

    public void reload()
    {
	new Thread() {
	    public void run()
	    {
		page.reload();
	    }
	}.start();
    }

    public void stop()
    {	
    }

    public void closeBrowser()
    {
	dismiss();
    }

    //
    //	Bookmarks
    //

    public void addBookmark()
    {
	String url = page.getCurrentLocation();
	// With no current location nothing is added and the user only hears a beep.
	if (url == null) {
	    XmlEscaper.beep2();
	    return;
	}
	String title = page.getTitle();
	if (title == null) {
	    // An untitled page is stored under its URL as the title.
	    title = url;
	}
	Bookmark bm = new Bookmark(title, url);
	// New bookmarks go at the end of the top level; the host's refresh is then asked to update its
	// view.
	bookmarks.addElement(bm);
	if (host != null)
	    host.refresh();
    }

    /**
     * Collect bookmarks for the editor.
     *
     * @return Stable copy of the current bookmarks collection.
     */
    private Vector collectBookmarks()
    {
      return copyBookmarks(bookmarks);	
    }
    
    /**
     * Export editable structure for bookmarks editor.
     *
     * @param source Bookmarks collection to be prepared for the editor.
     * @return Stable copy of the current bookmarks collection.
     */

    public static Vector copyBookmarks(Vector source)
    {
      // Bookmarks and folders are copied through copy(), separators are shared as the same
      // objects, and any other element type is dropped; source must not be null.
      Vector result = new Vector();
      for (int e = 0; e < source.size(); ++e) {
	Object item = source.elementAt(e);
	if (item instanceof Bookmark)
	  result.addElement(((Bookmark)item).copy());
	else
	if (item instanceof SeparatorItem)
	  result.addElement(item);
	else
	if (item instanceof BookmarkFolder)
	  result.addElement(((BookmarkFolder)item).copy());
      }
      return result;
    }

    /**
     * Edit the bookmarks list. The edited copy replaces the
     * contents of the bookmarks collection if the editor is confirmed.
     */

    public void editBookmarks()
    {
	// The editor works on the copy; a confirmed edit replaces the list contents in place, keeping
	// the same Vector object, while a cancel leaves the list unchanged.
	Vector copy = collectBookmarks();
	if (frame != null)
	  bookmarkEditor = new BookmarkTree(frame, copy);
	else
	  bookmarkEditor = new BookmarkTree(dialog, copy);
	if (bookmarkEditor.isConfirmed()) {
	  bookmarks.removeAllElements();
	  bookmarks.addAll(copy);
	  bookmarkEditor = null;
	  if (host != null)
	      host.refresh();
	} else
	  bookmarkEditor = null;
    }

    /**
     * Synchronize Bookmarks menu.
     * Rebuilds the menu if it is open and closes an open bookmarks editor.
     */

    public void syncBookmarksMenu()
    {
	// Called when bookmarks change elsewhere: a showing menu is refilled, and an open editor is
	// closed so it cannot overwrite the newer list.
	if (bookmarksMenuOpen)
	  rebuildBookmarksMenu(true);
	if (bookmarkEditor != null)
	  bookmarkEditor.closeEditor();
    }

    private void rebuildBookmarksMenu(boolean rebuild)
    {
	// Locks on the menu object so two rebuilds cannot interleave their removals and additions.
	synchronized (bookmarksMenu) {
	    int n = bookmarksMenu.getItemCount();
	    while (n > fixedMenuItemCount) {
		// Each removal shifts later items down, so the same index is removed repeatedly. Example:
		// 3 fixed plus 5 bookmarks gives n=8, and index 3 is removed five times.
		bookmarksMenu.remove(fixedMenuItemCount);
		--n;
	    }
	    // A closing menu is only emptied, leaving just the fixed items until it opens again.
	    if (!rebuild)
		return;
	    // rebuild bookmarks menu entries.
	    buildBookmarkMenu(bookmarksMenu, bookmarks, this);
	}
    }

    /**
     * Interface for an implementor of
     * invoking an activated item on the Bookmarks menu.
     */

    public void openBookmark(Bookmark details)
    {
	navigateTo(details.getUrl());
    }

    /**
     * Build the Bookmarks traversing.
     *
     * @param ancestor Ancestor menu item or bookmarks container
     * @param node The node to be rebuilt.
     * @param observer The action listener invoked from an item pick.
     */

    public static void buildBookmarkMenu(JMenu ancestor, final Object node,
	final BookmarkMenuListener observer)
    {
        // A Vector's elements are added straight into the ancestor, so the top-level list flattens
        // into the Bookmarks menu itself.
        if (node instanceof Vector) {
	    Vector collection = (Vector)node;
	    for (int b = 0; b < collection.size(); ++b)
	        buildBookmarkMenu(ancestor, collection.elementAt(b), observer);
	    return;
	}
	if (node instanceof Bookmark) {
	    final Bookmark bm = (Bookmark) node;
	    // Each item's listener holds its own bookmark and passes it to the observer when picked.
	    JMenuItem miBookmark = new JMenuItem(bm.getTitle(), bookmarkIcon);
	    miBookmark.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
		    observer.openBookmark(bm);
		}
	    });
	    ancestor.add(miBookmark);
	    return;
	}
	if (node instanceof SeparatorItem) {
	  ancestor.addSeparator();
	  return;
	}
	// Any remaining node is treated as a folder and becomes a submenu filled recursively; a folder
	// with null children gives an empty submenu.
	BookmarkFolder folder = (BookmarkFolder) node;
	Vector items = folder.getChildren();
	JMenu submenu = new JMenu(folder.getName());
	if (items != null)
	    for (int e = 0; e < items.size(); ++e)
		buildBookmarkMenu(submenu, items.elementAt(e), observer);
	ancestor.add(submenu);
    }

    private void navigateTo(final String url)
    {
      // The address field is updated at once on the calling thread, while the load runs on a new
      // thread.
      addressField.setText(url);
      new Thread() {
	public void run()
	{
	  page.loadLocation(url);
	}
      }.start();
    }

    public void goHome()
    {
	navigateTo(homeUrl);
    }

    public void dismiss()
    {
	// Hides the window without disposing it, returns focus to the parent if there is one, then
	// tells the host: onStateChanged for a frame, unregister for a dialog.
	closed = true;
	window.setVisible(false);
	Component c = window.getParent();
	if (c != null)
	    c.requestFocus();
	if (host != null)
	    if (frame != null)
		((BrowserHandler) host).onStateChanged(frame);
	    else
		((BrowserSettings) host).unregister(dialog);
    }

    public boolean isClosed()
    {
	return closed;
    }
    
    public void onLinkEntered(Browser source, HyperlinkEvent e)
    {
	// Shows the hovered link's URL, or the idle text when the event carries no URL.
	String status = e.getURL() != null ? new StringBuffer()
	    .append("").append(e.getURL()).toString()
	    : statusText;
	statusBar.setIdleText(status);
    }

    public void onLinkExited(Browser source, HyperlinkEvent e)
    {
	statusBar.setIdleText(statusText);
    }

    public boolean onNavigate(Browser source, Object request)
    {
	return false;
    }

    public void onBeforeLoad(Browser source)
    {
	// Refresh is enabled unconditionally; back and forward follow the source page's history.
	refreshButton.setEnabled(true);
	backButton.setEnabled(source.canGoBack());
	forwardButton.setEnabled(source.canGoForward());
    }

    private void updateControls(boolean loading)
    {
	statusBar.setIdleText(statusText);
	addressField.setText(page.getCurrentLocation());
	updateTitle();
	// addItem exists only when a Bookmarks menu was built, and allows adding only while the page
	// has a current entry.
	if (addItem != null)
	    addItem.setEnabled(page.hasCurrentEntry());
	backButton.setEnabled(page.canGoBack());
	forwardButton.setEnabled(page.canGoForward());
	refreshButton.setEnabled(page.hasHistory());
    }

    public void onState(Browser source, int state)
    {
	// Any state other than STATE_LOADED counts as loading.
	updateControls(state != Browser.STATE_LOADED);
    }

    public void onBack(Browser source, boolean loading)
    {
	updateControls(loading);
    }

    public void onForward(Browser source, boolean loading)
    {
	updateControls(loading);
    }

    public void onReload(Browser source, boolean loading)
    {
	updateControls(loading);
    }

    public void onCleared(Browser source)
    {
	updateControls(false);
    }

    public boolean canOpenNewWindow(Browser source)
    {
	// Only frame-hosted browsers report that they may open new windows.
	return frame != null;
    }

    public void onOpenNewWindow(Browser source, URL location)
    {
	if (frame != null)
	    new BrowserView(location, (BrowserHandler) host);
	else
	    new BrowserDialog(dialog, location, (BrowserSettings) host);
    }

    //
    //	Delegate the resolution to the host, if any.
    //

    public boolean resolveLocation(String scheme, //
        String schemePath, MutableString content, MutableString contentType, //
        MutableBoolean hasContent, MutableString pageTitle)
    {
	// Without a host nothing is resolved and false is returned; otherwise the answer comes from
	// the host, given the frame or the dialog.
	if (host != null)
	    return frame != null ? ((BrowserHandler) host).resolveLocation(
	        frame, scheme, schemePath, content, // 
	            contentType, hasContent, pageTitle) 
	            : ((BrowserSettings) host).resolveLocation(dialog,
	        scheme, schemePath, content, contentType, hasContent, pageTitle);
	return false;
    }

    //
    //	Content the browser cannot show is offered to the host first,
    //	otherwise the user is asked where to save it.
    //

    public void onUnknownContent(Browser source, URL location,
        URLConnection connection)
    {
	// The host may take the content first; only when its handler returns false does the save
	// dialog open, reporting to the host's display.
	if (host != null) {
	    TransferListener transferListener = host.getDisplay();
	    if (frame != null) {
	      if (!((BrowserHandler) host).handleUnknownContent(frame, location,
	        connection))
		saveAs(location, window, transferListener);
	    } else {
	      if (!((BrowserSettings) host).handleUnknownContent(dialog, location,
	        connection))
		saveAs(location, window, transferListener);
	    }
	} else if (markedFallback)
	    saveAs(location, window, null);
    }

    /**
     * Choose the local destination for a given URL-addressed resource.
     * And finally, perform the download transfer.
     */

    public static boolean saveAs(URL location, Component parent,
        TransferListener listener)
    {
	return saveUrlTo(location, parent, null, listener);
    }

    public static boolean saveUrlTo(URL location, Component parent,
	File currentDir, TransferListener listener)
    {
	if (location == null)
	    return false;
	String urlName = location.toString();
	int lastSlashIndex = urlName.lastIndexOf('/');
	String saveName = lastSlashIndex == -1 ? "unknown.txt" : urlName 
	    .substring(lastSlashIndex + 1, urlName.length());
	JFileChooser fd = new JFileChooser(currentDir);
	fd.setSelectedFile(new File(saveName));
	if (fd.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
	    return false;
	saveName = fd.getSelectedFile().getName();
	if (saveName == null)
	    return false;
	// Rebuilds the path as parent directory plus separator plus name; with no parent the bare name
	// is used, relative to the working directory.
	saveName = fd.getSelectedFile().getParent();
	if (saveName != null) {
	    if (!saveName.endsWith(File.separator))
		saveName = new StringBuffer().append(saveName)
		    .append(File.separator).toString();
	} else
	    saveName = "";
	File out = new File(new StringBuffer().append(saveName)
	    .append(fd.getSelectedFile().getName()).toString());
	TransferDialog td;
	// parent must be a Dialog or a Frame, because it is cast to whichever type owns the download
	// dialog.
	if (parent instanceof Dialog)
	    td = new DownloadDialog(((Dialog) parent), listener, location, out, false);
	else
	    td = new DownloadDialog(((Frame) parent), listener, location, out, false);
	// Returns the download dialog's transferring state; cancelling the chooser returns false
	// earlier.
	return td.isTransferring();
    }

    /**
     * Lets unknown content be saved even when there is no host.
     */

    protected void markFallback()
    {
	markedFallback = true;
    }
    
    public void onError(Browser source, String path)
    {
	// Every load failure is shown as a modal error box naming the path.
	showMessage("Could not load " + path + "!");
    }

    /**
     * Display a message as a JOptionPane dialog, with the browser's title. 
     *
     * @param message String to be displayed.
     */

    public void showMessage(String message)
    {
	// The message is always shown as an error, modal to this browser's window and titled with the
	// base title.
	JOptionPane.showMessageDialog(window, message, baseTitle, JOptionPane.ERROR_MESSAGE);
    }

}

/*
 * Shows pages in a read-only Swing editor pane and keeps a back/forward history of Resource
 * entries, with historyIndex pointing at the one displayed. loadLocation turns typed text into a
 * URL, a local file, a guessed domain or listener-resolved content. loadLink and showContent push
 * an entry, render it and report through BrowserListener, popping the entry again when the load
 * fails. goBack, goForward and reload move historyIndex and redraw through renderEntry, which
 * replays saved text or fetches the URL again. Mouse and hyperlink events drive the hovered link,
 * the context menu and link navigation.
 */
package app.browser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import app.debug.Debug;
import app.value.MutableBoolean;
import app.value.MutableString;
import app.value.XmlEscaper;

public class Browser extends JEditorPane implements MouseListener, HyperlinkListener {
  private BrowserListener listener;
  /**
   * history holds Resource entries oldest first. historyIndex is -1 when the list is empty and
   * otherwise the index of the entry on screen; entries after it form the forward list.
   */
  private Vector history=new Vector();
  private int historyIndex=-1;

  /**
   * Codes passed to BrowserListener.onState after each load attempt.
   */
  public static final int STATE_LOADED=0;
  public static final int STATE_UNSUPPORTED=1;
  public static final int STATE_ERROR=2;
  public static final int STATE_NO_CONTENT=3;

  /**
   * When set, saveCurrent stores the editor's text and type into the current entry.
   */
  private boolean trackEdits=false;
  
  /**
   * Set by ENTERED and cleared by EXITED hyperlink events; the popup menu offers it as a link
   * target.
   */
  private URL hoveredLink=null;
  
  /**
   * Starts as an empty read-only text/plain pane. JEditorPane fires hyperlink events only while
   * not editable, so turning off editing is what lets link clicks reach hyperlinkUpdate.
   */
  public Browser(BrowserListener listener) {
    super("text/plain", "");

    this.listener=listener;
     
    super.setEditable(false);

    super.addMouseListener(this);
    super.addHyperlinkListener(this);
  }

  public String getCurrentLocation() {
    Resource resource=currentEntry();
    if(resource==null) {
      return null;
    }

    return resource.getPath();
  }

  public boolean hasCurrentEntry() {
    return currentEntry()!=null;
  }

  /**
   * The title is kept on the current document, so it has to be set again after setContentType
   * installs a new document.
   */
  public String getTitle() {
    return (String)super.getDocument().getProperty("title");
  }

  public void setTitle(String title) {
    super.getDocument().putProperty("title", title);
  }
  
  private Resource currentEntry() {
    return historyIndex<0 
             ? null : (Resource)history.elementAt(historyIndex);
  }
  
  private Resource entryAt(int index) {
    return index<0 ? null : (Resource)history.elementAt(index);
  }

  public void clearHistory() {
    history.removeAllElements();
    historyIndex=-1;
    if(listener!=null)
      listener.onCleared(this);
  }
  
  public boolean showContent(String text, String location, String pageTitle) {
    return showContent(text, location, pageTitle, false);
  }
  
  public boolean showContent(String text, String location, String pageTitle, boolean discardForward) {
    return showContent(text, "text/html", location, pageTitle, discardForward);
  }
  
  /**
   * Pushes a TYPE_CONTENT entry holding the text and its type, so back and forward can redraw it
   * from memory; always returns true. The title is applied after setContentType and setText
   * because changing the content type replaces the document that carries the title.
   */
  public boolean showContent(String text, String contentType, String location, String pageTitle, boolean discardForward) {
    // entry type 3: content kept in memory
    Resource resource=new Resource(location, pageTitle, Resource.TYPE_CONTENT);
    resource.setKeyValue(text, contentType);

    pushEntry(resource);
    if(discardForward)
      clearHistory();
    else
      saveCurrent();

    if(listener!=null)
      listener.onBeforeLoad(this);
    super.setContentType(contentType);
    super.setText(text);
    setTitle(pageTitle);

    if(listener!=null)
      listener.onState(this, STATE_LOADED);

    return true;
  }
  
  private boolean isFileUrl(URL url) {
    String protocol=url.getProtocol();
    return protocol!=null && protocol.equalsIgnoreCase("file");
  }

  private boolean readInto(URL url, StringBuffer dst) {
    if(url==null || dst==null)
      return false;

    dst.setLength(0);
    
    URLConnection connection;
    BufferedReader reader;
    int blockSize=4096;

    try {
      connection=url.openConnection();
    }
    catch(Exception x) {
      if(Debug.enabled)
        x.printStackTrace();
      return false;
    }

    try {
      reader=new BufferedReader(new InputStreamReader(connection.getInputStream()), blockSize);
    }
    catch(Exception x) {
      if(Debug.enabled)
        x.printStackTrace();
      return false;
    }

    int len;
    char[] buf=new char[blockSize*2];

    try {
      while((len=reader.read(buf))>0) {
        dst.append(buf, 0, len);
      }
    }
    catch(Exception x) {
      if(Debug.enabled)
        x.printStackTrace();
      try {
        reader.close();
      }
      catch(Exception xx) {
      }
      return false;
    }

    try {
      reader.close();
    }
    catch(Exception x) {
    }

    return true;
  }

  private String directoryListing(File dirFile, MutableString pageTitle) {
    
    if(!dirFile.exists())
      return "Unknown directory: " + dirFile + "!";

    StringBuffer content=new StringBuffer();
    
    try {
      dirFile=dirFile.getCanonicalFile();
    }
    catch(Exception edf) {
      return "Unknown directory: " + dirFile + "!";
    }

    pageTitle.setValueRaw("" + dirFile);
    
    content.append("<html>\n" + 
                   "<body>\n" + 
                   "<h1>Files in " + dirFile + "</h1>\n" + 
                   "<table border=0 cellspacing=0>\n");
    
    File[] files=dirFile.listFiles();
    String path;
    String name;
    
    if(files!=null) {
      for(int pos=0; pos<files.length; pos++) {
        
        path=files[pos].getPath();
        name=files[pos].getName();

        content.append("<tr>\n");
        content.append(" <td><a href=\"file://" + path + "\">" + name + "</a></td>\n");
        if(files[pos].isDirectory()) {
          content.append(" <td>&lt;DIR&gt;</td>\n");
        }
        else {
          content.append(" <td>" + XmlEscaper.formatSize(files[pos].length()) + "</td>\n");
        }
        content.append(" <td>" + new Date(files[pos].lastModified()) + "</td>\n");

        content.append("</tr>\n");
      }
    }

    content.append("</table>\n" +
                   "</body>\n" + 
                   "</html>");
    return content.toString();
  }

  public boolean loadUrl(URL url) {
    return loadUrl(url, false);
  }

  public boolean loadUrl(URL url, boolean discardForward) {
    return loadLink(null, url, discardForward);
  }
    
  /**
   * Returns true when url is null, when the listener takes over navigation, and when the content
   * type is unsupported. It returns false only when no content type is reported or an exception
   * occurs.
   */
  public boolean loadLink(HyperlinkEvent linkEvent, URL url, boolean discardForward) {
    if(url==null)
      return true;
      
    // entry type 1: page loaded from a URL, 2: directory listing
    int type=Resource.TYPE_URL;
    File file=null;
    
    // The listener sees the raw event first and then the URL; a true from either stops the load
    // before history is touched.
    if(listener!=null && linkEvent!=null) {
      if(listener.onNavigate(this, linkEvent))
        return true;
      if(listener.onNavigate(this, url))
        return true;
    }

    if(isFileUrl(url)) {
      String spec=url.toString();
      int start=spec.indexOf(':');
      start++;

      File f=new File(spec.substring(start));
      if(!f.exists()) {
        while(start<spec.length() && spec.charAt(start)=='/')
          start++;
        f=new File(spec.substring(start));
      }

      if(f.exists() && f.isDirectory()) {
        type=Resource.TYPE_DIRECTORY;
        file=f;
      }
    }

    Resource resource=new Resource(url, type);

    // Load failures pop the entry pushed below, so history returns to its earlier state; after a
    // discardForward clear there is no entry left to pop.

    pushEntry(resource);
    if(listener!=null)
      listener.onBeforeLoad(this);

    // Directory listings are built locally and stored in the entry together with the file, so
    // renderEntry can replay or rebuild them without a connection.
    if(type==Resource.TYPE_DIRECTORY) {
      MutableString pageTitle=new MutableString();
      String content=directoryListing(file, pageTitle);
      setTitle(pageTitle.getString());

      // clearHistory empties the whole list, including the entry just pushed, and notifies
      // onCleared.
      if(discardForward)
        clearHistory();
      else
        saveCurrent();

      String contentType="text/html";
      resource.setValue(contentType);
      resource.setFile(file);
      resource.setKeyValue(content, contentType);

      super.setContentType(contentType);
      super.setText(content);
      
      if(listener!=null)
        listener.onState(this, STATE_LOADED);
      
      return true;
    }
    
    try {
      URLConnection connection=url.openConnection();
      
      // Without a content type nothing usable came back: the entry is removed and the listener
      // gets both STATE_NO_CONTENT and onError.
      String contentType=connection.getContentType();
      if(contentType==null) {
        popEntry();
        if(Debug.enabled)
          Debug.log("Browser error: content type == null");

        if(listener!=null) {
          listener.onState(this, STATE_NO_CONTENT);
          listener.onError(this, url.toString());
        }
        return false;
      }

      // Drops parameters, so text/html; charset=UTF-8 becomes text/html before the comparisons
      // below.
      int pos=contentType.indexOf(';');
      if(pos!=-1)
        contentType=contentType.substring(0, pos);
      contentType=contentType.trim();
      // Without the old page's stream URL, setPage loads even the URL already shown.
      super.getDocument().putProperty(Document.StreamDescriptionProperty, null);

      File dstFile=null;
      
      // ------------------------------------------------------------------------------------------------------------
      if(contentType.equals("text/html")) {
        if(discardForward)
          clearHistory();
        else
          saveCurrent();
          
        String valueString="text/html";
        resource.setValue(valueString);
        super.setContentType(valueString);

        super.setPage(url);

        if(listener!=null)
          listener.onState(this, STATE_LOADED);
      }
      // ------------------------------------------------------------------------------------------------------------
      else if(contentType.equals("text/plain")) {
        if(discardForward)
          clearHistory();
        else
          saveCurrent();
          
        String valueString="text/plain";
        resource.setValue(valueString);
        super.setContentType(valueString);

        super.setPage(url);

        if(listener!=null)
          listener.onState(this, STATE_LOADED);
      }
      // ------------------------------------------------------------------------------------------------------------
      else if(contentType.equals("image/gif") || contentType.equals("image/jpeg") || contentType.equals("image/png")) {
        if(discardForward)
          clearHistory();
        else
          saveCurrent();

        String imageSpec=url.toString();
        String imageContent="<html>\n" +
                            "<body>\n" +
                            "<img src=\"" + imageSpec + "\">\n" + 
                            "</body>\n" +
                            "</html>";

        String valueString="text/html";
        resource.setKeyValue(imageContent, valueString);
        super.setContentType(valueString);

        super.setText(imageContent);

        if(listener!=null)
          listener.onState(this, STATE_LOADED);
      }
      // ------------------------------------------------------------------------------------------------------------
      else {
        // Unsupported types restore the earlier history and pass the open connection to the
        // listener.
        popEntry();

        if(listener!=null) {
          listener.onState(this, STATE_UNSUPPORTED);

          listener.onUnknownContent(this, url, connection);
        }
      }
    }
    catch(Throwable x) {
      if(Debug.enabled) {
        Debug.log("Exception in loadURL!");
        x.printStackTrace();
      }

      // popEntry needs historyIndex to be at least 0; on an empty list it would throw inside this
      // handler.
      if(hasHistory())
        popEntry();

      if(listener!=null) {
        listener.onState(this, STATE_ERROR);
        listener.onError(this, url.toString());
      }

      return false;
    }

    return true;
  }
  
  private boolean isReachable(String path) {
    try {
      return isReachable(new URL(path));
    }
    catch(Exception x) {
      return false;
    }
  }
  
  /**
   * A location counts as reachable when opening it reports a content type; a malformed URL or any
   * connection error counts as unreachable. Each probe opens a connection.
   */
  private boolean isReachable(URL url) {
    try {
      return url.openConnection().getContentType()!=null;
    }
    catch(Exception x) {
      return false;
    }
  }
  
  public boolean loadLocation(String path) {
    return loadLocation(path, false);
  }

  /**
   * These are the schemes treated as web locations. A failed parse with one of them is reported as
   * an error or completed by domain guessing, and is never handed to the listener.
   */
  private boolean isWebScheme(String scheme) {
    if(scheme.equalsIgnoreCase("http")) {
      return true;
    }
    if(scheme.equalsIgnoreCase("https")) {
      return true;
    }
    if(scheme.equalsIgnoreCase("ftp")) {
      return true;
    }
    if(scheme.equalsIgnoreCase("file")) {
      return true;
    }
    return false;
  }
  
  public boolean loadLocation(String path, boolean discardForward) {
    if(path==null)
      return true;

    URL url;

    try {
      url=new URL(path);
    }
    catch(Exception x) {
      // try mapping path to file
      if(path.indexOf(':')==-1) {
        // file?
        File file=new File(path);
        if(file.exists()) {
          try {
            URL fileUrl=file.toURL();
            return loadUrl(fileUrl, discardForward);
          }
          catch(Exception xx) {
            if(listener!=null)
              listener.onError(this, path);
            return false;
          }
        }
        
        // The prefixed path is reused by the scheme logic below, so an unreachable bare name still
        // gets the domain-suffix guesses.
        path="http://" + path;
        if(isReachable(path))
          return loadLocation(path, discardForward);
      }
      else {
        // file?
        File file=new File(path);
        if(file.exists()) {
          try {
            URL fileUrl=file.toURL();
            return loadUrl(fileUrl, discardForward);
          }
          catch(Exception xx) {
            if(listener!=null)
              listener.onError(this, path);
            return false;
          }
        }
      }

      // resolve by scheme
      String scheme=path.substring(0, path.indexOf(':'));
      if(isWebScheme(scheme)) {
        if(path.indexOf('.')==-1) {
          String tryPath=path + ".com";
          if(isReachable(tryPath))
            return loadLocation(tryPath, discardForward);

          tryPath=path + ".net";
          if(isReachable(tryPath))
            return loadLocation(tryPath, discardForward);

          tryPath=path + ".org";
          if(isReachable(tryPath))
            return loadLocation(tryPath, discardForward);

          if(listener!=null)
            listener.onError(this, path);
          return false;
        }
        else {
          if(listener!=null)
            listener.onError(this, path);
          return false;
        }
      }

      // Text after the first colon, so help:index gives scheme help and schemePath index.
      String schemePath=path.substring(scheme.length()+1);
      boolean loaded=loadViaProvider(path, discardForward, scheme, schemePath);
      
      if(!loaded && listener!=null)
        listener.onError(this, path);
      return loaded;
    }

    return loadUrl(url, discardForward);
  }

  /**
   * Without a listener no scheme can be resolved; true with hasContent unset means the listener
   * handled the location itself.
   */
  private boolean loadViaProvider(String fullPath, boolean discardForward, String scheme, String schemePath) {
    if(listener==null)
      return false;

    MutableString content=new MutableString();
    MutableString contentType=new MutableString();
    MutableBoolean hasContent=new MutableBoolean();
    MutableString pageTitle=new MutableString();

    if(listener.resolveLocation(scheme, schemePath, content, contentType, hasContent, pageTitle)) {
      if(!hasContent.isValue())
        return true;

      return showContent(content.getValue(), contentType.getValue(), 
                         fullPath, pageTitle.getValue(), 
                         discardForward
      );
    }
    return false;
  }
  
  /**
   * Adding after the current entry drops the forward list: with history A, B, C at index 0,
   * pushing D leaves A, D at index 1.
   */
  private void pushEntry(Resource resource) {
    if(historyIndex==-1) {
      // first
      history.addElement(resource);
      historyIndex=0;
      return;
    }

    // trim forward
    while(historyIndex+1<history.size())
      history.removeElementAt(historyIndex+1);
    
    // push
    history.addElement(resource);
    historyIndex++;
  }

  /**
   * Removes the current entry and steps back, so after a failed load the previous entry is current
   * again.
   */
  private void popEntry() {
    history.removeElementAt(historyIndex);
    historyIndex--;
  }
  
  public boolean canGoBack() {
    return historyIndex>0;
  }

  public boolean canGoForward() {
    return historyIndex!=-1 && historyIndex<history.size()-1;
  }

  private boolean renderEntry(Resource entry) {
    return renderEntry(entry, false);
  }
  
  /**
   * force reloads a URL page from the network and rebuilds a directory listing; an image keeps
   * its saved HTML page.
   */
  private boolean renderEntry(Resource entry, boolean force) {
    if(entry==null)
      return false;
    
    switch(entry.getType()) {
      case Resource.TYPE_URL: // page loaded from a URL
        // isPairSet means saved text exists: the HTML page built around an image.
        if(entry.isPairSet()) {
          super.setContentType(entry.getValue());
          super.setText(entry.getKey());

          setTitle(entry.getExtra());
        }
        else {
          super.setContentType(entry.getValue());

          try {
            // As in loadLink, so that Refresh loads the URL already shown.
            super.getDocument().putProperty(Document.StreamDescriptionProperty, null);
            super.setPage(entry.getPath());
          }
          catch(Exception x) {
            if(listener!=null)
              listener.onError(this, entry.getPath());
            return false;
          }
        }
        break;
        
      case Resource.TYPE_DIRECTORY: // directory listing
        super.setContentType("text/html");
          
        // Without force the stored listing is shown as it was. With force it is rebuilt from the
        // file system, and the new text and title are stored in the entry before being shown.
        if(force) {
          MutableString pageTitle=new MutableString();
          String content=directoryListing(entry.getFile(), pageTitle);

          entry.setKeyValue(content, "text/html");
          entry.setExtra(pageTitle.getString());
        }
          
        super.setText(entry.getKey());
        setTitle(entry.getExtra());
        break;
      
      case Resource.TYPE_CONTENT: // content kept in memory
        super.setContentType(entry.getValue());
        super.setText(entry.getKey());

        setTitle(entry.getExtra());
        break;
    }
    
    return true;
  }

  /**
   * goBack and goForward call this before moving historyIndex, so the text is stored into the
   * entry being left.
   */
  private void saveCurrent() {
    if(trackEdits) {
      Resource currentResource=currentEntry();
      if(currentResource!=null) {
        currentResource.setKeyValue(super.getText(), super.getContentType());
      }
    }
  }

  /**
   * Returns false only when there is nothing to go back to; a failed render is reported through
   * onBack, not through the return value.
   */
  public boolean goBack() {
    if(!canGoBack())
      return false;
    saveCurrent();
    historyIndex--;
    boolean rendered=renderEntry(currentEntry());
    if(listener!=null)
      listener.onBack(this, rendered);
    return true;
  }

  public boolean goForward() {
    if(!canGoForward())
      return false;
    saveCurrent();
    historyIndex++;
    boolean rendered=renderEntry(currentEntry());
    
    if(listener!=null)
      listener.onForward(this, rendered);
    return true;
  }
  
  public boolean hasHistory() {
    return historyIndex!=-1;
  }
  
  /**
   * Redraws the current entry with force set, so a directory listing is rebuilt. As with goBack,
   * the return value only says whether history existed.
   */
  public boolean reload() {
    if(!hasHistory())
      return false;
    boolean rendered=renderEntry(currentEntry(), true);
    
    if(listener!=null)
      listener.onReload(this, rendered);
    return true;
  }
  
  /**
   * Called from pressed, released and clicked because platforms differ on which mouse event
   * reports isPopupTrigger. Link items come first, then at most one separator before Back and
   * Forward.
   */
  private void showPopup(MouseEvent e) {
    if(e.isPopupTrigger()) {
      JPopupMenu popup=new JPopupMenu();
      JMenuItem item;
      boolean needsSeparator=false;
      // Copied when the menu opens, so the actions use the link under the pointer at that moment
      // even after an EXITED event clears hoveredLink.
      final URL link=hoveredLink;
      final Browser browser=this;

      if(link!=null) {
        if(listener!=null && listener.canOpenNewWindow(this)) {
          item=new JMenuItem("Open in new window...", 'n');
          popup.add(item);

          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              if(listener!=null)
                listener.onOpenNewWindow(browser, link);
            }
          });
        }

        item=new JMenuItem("Open", 'o');
        popup.add(item);

        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            loadUrl(link);
          }
        });
        needsSeparator=true;
      }

      if(canGoBack()) {
        if(needsSeparator) {
          needsSeparator=false;
          popup.addSeparator();
        }

        item=new JMenuItem("Back", 'b');
        popup.add(item);

        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            goBack();
          }
        });
      }

      if(canGoForward()) {
        if(needsSeparator) {
          needsSeparator=false;
          popup.addSeparator();
        }

        item=new JMenuItem("Forward", 'f');
        popup.add(item);

        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            goForward();
          }
        });
      }

      // With no hovered link and no history in either direction the menu would be empty, so
      // nothing is shown.
      if(popup.getComponentCount()!=0)
        popup.show(e.getComponent(), e.getX(), e.getY());
    }
  }

  // ----------------------------------------------------------------------------------------
  // MouseListener Interface
  // ----------------------------------------------------------------------------------------
  public void mouseClicked(MouseEvent e) {
    showPopup(e);
  }
  
  public void mousePressed(MouseEvent e) {
    showPopup(e);
  }
  
  public void mouseReleased(MouseEvent e) {
    showPopup(e);
  }
  
  public void mouseEntered(MouseEvent e) {
  }
  
  public void mouseExited(MouseEvent e) {
  }
  
  // ----------------------------------------------------------------------------------------
  // HyperlinkListener Interface
  // ----------------------------------------------------------------------------------------
  public void hyperlinkUpdate(HyperlinkEvent e) {
    if(e.getEventType()==HyperlinkEvent.EventType.ENTERED) {
      hoveredLink=e.getURL();

      if(listener!=null)
        listener.onLinkEntered(this, e);
    }
    else if(e.getEventType()==HyperlinkEvent.EventType.EXITED) {
      hoveredLink=null;

      if(listener!=null)
        listener.onLinkExited(this, e);
    }
    else if(e.getEventType()==HyperlinkEvent.EventType.ACTIVATED) {
      // switch displayed frame content
      if(e instanceof HTMLFrameHyperlinkEvent) {
        // Frame links are handled by the HTML document itself, which replaces the target frame's
        // content without adding a history entry.
        HTMLFrameHyperlinkEvent evt=(HTMLFrameHyperlinkEvent)e;
        HTMLDocument doc=(HTMLDocument)super.getDocument();

        doc.processHTMLFrameHyperlinkEvent(evt);
      }
      else {
        URL url=e.getURL();
        // The href text goes through loadLocation, so the file, domain-guessing and listener
        // fallbacks apply to it.
        if(url==null) {
          // no URL: treat the description as a location
          loadLocation(e.getDescription());
        }
        else {
          // regular link
          loadLink(e, url, false);
        }
      }
    }
  }
}

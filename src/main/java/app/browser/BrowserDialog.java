/*
 * Wraps a BrowserFrame in a dialog owned by a frame or another dialog and forwards home, dismiss,
 * closed-state and bookmark-menu calls to it. The short constructors default to the title Web
 * Browser, a 600 by 400 size, no modality and no settings. They turn a URL into its string,
 * keeping null as null, and call markFallback on the frame; the full constructors leave that call
 * out. The static methods only delegate to BrowserFrame, so they work without a dialog instance.
 */
package app.browser;

import java.awt.Component;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;

import app.ui.TransferListener;

  public class BrowserDialog extends JDialog {
    /**
     * Created in both full constructors, which every other constructor reaches, so the forwarding
     * methods below never see it unset.
     */
    BrowserFrame theFrame;

    public BrowserDialog(JFrame parent, String title, BrowserSettings settings, String location, int width, int height, boolean modal) {
      super(parent, title, modal);

      theFrame=new BrowserFrame(this, title, settings, location, width, height);
    }

    public BrowserDialog(JDialog parent, String title, BrowserSettings settings, String location, int width, int height, boolean modal) {
      super(parent, title, modal);

      theFrame=new BrowserFrame(this, title, settings, location, width, height);
    }

    public BrowserDialog(JFrame parent, String location, BrowserSettings settings) {
      this(parent, "Web Browser", settings, location, 600, 400, false);
      
      theFrame.markFallback();
    }
    
    public BrowserDialog(JDialog parent, String location, BrowserSettings settings) {
      this(parent, "Web Browser", settings, location, 600, 400, false);
      
      theFrame.markFallback();
    }
    
    public BrowserDialog(JFrame parent, URL location, BrowserSettings settings) {
      this(parent, location!=null ? location.toString() : null, settings);
    }
    
    public BrowserDialog(JDialog parent, URL location, BrowserSettings settings) {
      this(parent, location!=null ? location.toString() : null, settings);
    }
    
    public BrowserDialog(JFrame parent, String location) {
      this(parent, location , null);
    }

    public BrowserDialog(JDialog parent, String location) {
    	this(parent, location, null);
    }

    public BrowserDialog(JFrame parent, URL location) {
      this(parent, location!=null ? location.toString() : null);
    }
    
    public void goHome() {
      theFrame.goHome();
    }

    public void dismiss() {
      theFrame.dismiss();
    }

    public boolean isClosed() {
      return theFrame.isClosed();
    }

	  public static boolean saveUrl(URL locationUrl, Component parent, TransferListener transferListener) {
	  	return saveUrl(locationUrl, parent, null, transferListener);
		}

	  /**
	   * Saving needs no dialog instance; a null currentDir is passed on to BrowserFrame unchanged.
	   */
	  public static boolean saveUrl(URL locationUrl, Component parent, File currentDir, TransferListener transferListener) {
	  	return BrowserFrame.saveUrlTo(locationUrl, parent, currentDir, transferListener);
		}

	public static void buildBookmarkMenu(JMenu bookmarkMenu, Vector bookmarks, BookmarkMenuListener bookmarkMenuListener) {
		BrowserFrame.buildBookmarkMenu(bookmarkMenu, bookmarks, bookmarkMenuListener);
	}

  public static Vector copyBookmarks(Vector bookmarks) {
    return BrowserFrame.copyBookmarks(bookmarks);
  }

  public void updateBookmarks() {
    theFrame.syncBookmarksMenu();
  }
}

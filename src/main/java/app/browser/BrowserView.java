/*
 * A JFrame that hands all browsing to a BrowserFrame created in its main constructor. Its instance
 * methods forward to that frame, and its static helpers forward to BrowserFrame's static methods.
 * Constructors given only a start URL open a 600 by 400 window titled "Web Browser" and call
 * markFallback on the frame.
 */
package app.browser;

import java.awt.Component;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;

import app.ui.TransferListener;

public class BrowserView extends JFrame { 

  /**
   * Set in the first constructor, which every other constructor chains to, so it is set once
   * construction completes.
   */
  BrowserFrame theFrame;
   
  public BrowserView(String title, BrowserHandler controller, String startUrl, int width, int height) {
	  super(title);
	  
	  theFrame = new BrowserFrame(this, title, controller, startUrl, width, height);
	}
	
	public BrowserView(String startUrl, BrowserHandler controller) {
	  this("Web Browser", controller, startUrl, 600, 400);
	  theFrame.markFallback();
	}
	
	public BrowserView(URL startUrl, BrowserHandler controller) {
	  // A null URL is passed on as a null start address.
	  this((startUrl != null) ? startUrl.toString() : null, controller);
	}
	
	public BrowserView(String startUrl) {
	  this(startUrl, null);
	}
	
	public BrowserView(URL startUrl) {
	  this((startUrl != null) ? startUrl.toString() : null, null);
	}
			
	public void goHome() {
	  theFrame.goHome();
	}
	
	public void updateBookmarks() {
	  theFrame.syncBookmarksMenu();
	}
	
	public void dismiss() {
	  theFrame.dismiss();
	}
	
	public boolean isClosed() {
	  return theFrame.isClosed();
	}

	public static boolean saveUrl(URL url, Component comp, TransferListener controller) {
	  return saveUrl(url, comp, null, controller);
	}
	
	/**
	 * With a null directory this is the same as the three-argument form.
	 */
	public static boolean saveUrl(URL url, Component comp, File currentDir, TransferListener controller) {
    return BrowserFrame.saveUrlTo(url, comp, currentDir, controller);
	}
		
	public static void fillMenu(JMenu menu, Vector bookmarks, BookmarkMenuListener listener) {
	  BrowserFrame.buildBookmarkMenu(menu, bookmarks, listener);
	}
		  
	public static Vector copyBookmarks(Vector bookmarks) {
	  return BrowserFrame.copyBookmarks(bookmarks);
	}

	public static void main(String[] args) {
	  BrowserView browserWindow = new BrowserView((args.length > 0) ? args[0] : null);
		
		// Exiting on close makes closing this standalone window end the process.
		browserWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	} 
}

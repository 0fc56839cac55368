/*
 * Receives the bookmark a user picks from a bookmark menu, such as one filled by
 * BrowserView.fillMenu.
 */
package app.browser;

public interface BookmarkMenuListener {
  
  void openBookmark(Bookmark bookmark);
}

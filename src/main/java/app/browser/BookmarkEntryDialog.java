package app.browser;

import javax.swing.JDialog;

/**
 * Opens the editor for an existing folder, or for a new folder when given only the parent.
 */
public class BookmarkEntryDialog extends BookmarkEditDialog {
  public BookmarkEntryDialog(JDialog parent) {
    super(parent, true);
  }
  
  public BookmarkEntryDialog(JDialog parent, BookmarkFolder folder) {
    super(parent, folder);
  }
}

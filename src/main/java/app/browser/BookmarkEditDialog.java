/*
 * Provides one modal form for editing a bookmark or folder or for creating a new one. Which
 * constructor ran fixes the mode: bookmark set, folder set, or neither, with isFolder choosing the
 * kind. createContent builds name, optional URL, description and, for existing items, date rows,
 * prefilled from the edited object. confirm copies the fields back into an existing bookmark or
 * folder. getBookmark and getFolder return that same object, or in creation mode build a new one
 * from the current field text.
 */
package app.browser;

import java.awt.Component;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import app.ui.Caption;
import app.ui.GridPanel;
import app.ui.OkCancelDialog;

public class BookmarkEditDialog extends OkCancelDialog {
  /**
   * At most one of bookmark and folder is set; when both are null, the dialog creates a new item.
   */
  private Bookmark bookmark;
  private BookmarkFolder folder;
  /**
   * True leaves out the URL row, so urlField stays null for folders.
   */
  private boolean isFolder;
  
  private JTextField nameField;
  private JTextField urlField;
  private JTextArea descriptionArea;

  /**
   * Edits the given bookmark in place; its fields are only written when the dialog is confirmed.
   */
  public BookmarkEditDialog(JDialog parent, Bookmark bookmark) {
    super(parent, "Edit Bookmark", true, false);
      
    this.bookmark=bookmark;
    isFolder=false;
    
    buildLayout();
  }
  
  /**
   * Creation mode leaves bookmark and folder null, so the fields start empty and no date rows
   * appear.
   */
  public BookmarkEditDialog(JDialog parent, boolean isFolder) {
    super(parent, isFolder ? "New Bookmark Folder" : "New Bookmark", true, false);
      
    this.isFolder=isFolder;
      
    buildLayout();
  }
  
  public BookmarkEditDialog(JDialog parent) {
    this(parent, false);
  }
  
  public BookmarkEditDialog(JDialog parent, BookmarkFolder folder) {
    super(parent, "Edit Bookmark Folder", true, false);
      
    this.folder=folder;
    isFolder=true;

    buildLayout();
  }
  
  protected Component createContent() {
    GridPanel grid=new GridPanel();
    // row advances after each row's last component. For an existing bookmark with a last access
    // date the rows are name 0, URL 1, description 2, creation 3 and last access 4; for a new
    // folder they are name 0 and description 1.
    int row=0;
      
    addComponent(grid, new Caption("Name: "), 0, row, 1, 1, 0, 0);
    nameField=new JTextField();
    if(bookmark!=null)
      nameField.setText(bookmark.getTitle());
    else if(folder!=null)
      nameField.setText(folder.getName());
    addComponent(grid, nameField, 1, row++, 1, 1, 100, 0);

    if(!isFolder) {
      addComponent(grid, new Caption("URL: "), 0, row, 1, 1, 0, 0);
      urlField=new JTextField();
      if(bookmark!=null)
        urlField.setText(bookmark.getUrl());
      addComponent(grid, urlField, 1, row++, 1, 1, 100, 0);
    }

    // description
    String description="";
    if(bookmark!=null)
      description=bookmark.getDescription();
    else if(folder!=null)
      description=folder.getDescription();

    descriptionArea=new JTextArea(description, 3, 20);
    JScrollPane scroll=new JScrollPane(descriptionArea);
    scroll.setBorder(BorderFactory.createTitledBorder("Description"));
    addComponent(grid, scroll, 0, row++, 2, 1, 100, 0);
      
    if(bookmark!=null || folder!=null) {
      addComponent(grid, new Caption("Creation: "), 0, row, 1, 1, 0, 0);
      addComponent(grid, new JLabel(bookmark!=null ? "" + bookmark.getCreationDate() : "" + folder.getCreated()), 1, row++, 1, 1, 100, 0);
      
      // Only bookmarks supply a last access date; for a folder date is null and the row is
      // skipped.
      Date date=bookmark!=null ? bookmark.getLastAccessDate() : null;
      if(date!=null) {
        addComponent(grid, new Caption("Last access: "), 0, row, 1, 1, 0, 0);
        addComponent(grid, new JLabel("" + date), 1, row++, 1, 1, 100, 0);
      }
    }
      
    return grid;
  }
  
  /**
   * Only an existing object is updated here. In creation mode nothing is written, and the caller
   * reads the fields through getBookmark or getFolder.
   */
  protected boolean confirm() {
    // write
    if(bookmark!=null) {
      bookmark.setTitle(nameField.getText());
      bookmark.setUrl(urlField.getText());
      bookmark.setDescription(descriptionArea.getText());
    }
    else if(folder!=null) {
      folder.setName(nameField.getText());
      folder.setDescription(descriptionArea.getText());
    }
    
    return super.confirm();
  }
  
  /**
   * Returns the edited bookmark itself; in creation mode each call builds a new Bookmark from the
   * field text.
   */
  public Bookmark getBookmark() {
    if(bookmark!=null)
      return bookmark;

    String title=nameField.getText();
    String url=urlField.getText();
    String description=descriptionArea.getText();
    return new Bookmark(title, url, description);
  }
  
  /**
   * Returns the edited folder itself; otherwise each call builds a new BookmarkFolder from the
   * name and description fields.
   */
  public BookmarkFolder getFolder() {
    if(folder!=null)
      return folder;
      
    String title=nameField.getText();
    String description=descriptionArea.getText();
    return new BookmarkFolder(title, description);
  }
}

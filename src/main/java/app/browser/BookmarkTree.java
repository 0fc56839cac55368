package app.browser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import app.ui.OkCancelDialog;

/**
 * Modal editor for a Vector of bookmarks, folders and separators. The tree works on clones of the
 * items; only Ok writes the edited list back into the Vector, so Cancel leaves it unchanged.
 */
public class BookmarkTree extends OkCancelDialog implements ActionListener {
  /**
   * These texts are also the action commands that actionPerformed compares against, so renaming a
   * label means changing the matching test there too.
   */
  private static final String[] ACTIONS = { "New Bookmark...", "New Folder...", "New Separator", "Edit...", "Rename", "Cut", "Paste", "Delete" };

  private Vector items;
  private DefaultTreeModel model;
  /** The node last cut, waiting to be pasted somewhere else. */
  private DefaultMutableTreeNode cutNode;

  DefaultMutableTreeNode rootNode;
  EditableTree tree;

  public BookmarkTree(JFrame parent, Vector items) {
    super(parent, "Edit Bookmarks", true, false);
    this.items = items;
    buildLayout();
  }

  public BookmarkTree(JDialog parent, Vector items) {
    super(parent, "Edit Bookmarks", true, false);
    this.items = items;
    buildLayout();
  }

  protected Component createContent() {
    rootNode = new DefaultMutableTreeNode("Bookmarks");
    // With asksAllowsChildren set, a node counts as a leaf by its allowsChildren flag. An empty
    // folder therefore still shows as a folder, and a BookmarkNode, built with false, never takes
    // children.
    model = new DefaultTreeModel(rootNode, true);
    tree = new EditableTree(this, model);
    ((DefaultTreeCellRenderer) tree.getCellRenderer()).setLeafIcon(BrowserFrame.bookmarkIcon);
    tree.setEditable(true);
    tree.addMouseListener(new TreeMouseAdapter(this));
    refreshTree();

    JPanel buttons = new JPanel(new GridLayout(0, 1));
    for (int i = 0; i < ACTIONS.length; i++) {
      JButton button = new JButton(ACTIONS[i]);
      button.addActionListener(this);
      buttons.add(button);
    }
    JScrollPane scroll = new JScrollPane(tree);
    scroll.setPreferredSize(new Dimension(300, 300));
    JPanel east = new JPanel(new BorderLayout());
    east.add(buttons, BorderLayout.NORTH);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(scroll, BorderLayout.CENTER);
    panel.add(east, BorderLayout.EAST);
    return panel;
  }

  public void closeEditor() {
    cancel();
  }

  /**
   * Rebuilds the tree from clones of the Vector's items, dropping edits not yet confirmed.
   */
  public void refreshTree() {
    // Only the clones enter the tree. Edits change copies, and the Vector keeps its old items
    // until confirm.
    Vector copy = new Vector();
    for (int i = 0; i < items.size(); i++)
      copy.addElement(((Item) items.elementAt(i)).clone());
    // A cut node belongs to the tree being discarded, so it cannot be pasted into the rebuilt one.
    cutNode = null;
    rootNode.removeAllChildren();
    addNodes(rootNode, copy);
    model.reload();
  }

  private void addNodes(DefaultMutableTreeNode parent, Vector children) {
    // A null child list is treated as an empty folder.
    for (int i = 0; (children != null) && (i < children.size()); i++) {
      Object item = children.elementAt(i);
      if (item instanceof BookmarkFolder) {
        FolderNode node = new FolderNode((BookmarkFolder) item);
        addNodes(node, ((BookmarkFolder) item).getChildren());
        parent.add(node);
      }
      else
        parent.add(new BookmarkNode((Item) item));
    }
  }

  /** Returns the items below parent, giving each folder its children from the tree. */
  private Vector collectItems(DefaultMutableTreeNode parent) {
    Vector result = new Vector();
    for (int i = 0; i < parent.getChildCount(); i++) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) parent.getChildAt(i);
      // The folder's children are rebuilt from the tree before the folder is added, so nesting and
      // order follow the edited tree.
      if (node instanceof FolderNode)
        ((BookmarkFolder) node.getUserObject()).setChildren(collectItems(node));
      result.addElement(node.getUserObject());
    }
    return result;
  }

  protected boolean confirm() {
    // A rename still in progress is committed to its folder first; otherwise the old name would be
    // collected.
    tree.stopEditing();
    // The same Vector object is refilled rather than replaced, so callers holding it see the
    // edited list.
    items.removeAllElements();
    items.addAll(collectItems(rootNode));
    return super.confirm();
  }

  /**
   * Shows the editing menu on the platform's popup trigger, selecting the node under the mouse.
   */
  public boolean checkTriggerPopup(MouseEvent event) {
    if (!event.isPopupTrigger())
      return false;
    TreePath path = tree.getPathForLocation(event.getX(), event.getY());
    if (path != null)
      tree.setSelectionPath(path);
    JPopupMenu popup = new JPopupMenu();
    for (int i = 0; i < ACTIONS.length; i++) {
      JMenuItem item = new JMenuItem(ACTIONS[i]);
      item.addActionListener(this);
      popup.add(item);
    }
    popup.show(tree, event.getX(), event.getY());
    return true;
  }

  /** Double click: a bookmark opens its edit dialog; a folder only toggles, as the tree does. */
  public void activateNode(DefaultMutableTreeNode node) {
    if (node.getUserObject() instanceof Bookmark) {
      // nodeChanged makes the tree redraw the title the dialog may have changed.
      new BookmarkEditDialog(this, (Bookmark) node.getUserObject());
      model.nodeChanged(node);
    }
  }

  /**
   * New entries and pasted ones go into a selected folder (or the root) at its end, otherwise
   * right after the selected entry.
   */
  private void insertNode(DefaultMutableTreeNode node, DefaultMutableTreeNode selected) {
    // The root and folders take the new node as their last child.
    if ((selected == rootNode) || (selected instanceof FolderNode))
      model.insertNodeInto(node, selected, selected.getChildCount());
    else {
      DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selected.getParent();
      // Index plus one places the node right after the selected entry, under the same parent.
      model.insertNodeInto(node, parent, parent.getIndex(selected) + 1);
    }
    TreePath path = new TreePath(node.getPath());
    tree.setSelectionPath(path);
    tree.scrollPathToVisible(path);
  }

  public void actionPerformed(ActionEvent event) {
    String command = event.getActionCommand();
    TreePath path = tree.getSelectionPath();
    // With nothing selected, the root is the target, so new entries go to the end of the top
    // level.
    DefaultMutableTreeNode selected = (path != null) ? (DefaultMutableTreeNode) path.getLastPathComponent() : rootNode;

    if (command.equals("New Bookmark...")) {
      BookmarkEditDialog dialog = new BookmarkEditDialog(this);
      if (dialog.isConfirmed())
        insertNode(new BookmarkNode(dialog.getBookmark()), selected);
    }
    else if (command.equals("New Folder...")) {
      BookmarkEntryDialog dialog = new BookmarkEntryDialog(this);
      if (dialog.isConfirmed())
        insertNode(new FolderNode(dialog.getFolder()), selected);
    }
    else if (command.equals("New Separator"))
      insertNode(new BookmarkNode(new SeparatorItem()), selected);
    else if (command.equals("Paste") && (cutNode != null)) {
      // A pasted node is placed once; after that Paste does nothing until the next Cut.
      insertNode(cutNode, selected);
      cutNode = null;
    }
    // The remaining actions need an entry, not the root.
    else if (selected == rootNode)
      return;
    else if (command.equals("Edit...") && (selected instanceof FolderNode)) {
      new BookmarkEntryDialog(this, (BookmarkFolder) selected.getUserObject());
      model.nodeChanged(selected);
    }
    else if (command.equals("Edit..."))
      activateNode(selected);
    else if (command.equals("Rename"))
      tree.startEditingAtPath(path);
    else if (command.equals("Cut")) {
      // The node leaves the tree and survives only in cutNode. A second Cut replaces it, and
      // refreshTree drops it.
      cutNode = selected;
      model.removeNodeFromParent(selected);
    }
    else if (command.equals("Delete"))
      model.removeNodeFromParent(selected);
  }

  /** A bookmark or separator leaf; EditableTree keeps it from being renamed in place. */
  static class BookmarkNode extends DefaultMutableTreeNode {
    BookmarkNode(Item item) {
      // false: a bookmark or separator never takes children.
      super(item, false);
    }

    public String toString() {
      // A separator has no title and shows as a dashed line.
      return (getUserObject() instanceof Bookmark) ? ((Bookmark) getUserObject()).getTitle() : "--------";
    }
  }

  /** A folder; renaming it in place renames the folder. */
  static class FolderNode extends DefaultMutableTreeNode {
    FolderNode(BookmarkFolder folder) {
      super(folder, true);
    }

    public String toString() {
      return ((BookmarkFolder) getUserObject()).getName();
    }

    /** Called by the tree model with the new name when in-place editing ends. */
    public void setUserObject(Object name) {
      ((BookmarkFolder) getUserObject()).setName(name.toString());
    }
  }
}

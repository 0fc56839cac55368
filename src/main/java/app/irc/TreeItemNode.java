package app.irc;

import javax.swing.tree.DefaultMutableTreeNode;

public class TreeItemNode extends DefaultMutableTreeNode {
  private TreeItem item;

  public TreeItemNode(TreeItem item) {
    super(item.getLabel());
    this.item = item;
  }

  public TreeItem getItem() {
    return item;
  }
}

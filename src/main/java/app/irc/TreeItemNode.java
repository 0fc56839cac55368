/*
 * Tree node whose display value is a panel's title, taken once at construction, while it keeps the
 * panel itself for lookup.
 */
package app.irc;

import javax.swing.tree.DefaultMutableTreeNode;

public class TreeItemNode extends DefaultMutableTreeNode {
  private PanelBase item;

  public TreeItemNode(PanelBase item) {
    super(item.getTitle());
    this.item = item;
  }

  public PanelBase getItem() {
    return item;
  }
}

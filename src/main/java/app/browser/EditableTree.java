package app.browser;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

//==============================================================================
//  EDITABLE TREE
//==============================================================================

/** 
 * This class is required to treat the bookmark nodes and the root node
 * correctly when renaming elements of the bookmark tree, i.e. they should
 * not be editable.
 */
class EditableTree extends JTree {

    /**
     * The root node and bookmark leaves are read-only; all other nodes, such as folders, can be
     * renamed in place.
     */
    private final BookmarkTree bookmarkTree;
    
    EditableTree(BookmarkTree tree, TreeModel model) {
        super(model);
        this.bookmarkTree = tree;
    }

    public boolean isPathEditable(TreePath path) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();

        // The root node is checked by identity, not by type.
        if (node == bookmarkTree.rootNode) {
            return false;
        }
        // Return false for all bookmark nodes, but true for all other nodes
        
        if (node instanceof BookmarkTree.BookmarkNode) {
            return false;
        } else {
            return true;
        }
    }
}

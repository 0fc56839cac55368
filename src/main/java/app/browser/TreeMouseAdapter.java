/*
 * Mouse handling for the bookmark tree. Press, click and release are all first offered to
 * checkTriggerPopup, and a handled press ends there. Otherwise, a left-button double press over a
 * row other than the root activates that node.
 */
package app.browser;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class TreeMouseAdapter extends MouseAdapter {

    private final BookmarkTree bookmarkTree;

    TreeMouseAdapter(BookmarkTree tree) {
        this.bookmarkTree = tree;
    }

    public void mouseClicked(MouseEvent event) {
        bookmarkTree.checkTriggerPopup(event);
    }
    
    public void mousePressed(MouseEvent event) {

        if (bookmarkTree.checkTriggerPopup(event)) {
            return;             
        }
        
        int clicks = event.getClickCount();
        
        // Retrieve left mouse button only
        boolean leftButton = (event.getModifiers() & event.BUTTON1_MASK) == event.BUTTON1_MASK;

        // A click count of exactly 2 is required, so a third rapid press does not activate again.
        if (clicks == 2 && leftButton) {
            // Double-click -> retrieve object under the mouse pointer
            TreePath path = bookmarkTree.tree.getPathForLocation(event.getX(), event.getY());
        
            // The path is null when the pointer is not over any row.
            if (path == null) {
                return;
            }
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();

            if (node == bookmarkTree.rootNode) {
                // No action for root node
                return;
            } else {        
                bookmarkTree.activateNode(node);
            }
        }
    }

    public void mouseReleased(MouseEvent event) {
        bookmarkTree.checkTriggerPopup(event);
    }
}

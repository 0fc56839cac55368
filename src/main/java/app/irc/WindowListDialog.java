/*
 * Modal dialog that lists the titles of a shared Vector of windows and returns the one the user
 * picks. The list model is filled in the same order as the vector, so a list index is also a
 * vector index. getSelectedWindow relies on this. Reads of the vector synchronize on it. A left
 * double-click selects the clicked row and confirms.
 */
package app.irc;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import app.ui.OkCancelDialog;

public class WindowListDialog extends OkCancelDialog {
  private JFrame f_parent;
  private Vector f_windows;
  JList f_list;
  private DefaultListModel f_listModel;

  public WindowListDialog(JFrame parent, Vector windows) {
    super(parent, "Windows", true, false);
    f_parent = parent;
    f_windows = windows;
    buildLayout();
  }

  protected Component createContent() {
    f_listModel = new DefaultListModel();
    // The list is filled before the JList is built. The returned index is the parent's position,
    // or -1 if the parent is not in the vector, which leaves nothing selected.
    int selected = fillWindowList();
    f_list = new JList(f_listModel);
    f_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    f_list.setSelectedIndex(selected);
    f_list.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        // Requires exactly two clicks with button 1. The clicked row is selected first so that the
        // selection used after confirm is the clicked window.
        if (evt.getClickCount() == 2 && (evt.getModifiers()&InputEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK) {
          int index = f_list.locationToIndex(evt.getPoint());
          f_list.setSelectedIndex(index);
          WindowListDialog.super.confirm();
        }
      }
    });
    return new JScrollPane(f_list);
  }

  // Returns the index of the selected window (current parent window)
  private int fillWindowList() {
    // Holds the vector's monitor so that other code synchronizing on it cannot change it between
    // size and elementAt.
    synchronized (f_windows) {
      int selected = -1;
      for (int i = 0; i < f_windows.size(); i++) {
        Window window = (Window) f_windows.elementAt(i);
        if (window == f_parent)
          selected = i;

        // Windows that are neither a Frame nor a Dialog are listed with an empty title.
        String title = "";
        if (window instanceof Frame)
          title = ((Frame)window).getTitle();
        else if (window instanceof Dialog)
          title = ((Dialog)window).getTitle();
        // For channel and query chat windows, the tab name is appended, giving "Title (TabName)".
        // Other window types keep the plain title.
        if (window instanceof ChatWindow) {
          ChatWindow chatWindow = (ChatWindow) window;
          int type = chatWindow.getWindowType();
          ConnectionTab tab = null;
          if (type == ChatWindow.TYPE_CHANNEL)
            tab = chatWindow.getChannelTab();
          else if (type == ChatWindow.TYPE_QUERY)
            tab = chatWindow.getQueryTab();
          if (tab != null)
            title += " (" + tab.getName() + ")";
        }

        f_listModel.addElement(title);
      }
      return selected;
    }
  }

  // Refills the contents of the window list
  public void refresh() {
    // The model is cleared and refilled. The returned index is ignored, so the parent is not
    // reselected.
    f_listModel.removeAllElements();
    fillWindowList();
  }

  protected boolean canConfirm() {
    // Confirming requires a selected row.
    if (f_list.getSelectedIndex() == -1) {
      showError("No window is selected!");
      return false;
    }
    return super.canConfirm();
  }

  public Window getSelectedWindow() {
    synchronized(f_windows) {
      // The list index is used directly as the vector index, inside the same lock the fill uses.
      int selectedIndex = f_list.getSelectedIndex();
      if (selectedIndex == -1)
        return null;
      return (Window) f_windows.elementAt(selectedIndex);
    }
  }
}

/*
 * Edits a bookmark list in the BookmarkTree dialog, checks that the caller's list changes only on
 * Ok, and round-trips the result through XML. The write and read helpers follow the settings file
 * format, and select picks a tree row by its label.
 */
package app.browser;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

import app.cache.CharText;
import app.cache.Markup;
import app.cache.Mode;

public class BookmarkTreeTest {

  /** Writes the list as SettingsStore writes its bookmarks file. */
  static String write(Vector list) {
    StringWriter text = new StringWriter();
    PrintWriter out = new PrintWriter(text);
    out.println("<?xml version=\"1.0\"?><!DOCTYPE bookmarks>\n<bookmarks version=\"1\">");
    // Anything that is neither a Bookmark nor a SeparatorItem is cast to BookmarkFolder, so any
    // other type would throw ClassCastException.
    for (int i = 0; i < list.size(); i++) {
      Object o = list.elementAt(i);
      if (o instanceof Bookmark)
        ((Bookmark) o).writeXml(out, 1);
      else if (o instanceof SeparatorItem)
        ((SeparatorItem) o).writeXml(out, 1);
      else
        ((BookmarkFolder) o).writeXml(out, 1);
    }
    out.println("</bookmarks>");
    out.close();
    return text.toString();
  }

  /** Reads the list back as SettingsStore reads its bookmarks file. */
  static Vector read(String xml) {
    CharText reader = new CharText(xml);
    assertTrue(reader.getErrorMessage(), reader.isValid());
    Vector list = new Vector();
    Vector items = reader.getRoot().getItems();
    for (int i = 0; i < items.size(); i++) {
      // Non-element items of the root are skipped.
      if (!((Mode) items.elementAt(i)).isElement())
        continue;
      Markup e = (Markup) items.elementAt(i);
      // Any tag other than bookmark or separator is read as a folder.
      if (e.getTag().equals("bookmark"))
        list.addElement(Bookmark.read(reader, e));
      else if (e.getTag().equals("separator"))
        list.addElement(SeparatorItem.create(reader, e));
      else
        list.addElement(BookmarkFolder.read(reader, e));
    }
    return list;
  }

  static void select(BookmarkTree editor, String name) {
    // Only visible rows are searched, so a node inside a collapsed folder is never selected; if
    // several rows match, the last one stays selected.
    for (int row = 0; row < editor.tree.getRowCount(); row++) {
      TreePath path = editor.tree.getPathForRow(row);
      if (path.getLastPathComponent().toString().equals(name))
        editor.tree.setSelectionPath(path);
    }
  }

  @Test
  public void editsListAndWritesItBack() throws Exception {
    Vector list = new Vector();
    list.addElement(new Bookmark("Example", "http://example.org/", "an \"example\" & more"));
    list.addElement(new SeparatorItem());
    // done[0] is set only when the BookmarkTree constructor returns, which the test waits for
    // after Ok.
    BookmarkTree[] done = new BookmarkTree[1];
    SwingUtilities.invokeLater(() -> done[0] = new BookmarkTree(new JFrame(), list));
    BookmarkTree editor = Gui.window(BookmarkTree.class);

    Gui.clickLater(editor, "New Folder...");
    BookmarkEntryDialog folderDialog = Gui.window(BookmarkEntryDialog.class);
    Gui.onEdt(() -> {
      ((JTextField) Gui.all(folderDialog, JTextField.class).get(0)).setText("Links");
      Gui.button(folderDialog, "Ok").doClick();
    });
    // Three root children: Example, the separator and the new Links folder.
    Gui.waitFor(() -> editor.rootNode.getChildCount() == 3);
    // Cut and Paste move Example into Links, so only the separator and Links remain at the top
    // level.
    Gui.onEdt(() -> {
      select(editor, "Example");
      Gui.button(editor, "Cut").doClick();
      select(editor, "Links");
      Gui.button(editor, "Paste").doClick();
    });
    assertEquals(2, list.size()); // nothing written before Ok
    Gui.onEdt(() -> Gui.button(editor, "Ok").doClick());
    Gui.waitFor(() -> done[0] != null);
    assertTrue(done[0].isConfirmed());

    // After Ok the list holds the separator followed by Links, with Example as the first child of
    // Links.
    assertEquals(2, list.size());
    assertTrue(list.elementAt(0) instanceof SeparatorItem);
    BookmarkFolder links = (BookmarkFolder) list.elementAt(1);
    assertEquals("Links", links.getName());
    assertEquals("http://example.org/", ((Bookmark) links.getChildren().elementAt(0)).getUrl());

    // Writing the read-back list must give the same XML, and the description keeps its quotes and
    // ampersand.
    String xml = write(list);
    Vector back = read(xml);
    assertEquals(xml, write(back));
    assertEquals("an \"example\" & more", ((Bookmark) ((BookmarkFolder) back.elementAt(1)).getChildren().elementAt(0)).getDescription());
  }
}

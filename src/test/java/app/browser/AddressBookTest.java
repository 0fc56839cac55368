/*
 * Drives the address book dialog through add, remove and pick, then writes the remaining entry as
 * XML and reads it back field by field.
 */
package app.browser;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import app.cache.CharText;
import app.cache.Markup;
import app.cache.Mode;

public class AddressBookTest {

  @Test
  public void addsRemovesAndPicks() throws Exception {
    Vector entries = new Vector();
    entries.addElement(new AddressEntry("Ann", "Smith", "ann@example.org", null, new URL("http://ann.example.org/"), "a <note>"));
    // The same composer is passed twice to the dialog; its second text field later receives the
    // picked address.
    AddressBookOwner composer = new AddressBookOwner(null, "", null, null, false);
    // The dialog is built on the event thread, and Gui.window polls until it is showing.
    SwingUtilities.invokeLater(() -> new AddressBookDialog(composer, composer, entries));
    AddressBookDialog book = Gui.window(AddressBookDialog.class);

    Gui.clickLater(book, "Add...");
    AddressEditDialog edit = Gui.window(AddressEditDialog.class);
    // Only the e-mail field, index 2 in layout order, is filled before Ok; the new entry is
    // appended to the shared entries vector.
    Gui.onEdt(() -> {
      // First name, name, e-mail, short name, homepage
      ((JTextField) Gui.all(edit, JTextField.class).get(2)).setText("bob@example.org");
      Gui.button(edit, "Ok").doClick();
    });
    Gui.waitFor(() -> entries.size() == 2);
    JList list = (JList) Gui.all(book, JList.class).get(0);
    // Removing the entry at index 1 shrinks the vector back to one entry and leaves nothing
    // selected.
    Gui.onEdt(() -> {
      list.setSelectedIndex(1);
      Gui.button(book, "Remove").doClick();
    });
    assertEquals(1, entries.size());
    assertEquals(-1, list.getSelectedIndex());
    // Ok with Ann selected copies her address into the composer's second text field.
    Gui.onEdt(() -> {
      list.setSelectedIndex(0);
      Gui.button(book, "Ok").doClick();
    });
    assertEquals("ann@example.org", ((JTextField) Gui.all(composer.getContentPane(), JTextField.class).get(1)).getText());

    StringWriter text = new StringWriter();
    PrintWriter out = new PrintWriter(text);
    // A minimal document whose addressbook root holds one entry written at indent 1.
    out.println("<?xml version=\"1.0\"?><!DOCTYPE addressbook>\n<addressbook>");
    ((AddressEntry) entries.elementAt(0)).writeXml(out, 1);
    out.println("</addressbook>");
    out.close();
    CharText reader = new CharText(text.toString());
    assertTrue(reader.isValid());
    AddressEntry back = null;
    // Takes the first root child that is an element, passing over non-element items.
    for (int i = 0; back == null; i++)
      if (((Mode) reader.getRoot().getItems().elementAt(i)).isElement())
        back = AddressEntry.read(reader, (Markup) reader.getRoot().getItems().elementAt(i));
    assertEquals("Ann", back.getFirstName());
    assertEquals("Smith", back.getName());
    assertEquals("ann@example.org", back.getAddress());
    // The notes round-trip a literal '<', and the absent short name reads back as null.
    assertEquals("a <note>", back.getNotes());
    assertEquals(new URL("http://ann.example.org/"), back.getHomepage());
    assertNull(back.getShortName());
  }
}

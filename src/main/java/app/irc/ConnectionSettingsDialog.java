/*
 * Modal dialog that edits a ConnectionTab's name, description, notes and codepage. The fields are
 * prefilled from the tab. Changes are written back only in canConfirm, after the name and codepage
 * pass validation. SettingsStore.ENCODING_NAMES is read as pairs: even indexes are the labels
 * shown in the editable codepage combo, and odd indexes are the charset names stored on the tab.
 */
package app.irc;

import java.awt.Component;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import app.ui.Caption;
import app.ui.GridPanel;
import app.ui.OkCancelDialog;

public class ConnectionSettingsDialog extends OkCancelDialog {
  private ConnectionTab f_tab;
  private JTextField f_name;
  private JTextField f_description;
  private JTextArea f_notes;
  private JComboBox f_codepage;

  public ConnectionSettingsDialog(JFrame parent, ConnectionTab tab) {
    super(parent, "Connection Tab Settings", true, false);
    f_tab = tab;
    buildLayout();
  }

  protected Component createContent() {
    GridPanel sidePanel = new GridPanel();
    int row = 0;

    addComponent(sidePanel, new Caption("Name: "), 0, row, 1, 1, 0, 0);
    f_name = new JTextField(f_tab.getName(), 20);
    addComponent(sidePanel, f_name, 1, row++, 1, 1, 100, 0);

    addComponent(sidePanel, new Caption("Description: "), 0, row, 1, 1, 0, 0);
    f_description = new JTextField(f_tab.getInfo(), 20);
    addComponent(sidePanel, f_description, 1, row++, 1, 1, 100, 0);

    f_notes = new JTextArea(f_tab.getNotes(), 3, 20);
    JComponent scrollPane = new JScrollPane(f_notes);
    scrollPane.setBorder(BorderFactory.createTitledBorder("Notes"));
    addComponent(sidePanel, scrollPane, 0, row++, 2, 1, 100, 0);

    addComponent(sidePanel, new JLabel("Codepage: "), 0, row, 1, 1, 0, 0);
    Vector codepages = new Vector();
    // Stepping by 2 collects only the labels, so combo index k corresponds to array entries 2k
    // (label) and 2k+1 (charset name).
    for (int i = 0; i < SettingsStore.ENCODING_NAMES.length; i += 2)
      codepages.addElement(SettingsStore.ENCODING_NAMES[i]);
    f_codepage = new JComboBox(codepages);
    f_codepage.setEditable(true);
    // If the tab's stored codepage is not one of the labels, the editable combo shows it as text
    // with no list index. canConfirm then takes it as typed.
    f_codepage.setSelectedItem(f_tab.getCodepage());
    addComponent(sidePanel, f_codepage, 1, row++, 1, 1, 100, 0);

    return sidePanel;
  }

  protected boolean canConfirm() {
    // Tab name
    String name = f_name.getText();
    if (name == null || name.length() == 0) {
      showError("Invalid tab name!");
      return false;
    }

    // Codepage
    String codepage;
    int selectedIndex = f_codepage.getSelectedIndex();
    // An index of -1 means the text was typed or matches no label, so the raw item is used as the
    // charset name.
    if (selectedIndex == -1) {
      codepage = (String) f_codepage.getSelectedItem();
      if (codepage == null) {
        showError("No codepage is selected");
        return false;
      }
    }
    else {
      // Maps the combo index to the charset half of the pair, e.g. index 1 reads element 3.
      codepage = SettingsStore.ENCODING_NAMES[2*selectedIndex+1];
    }
    // Checked before any setter runs, so an unsupported codepage leaves the tab unchanged.
    if (!f_tab.isValidCharset(codepage)) {
      showError("The selected codepage is not supported on this system!");
      return false;
    }
    // Compared against the old value before setCodepage overwrites it. The notice only informs the
    // user and does not block saving.
    if (!f_tab.getCodepage().equalsIgnoreCase(codepage))
      showInfo("Please reconnect to use the new codepage.");
    // Modify the tab
    f_tab.setName(name);
    f_tab.setInfo(f_description.getText());
    f_tab.setNotes(f_notes.getText());
    f_tab.setCodepage(codepage);
    return true;
  }
}

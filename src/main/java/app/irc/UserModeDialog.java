/*
 * Modal dialog showing one checkbox per user mode and writing the ticked modes to the
 * IrcConnection as a bit mask. createContent takes modes from IrcConnection's parallel
 * USER_MODE_CHARS, USER_MODE_NAMES and USER_MODE_VALUES arrays. When the connection reports its
 * mode letters, only those modes are kept, in table order. The kept arrays stay in fields that
 * saveModes later indexes by checkbox position. confirm saves only after the inherited confirm
 * succeeds.
 */
package app.irc;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

import app.debug.Debug;
import app.ui.OkCancelDialog;

public class UserModeDialog extends OkCancelDialog {
  private IrcConnection f_connection;
  private int f_count;
  private char[] f_modeChars;
  private String[] f_modeNames;
  private int[] f_modeValues;
  private JCheckBox[] f_checkBoxes;

  public UserModeDialog(JFrame parent, IrcConnection connection) {
    super(parent, "User Mode", true, false);
    // Names and values are indexed together, so a length mismatch is logged in debug builds. The
    // chars array is not checked here.
    if (Debug.enabled) {
      if (IrcConnection.USER_MODE_NAMES.length != IrcConnection.USER_MODE_VALUES.length)
        Debug.log("Wrong user modes!");
    }
    f_connection = connection;
    buildLayout();
  }

  protected Component createContent() {
    // Fill arrays with the known modes that are available
    String availableModes = f_connection.getUserModes();
    if (availableModes != null) {
      f_count = 0;
      // Arrays are sized for the whole table, but only the first f_count slots are filled and
      // later read.
      f_modeChars = new char[IrcConnection.USER_MODE_CHARS.length];
      f_modeNames = new String[f_modeChars.length];
      f_modeValues = new int[f_modeChars.length];
      for (int i = 0; i < IrcConnection.USER_MODE_CHARS.length; i++)
        if (availableModes.indexOf(IrcConnection.USER_MODE_CHARS[i]) != -1) {
          f_modeChars[f_count] = IrcConnection.USER_MODE_CHARS[i];
          f_modeNames[f_count] = IrcConnection.USER_MODE_NAMES[i];
          f_modeValues[f_count] = IrcConnection.USER_MODE_VALUES[i];
          f_count++;
        }

      // Reverse check: letters the server offers that are not in the table are logged in debug
      // builds, and those modes get no checkbox.
      if (Debug.enabled) {
        for (int i = 0; i < availableModes.length(); i++) {
          char mode = availableModes.charAt(i);
          boolean found = false;
          for (int j = 0; j < IrcConnection.USER_MODE_CHARS.length; j++)
            if (IrcConnection.USER_MODE_CHARS[j] == mode) {
              found = true;
              break;
            }
          if (!found)
            Debug.log("Unknown user mode: " + mode);
        }
      }
    }

    else {  // No available user modes info
      // With no mode info, the full tables are used directly. They are only read here.
      f_count = IrcConnection.USER_MODE_CHARS.length;
      f_modeChars = IrcConnection.USER_MODE_CHARS;
      f_modeValues = IrcConnection.USER_MODE_VALUES;
      f_modeNames = IrcConnection.USER_MODE_NAMES;
    }
    // Create dialog with proper number of components
    int columns = 2;
    // The row count is rounded: 5 modes give 2.5, which rounds to 3 rows, and 3 modes give 1.5,
    // which rounds to 2 rows.
    int rows = (int) Math.round(f_count/(double)columns);
    Container panel = new JPanel(new GridLayout(rows, columns));
    int userModeFlags = f_connection.getUserModeFlags();
    f_checkBoxes = new JCheckBox[f_count];
    for (int i = 0; i < f_count; i++) {
      f_checkBoxes[i] = new JCheckBox(f_modeNames[i]);
      // A box is ticked only when every bit of that mode's value is set in the current flags.
      if ((userModeFlags & f_modeValues[i]) == f_modeValues[i])
        f_checkBoxes[i].setSelected(true);
      panel.add(f_checkBoxes[i]);
    }

    return panel;
  }

  public void saveModes() {
    // The mask starts at zero, so bits of modes that have no checkbox are not carried over into
    // the saved flags.
    int modeFlags = 0;
    for (int i = 0; i < f_checkBoxes.length; i++)
      if (f_checkBoxes[i].isSelected())
        modeFlags |= f_modeValues[i];
    f_connection.setUserModeFlags(modeFlags);
  }

  protected boolean confirm() {
    if (super.confirm()) {
      saveModes();
      return true;
    }
    return false;
  }
}

/*
 * Modal dialog that shows a caller-owned Vector of AddressEntry objects, lets the user add and
 * remove entries, and on OK sends the selected addresses to the owner. The Vector is changed in
 * place, so whoever passed it in sees every addition and removal. AddressListModel keeps no copy
 * and reads the Vector through the dialog on each call. For that reason, every change to the
 * Vector is followed by a model event, so the JList repaints from current data.
 */
package app.browser;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import app.ui.GridPanel;
import app.ui.OkCancelDialog;

public class AddressBookDialog extends OkCancelDialog {

    private AddressBookOwner owner;

    private Vector entries;

    private JList contactList;

    private AddressListModel listModel;

    private JButton addButton;
    private JButton removeButton;

    public AddressBookDialog(JFrame parent, AddressBookOwner owner, Vector entries) {
        super(parent, "Address Book", true, false);
        this.owner = owner;
        this.entries = entries;
        buildLayout();
    }

    protected Component createContent() {
        GridPanel grid = new GridPanel();
        int row = 0;

        listModel = new AddressListModel(this);
        contactList = new JList(listModel);
        contactList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // row advances after the list and again after Remove, so Add and Remove are both placed
        // with row 1.
        addComponent(grid, new JScrollPane(contactList), 0, row++, 2, 1, 100, 0);

        addButton = new JButton("Add...");
        addButton.setMnemonic('a');
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addEntry();
            }
        });

        addComponent(grid, addButton, 0, row, 1, 1, 100, 0);

        removeButton = new JButton("Remove");
        removeButton.setMnemonic('r');
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeSelected();
            }
        });

        addComponent(grid, removeButton, 1, row++, 1, 1, 100, 0);

        contactList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateRemoveButton();
            }
        });

        // Nothing is selected yet, so Remove starts out disabled.
        updateRemoveButton();
        return grid;
    }

    /**
     * Enables Remove only while at least one row is selected. It runs on every selection change,
     * after an add and after a removal.
     */
    private void updateRemoveButton() {
        int[] selected = contactList.getSelectedIndices();
        if (selected == null || selected.length == 0) {
            removeButton.setEnabled(false);
        } else {
            removeButton.setEnabled(true);
        }
    }

    private void addEntry() {
        AddressEditDialog dialog = new AddressEditDialog(this);
        
        // Only a confirmed edit dialog produces an entry.
        if (dialog.isConfirmed()) {
            AddressEntry newEntry = dialog.toAddress();
            // The entry is appended, which is what entryAdded assumes when it reports the last
            // index as inserted.
            entries.addElement(newEntry);
            listModel.entryAdded();
            updateRemoveButton();
        }
    }

    private void removeSelected() {
        int[] selected = contactList.getSelectedIndices();
        int oldSize = entries.size();

        // The size was taken before the removal, so the refresh below can still cover rows that
        // are about to disappear.
        if (selected == null) {
            return;
        }
        
        // Copy all elements to be removed into a second vector
        
        Vector toRemove = new Vector();
        
        // Objects are collected first because removing by index one at a time would shift later
        // rows. With [1,3] selected, removing row 1 first would move old row 3 to index 2.
        for (int i = 0; i < selected.length; i++) {
            toRemove.addElement(entries.elementAt(selected[i]));
        }
        // Matching uses equals. AddressEntry keeps the identity test from Object, so only the
        // chosen instances are removed.
        entries.removeAll(toRemove);
        // Clearing the selection drops indices that point at shifted rows, and it disables Remove
        // through the listener.
        contactList.clearSelection();
        listModel.contentsChanged(0, oldSize - 1);
        updateRemoveButton();
    }

    /**
     * Refuses OK with an error while no address is selected.
     */
    protected boolean canConfirm() {
        int[] selected = contactList.getSelectedIndices();
        if (selected == null || selected.length == 0) {
            showError("No address is selected!");
            return false;
        } else {
            return true;
        }
    }

    protected boolean confirm() {
        if (super.confirm()) {
            // Copy selected addresses into string and inform owner
            int[] selected = contactList.getSelectedIndices();
            String toStr = "";
            boolean firstTo = true;
            
            // getSelectedIndices returns indices in ascending order, so the addresses join in list
            // order with no spaces. Selecting a@x and b@y gives "a@x,b@y".
            for (int i = 0; i < selected.length; i++) {
                AddressEntry entry  = (AddressEntry)entries.elementAt(selected[i]);
                
                if (!firstTo) {
                    toStr += ",";
                }  else {
                    firstTo = false;
                }
                toStr += entry.getAddress();
            }
            owner.setTo(toStr);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A live view over dialog.entries. Its size and rows always reflect the Vector as it is at the
     * moment of the call.
     */
    static class AddressListModel extends AbstractListModel {

        private final AddressBookDialog dialog;
        
        AddressListModel(AddressBookDialog dialog) {
            this.dialog = dialog;
        }
        
        public int getSize() {
            return dialog.entries.size();
        }

        /**
         * The label is built from the non-null names followed by the address. "Ann", "Lee", "a@x"
         * gives "Ann Lee a@x"; with no first name it gives "Lee a@x"; with no names it gives just
         * the address.
         */
        public Object getElementAt(int index) {
            AddressEntry entry = (AddressEntry)dialog.entries.elementAt(index);
            String firstName = entry.getFirstName();
            String name = entry.getName();
            
            if (firstName != null) {
                String text = firstName;
                if (name != null) {
                    text += (" " + name);
                }
                return text + " " + entry.getAddress();
            } else if (name != null) {
                return name + " " + entry.getAddress();
            } else {
                return entry.getAddress();
            }
        }

        /**
         * Reports one row inserted at the last index. After a fourth entry is appended, the
         * interval is [3,3].
         */
        public void entryAdded() {
            int size = dialog.entries.size();
            fireIntervalAdded(this, size - 1, size - 1);
        }

        /**
         * Exposes the protected fireContentsChanged so that the dialog can report a changed row
         * range.
         */
        public void contentsChanged(int firstIndex, int lastIndex) {
            dialog.listModel.fireContentsChanged(dialog.listModel, firstIndex, lastIndex);
        }
    }
}

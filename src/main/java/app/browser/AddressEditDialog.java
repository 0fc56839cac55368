/*
 * Dialog for entering or editing an address entry. createContent builds the fields and fills them
 * from the given entry, canConfirm checks the e-mail and any homepage, and toAddress builds a new
 * AddressEntry from the current field values without touching the one passed in. The fields exist
 * only after createContent has run.
 */
package app.browser;

import java.awt.Component;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import app.debug.Debug;
import app.ui.Caption;
import app.ui.GridPanel;
import app.ui.OkCancelDialog;

public class AddressEditDialog extends OkCancelDialog { 	

	private AddressEntry address;
	private JTextField firstNameField;
	private JTextField nameField;
	private JTextField emailField;
	private JTextField shortNameField;
	private JTextField homepageField;
	private JTextArea notesArea;
		
	public AddressEditDialog(JDialog frame, AddressEntry address) {
	  super(frame, "Address", true, false);
	  // Stored before buildLayout so the content can be filled from this entry.
	  this.address = address;
		buildLayout();
	}
	
	/**
	 * With no entry, every field starts empty, for adding a new address.
	 */
	public AddressEditDialog(JDialog frame) {
	  this(frame, null);
	}
	
	protected Component createContent() {
	  GridPanel gridPanel = new GridPanel();
		
		int y = 0;
		addToGrid(gridPanel, new Caption("First name: "), 0, y, 1, 1, 0, 0);
		firstNameField = new JTextField(20);
		addToGrid(gridPanel, firstNameField, 1, y++, 1, 1, 100, 0);

		addToGrid(gridPanel, new Caption("Name: "), 0, y, 1, 1, 0, 0);
		nameField = new JTextField(20);
		addToGrid(gridPanel, nameField, 1, y++, 1, 1, 100, 0);
		
		addToGrid(gridPanel, new Caption("E-Mail: "), 0, y, 1, 1, 0, 0);
		emailField = new JTextField(20);
		addToGrid(gridPanel, emailField, 1, y++, 1, 1, 100, 0);
		
		addToGrid(gridPanel, new Caption("Short name: "), 0, y, 1, 1, 0, 0);
		shortNameField = new JTextField(20);
		addToGrid(gridPanel, shortNameField, 1, y++, 1, 1, 100, 0);
		
		addToGrid(gridPanel, new Caption("Homepage: "), 0, y, 1, 1, 0, 0);
		homepageField = new JTextField(20);
		addToGrid(gridPanel, homepageField, 1, y++, 1, 1, 100, 0);

    notesArea = new JTextArea(3, 20);		
		
		JComponent uiContainer = new JScrollPane(notesArea);
		uiContainer.setBorder(BorderFactory.createTitledBorder("Notes"));	

    // The notes scroll pane spans both grid columns beneath the captioned fields.
    addToGrid(gridPanel, uiContainer, 0, y++, 2, 1, 100, 0);

		
		if (address != null) {
		  firstNameField.setText(address.getFirstName());
		  nameField.setText(address.getName());
		  emailField.setText(address.getAddress());
		  shortNameField.setText(address.getShortName());
		  // The homepage is shown as the URL's text, or left empty when the entry has none.
		  homepageField.setText((address.getHomepage() != null) ? address.getHomepage().toString() : null);
		  notesArea.setText(address.getNotes());
		}
		
		return gridPanel;
	}
	
	/**
	 * The e-mail address and a given homepage are validated. The other fields may stay empty.
	 */
	protected boolean canConfirm() {
	  if (!AddressEntry.isValidEmail(emailField.getText())) {
	    showError("Invalid e-mail address!");
	    return false;
	  }
	  // The homepage is parsed only when the field is non-empty, so leaving it blank is accepted.
	  if (nullIfEmpty(homepageField.getText()) != null) {
	    try {
	      new URL(homepageField.getText());
	    } catch (Exception e) {
	      showError("Invalid homepage address!");
	      return false;
	    }
	  }
	  return true;
	}
	
	private String nullIfEmpty(String value) {
	  // Turns only the empty string into null, so "" becomes null but " " is kept as is, since
	  // nothing is trimmed.
	  return ((value == null) || (value.length() != 0)) ? value : null;	  
	}
	
	public AddressEntry toAddress() {
	  String firstName = nullIfEmpty(firstNameField.getText());
	  String name = nullIfEmpty(nameField.getText());
	  // Not passed through nullIfEmpty; canConfirm has already required a valid address before a
	  // confirm.
	  String mail = emailField.getText();
	  String shortName = nullIfEmpty(shortNameField.getText());
	  String urlString = nullIfEmpty(homepageField.getText());
	  URL homepage = null;
	  String notes = nullIfEmpty(notesArea.getText());
	  
	  if (urlString != null) {
	    try {
	      // If parsing fails here, the homepage stays null; the stack trace is printed only when
	      // debugging is enabled.
	      homepage = new URL(urlString);
	    } catch (Exception e) {
	      if (Debug.enabled) {
	        e.printStackTrace();
	      }
	    }
	  }
	  return new AddressEntry(firstName, name, mail, shortName, homepage, notes);
	}
}

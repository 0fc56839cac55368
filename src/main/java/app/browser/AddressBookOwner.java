/*
 * Builds a mail compose window with From and To fields, optional mail server and port rows, a
 * subject and a body, plus Send and Cancel buttons. The optional address book decides two things:
 * whether a Choose button appears, and whether delivery goes through its sendMail or straight to
 * the server typed into this window. Send checks From and To on the calling thread, disables every
 * field, then delivers on a background thread. handleSendResult then either re-enables the fields
 * and shows the error, or closes the window. While the fields are disabled, closeWindow() beeps
 * instead of closing.
 */
package app.browser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import app.ui.AppFrame;
import app.ui.Caption;
import app.ui.GridPanel;
import app.ui.NumberField;
import app.ui.ResultListener;
import app.value.XmlEscaper;

public class AddressBookOwner extends AppFrame {

  /**
   * When null, an editable From field is shown. Otherwise this address is shown as a fixed label
   * and used as the sender.
   */
  private String fromAddress;
  private String body;
  /**
   * May be null; then no Choose button is shown, the server and port rows appear, and sending goes
   * directly to the typed server.
   */
  NavigationModel addressBook;
  
  /**
   * This and references are passed to the mailer only when a setter has given them a value.
   */
  private String inReplyTo;
  private String references;
  /**
   * Mirrors the last setFieldsEnabled call; it is false while a send is running, which makes
   * closeWindow() refuse to close.
   */
  private boolean enabled = true;
  private JButton sendButton;
  private JButton cancelButton;
  private JTextArea bodyArea;
  private JTextField fromField;
  private JTextField toField;
  private JButton chooseButton;
  private JTextField serverField;
  private NumberField portField;
  private JButton checkButton;
  private JTextField subjectField;  
  
  private final int WIDTH = 600;
  private final int HEIGHT = 400;
  
  /**
   * The UI is built at once, so with showNow false, callers can fill it through setTo, setSubject
   * and setBody before calling showWindow.
   */
  public AddressBookOwner(String from, String body, NavigationModel addressBook, ResultListener listener, boolean showNow) {
    super("Mail Composer", listener);
    this.fromAddress = from;
    this.body = body;
    this.addressBook = addressBook;
    buildUi();
    if (showNow) {
      showWindow(); 
    }
  }

  /**
   * All the shorter constructors below end here, so each of them shows the window immediately.
   */
  public AddressBookOwner(String from, String body, NavigationModel addressBook, ResultListener listener) {
    this(from, body, addressBook, listener, true);
  }

  public AddressBookOwner(String from, String body, NavigationModel addressBook) {
    this(from, body, addressBook, null);
  }
  
  public AddressBookOwner(String from, String body, ResultListener listener) {
    this(from, body, null, listener);
  }
  
  public AddressBookOwner(String from, String body) {
    this(from, body, null, null);
  }
    
  /**
   * The grid has three columns, and row is incremented only with the last cell of a row. For
   * example, From is row 0, To row 1, the separator row 2, and the server row 3 when it is
   * present.
   */
  private void buildUi() { 
    // Closing from the window frame goes through closeWindow(), so it is blocked during a send
    // just like Cancel.
    addWindowListener(new WindowAdapter() {
       public void windowClosing(WindowEvent e) { 
          closeWindow(); 
       }
    });
	
	  Container contentPane = getContentPane();
		
    int row = 0;
		GridPanel gridPanel = new GridPanel();
		addToGrid(gridPanel, new Caption("From: "), 0, row, 1, 1, 0, 0);
		if (fromAddress == null) {		
	    fromField = new JTextField();
	    addToGrid(gridPanel, fromField, 1, row++, 2, 1, 100, 0);
	  } else {
	    addToGrid(gridPanel, new JLabel(fromAddress), 1, row++, 2, 1, 100, 0);
	  }
		addToGrid(gridPanel, new Caption("To: "), 0, row, 1, 1, 0, 0);
		toField = new JTextField();
		
		// The Choose button needs an address book that reports itself available; otherwise the To
		// field spans two columns.
		if ((addressBook != null) && (addressBook.isAvailable())) {
      addToGrid(gridPanel, toField, 1, row, 1, 1, 100, 0);

      chooseButton = new JButton("Choose...");
      chooseButton.setMnemonic('h');
      chooseButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		      chooseAddress();
		    }
		  });
      addToGrid(gridPanel, chooseButton, 2, row++, 1, 1, 0, 0);				
		 
	  } else {
	    addToGrid(gridPanel, toField, 1, row++, 2, 1, 100, 0);
	  }
	  
	  addToGrid(gridPanel, new JSeparator(), 0, row++, 3, 1, 100, 0);
	  
	  // This is the same condition send() tests, so serverField and portField are always created
	  // whenever send reads them.
	  if ((addressBook == null) || (!addressBook.hasSmtpServer())) {
		  addToGrid(gridPanel, new Caption("Mail server: "), 0, row, 1, 1, 0, 0);
		  serverField = new JTextField();
		  addToGrid(gridPanel, serverField, 1, row, 1, 1, 100, 0);

      checkButton = new JButton("Check...");
      checkButton.setMnemonic('h');
      checkButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		      checkServer();
		    }
		  });
      // Given a height of two grid rows, so it sits beside both the server row and the port row.
      addToGrid(gridPanel, checkButton, 2, row++, 1, 2, 0, 0);

      addToGrid(gridPanel, new Caption("Port: "), 0, row, 1, 1, 0, 0);
      portField = new NumberField(SmtpMailer.DEFAULT_PORT);
		  addToGrid(gridPanel, portField, 1, row++, 1, 1, 100, 0);		  
	    addToGrid(gridPanel, new JSeparator(), 0, row++, 3, 1, 100, 0);
	  }
	  
	  addToGrid(gridPanel, new Caption("Subject: "), 0, row, 1, 1, 0, 0);
		subjectField = new JTextField();
		addToGrid(gridPanel, subjectField, 1, row++, 2, 1, 100, 0);

		contentPane.add("North", gridPanel);
		
		// The body is wrapped once here; send takes whatever the area then holds, without wrapping
		// it again.
		bodyArea = new JTextArea(SmtpMailer.wrap(body));
		
		// Keeps the current font size but switches to a monospaced face, so the wrapped lines line
		// up.
		bodyArea.setFont(new Font("Monospaced", Font.PLAIN, bodyArea.getFont().getSize()));
    // Places the caret at the start so the body opens scrolled to the top.
    bodyArea.setCaretPosition(0);
    JScrollPane jsp = new JScrollPane(bodyArea);
		contentPane.add("Center", jsp);
		
	 	JPanel buttonPanel = new JPanel();
	 	sendButton = new JButton("Send");
	 	cancelButton = new JButton("Cancel");
	 	
	 	buttonPanel.add(sendButton);
	 	buttonPanel.add(cancelButton);
 	  sendButton.setDefaultCapable(true);
    sendButton.setMnemonic('s');
 	  sendButton.addActionListener(new ActionListener() {					
		  public void actionPerformed(ActionEvent e) {
		    send();
		  }
	  });

    cancelButton.setMnemonic('c');
 	  cancelButton.addActionListener(new ActionListener() {					
		  public void actionPerformed(ActionEvent e) {
		    cancel();
		  }
	  });
	  
	  contentPane.add("South", buttonPanel);
	}
	
	protected void showWindow() {
    setSize(WIDTH, HEIGHT);
		setVisible(true);		
	}
	
	/**
	 * The From field, Choose, server, Check and port components exist only in some layouts, hence
	 * the null checks.
	 */
	private void setFieldsEnabled(boolean value) {
	  if (fromField != null) {
	    fromField.setEnabled(value);
	  }
    toField.setEnabled(value);
    if (chooseButton != null) {
      chooseButton.setEnabled(value);
    }
    if (serverField != null) {
      serverField.setEnabled(value);
    }
    if (checkButton != null) {
      checkButton.setEnabled(value);
    }
    if (portField != null) {
      portField.setEnabled(value);
    }
    subjectField.setEnabled(value);
    bodyArea.setEnabled(value);
    sendButton.setEnabled(value);
    cancelButton.setEnabled(value);
    enabled = value;
	}
	
	public void setTo(String to) {
	  toField.setText(to);
	}
	
	public void setSubject(String subject) {
	  subjectField.setText(subject);
	}
	
	public void setBody(String body) {
	  bodyArea.setText(body);
	}
	
	public void setInReplyTo(String line) {
	  inReplyTo = line;
	}
	
	public void setReferences(String line) {
	  references = line;
	}
	
	/**
	 * An empty or null server shows "No server specified!" without probing. probeServer runs on
	 * the calling thread, which from the Check button is the event thread.
	 */
	public static void showServerCheck(Component parent, String server, int port) {
	  if ((server == null) || (server.length() == 0)) {
      JOptionPane.showMessageDialog(parent, "No server specified!", "Check Server", JOptionPane.ERROR_MESSAGE);	    
	  } else {
	    if (!SmtpMailer.probeServer(server, port)) {
	      JOptionPane.showMessageDialog(parent, "Server not reachable!", "Check Server", JOptionPane.ERROR_MESSAGE);      
	    } else {
	      JOptionPane.showMessageDialog(parent, "The check was successful.", "Check Server", JOptionPane.INFORMATION_MESSAGE);	            
	    }
	  }
	}
	
	private void checkServer() {
	  showServerCheck(this, serverField.getText(), portField.getValue());
	}
		
	private void chooseAddress() {
	  if (addressBook != null) {
	    addressBook.openAddressBook(this);
	  }
	}
	
	private void send() {
	  // The sender comes from the editable field when there is one, otherwise from the fixed
	  // address.
	  String from = (fromField != null) ? fromField.getText() : fromAddress;
	  String to = toField.getText();
	  String subject = subjectField.getText();
	  String body = bodyArea.getText();
	  
	  // Only From and To are trimmed, so a To of "  " becomes empty and reports "To address is
	  // missing!". The subject and body pass through unchanged.
	  if (from != null) {
	    from = from.trim();
	  }
	  if (to != null) {
	    to = to.trim();
	  }
	  if ((from == null) || (from.length() == 0)) {	    
	    showError("From address is missing!");
	  } else if ((to == null) || (to.length() == 0)) {
	    showError("To address is missing!");
	  } else {
      // The mailer and its reply headers are set up before choosing a route, so both delivery
      // paths send the same message.
      final SmtpMailer smtpMailer = new SmtpMailer(from, to, subject, body);
      if (inReplyTo != null) {
        smtpMailer.setInReplyTo(inReplyTo);
      }
      if (references != null) {
        smtpMailer.setReferences(references);
      }
      // The server fields are read whenever they are shown (see buildUi). Otherwise delivery goes
      // through sendMail().
      if ((addressBook == null) || (!addressBook.hasSmtpServer())) {
        final String server = serverField.getText();
        final int port = portField.getValue();
        if ((server == null) || (server.length() == 0)) {
          showError("No server specified!");
        } else {
          // Fields are disabled before the thread starts, so a second Send cannot begin while the
          // first is running.
          setFieldsEnabled(false);
          new Thread() {
            public void run() {
            
              int err = smtpMailer.sendMail(server, port);              
              handleSendResult(smtpMailer, err);
            }
          }.start();
        }
      } else {
        setFieldsEnabled(false);
        new Thread() {
          public void run() {
            int err = addressBook.sendMail(smtpMailer);
            handleSendResult(smtpMailer, err);
          }
        }.start();
      }
	  }
	}
	  
	/**
	 * An error code of 0 means success; any other code is turned into text by the mailer.
	 */
	private void handleSendResult(SmtpMailer smtpMailer, int err) {
    if (err != 0) {
      String errMsg = smtpMailer.errorMessage(err);
      setFieldsEnabled(true);
      showError(errMsg);
    } else {
      // Uses closeWindow(false) because the fields are still disabled here, and the guarded
      // closeWindow() would only beep.
      closeWindow(false);
    }
	}
	  	
	private void cancel() {
    closeWindow();
  }

  /**
   * With ok true, closing goes through the guarded closeWindow(); with false, it closes
   * unconditionally.
   */
  public void closeWindow(boolean ok) {
    if (ok) {
      closeWindow();
    } else {
      super.closeWindow();
    }
  }
  
  /**
   * While a send has the fields disabled, this beeps and leaves the window open.
   */
  public void closeWindow() {
    if (enabled) {
      super.closeWindow();
    } else { 
	    XmlEscaper.beep2();
	  }
  }
  
  protected void showError(String errMsg) {
    showErrorDialog(errMsg, getTitle() + " Error");
  }
  
  protected void showErrorDialog(String errMsg, String title) {
    JOptionPane.showMessageDialog(this, errMsg, title, JOptionPane.ERROR_MESSAGE);
  }
  
  protected void showInfoDialog(String message, String title) {
    JOptionPane.showMessageDialog(this, message, title, JOptionPane.INFORMATION_MESSAGE);
  }

	/**
	 * Opens a composer with an editable From field, no address book and no listener.
	 */
	public static void main(String[] args) {
	  new AddressBookOwner(null, "Sample message");	  
	}
}

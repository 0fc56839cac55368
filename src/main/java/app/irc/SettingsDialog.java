/*
 * A modal dialog for editing the settings of one IRC connection, with a category tree on the left
 * and one editing panel on the right of a split pane. createPanels builds each panel once, hangs
 * its node under "General" or "DCC" and records it in the panels vector. Picking a tree leaf swaps
 * the right-hand component, but only after the panel being left passes validate. Each panel reads
 * from and writes into the connection's shared SettingsStore. Saving validates only the current
 * panel, then copies the fields of every panel whose getComponent() is non-null into the store. A
 * look-and-feel change redraws the dialog and each such panel component, then tells the listener.
 */
package app.irc;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import app.browser.AddressBookOwner;
import app.ui.Caption;
import app.ui.NumberField;
import app.ui.OkCancelDialog;
import app.value.MutableBoolean;

/**
 * Owns the panel list and the selection logic; the inner panel classes reach the dialog's settings
 * field and helper methods such as updateLookAndFeel directly.
 */
public class SettingsDialog extends OkCancelDialog
{

  /**
   * Kept for the dialog's lifetime; the shown code reads only its settings store from it.
   */
  private IrcConnection connection;

  /**
   * Shared store that every panel loads from and saves to; the Settings menu's Save and Reload act
   * on it as a whole.
   */
  private SettingsStore settings;
  private LookAndFeelListener listener;               // Listener for LAF change

  // UI components
  private JTree tree;                       // Category tree
  private JSplitPane splitPane;             // Split pane

  // Data
  private DefaultMutableTreeNode rootNode;  // Root node of the tree
  /**
   * Panels in creation order, which is the order display, reset and validateAndApply walk them.
   */
  private Vector panels = new Vector();     // Panels list
  /**
   * createPanels sets this to the identity panel before the tree exists, so the first view and the
   * first selection both show that panel.
   */
  private PanelBase currentPanel = null;    // Currently active panel

  public SettingsDialog(JFrame parent, IrcConnection connection, 
    LookAndFeelListener listener)
  {
    // connection.getSettings() below dereferences connection, so a null connection fails here,
    // before any layout is built.
    super(parent, "Settings", true, false);

    this.connection = connection;
    this.settings = connection.getSettings();
    this.listener = listener;

    // Runs last, after settings and listener are set, because building the panels reads values
    // from the store.
    buildLayout();
  }

  /**
   * Installs the Settings menu before handing off to the inherited layout, so the menu bar is in
   * place when the rest is laid out.
   */
  protected void buildLayout()
  {
    JMenuBar menuBar = new JMenuBar();
    JMenu menu = new JMenu("Settings");
    menu.setMnemonic('s');

    // Save validates and applies the panels and then persists the store; the menu shares the
    // mnemonic 's' with the Settings menu itself.
    JMenuItem item = new JMenuItem("Save", 's');
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt)
      {
        save();
      }
    });
    menu.add(item);

    // Reset discards unsaved edits by reloading the fields from the in-memory store, without
    // reading persistent storage.
    item = new JMenuItem("Reset", 'r');
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt)
      {
        reset();
      }
    });
    menu.add(item);

    // Reload reads the store back from persistent storage first and then refreshes the fields like
    // Reset.
    item = new JMenuItem("Reload", 'e');
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt)
      {
        reload();
      }
    });
    menu.add(item);

    menuBar.add(menu);
    this.setJMenuBar(menuBar);

    super.buildLayout();
  }

  /**
   * createPanels must run before the model is built, because it attaches every category and panel
   * node under rootNode.
   */
  protected Component createContent()
  {
    // Create root node
    rootNode = new DefaultMutableTreeNode("Settings");

    // Create all panels
    createPanels();

    // Create the model
    DefaultTreeModel model = new DefaultTreeModel(rootNode);

    // Create the tree
    tree = new JTree(model);
    // The tree is only a navigator: one node can be selected at a time and labels cannot be
    // edited.
    tree.setEditable(false);
    tree.getSelectionModel().setSelectionMode(
      TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.setShowsRootHandles(false);
    tree.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e)
      {
        // Category nodes such as "General" are not TreeItemNode instances, so selecting them
        // leaves the current panel in place.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.
          getLastSelectedPathComponent();
        if (node == null) return;
        if (node instanceof TreeItemNode) selectPanel((TreeItemNode)node);
      }
    });
    tree.addTreeWillExpandListener(new TreeWillExpandListener() {
      public void treeWillCollapse(TreeExpansionEvent e) 
      throws ExpandVetoException
      {
        // Vetoing collapse of the root keeps the two categories visible at all times, since root
        // handles are hidden as well.
        if (e.getPath().equals(new TreePath(rootNode.getPath())))
          throw new ExpandVetoException(e);
      }
      public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {}
    });
    // Narrows the child indent to 10 pixels so the short tree takes less width.
    BasicTreeUI ui = (BasicTreeUI)tree.getUI();
    ui.setRightChildIndent(10);
    // A renderer with every icon set to null shows the categories and panels as plain text.
    DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
    renderer.setOpenIcon(null);
    renderer.setClosedIcon(null);
    renderer.setLeafIcon(null);
    tree.setCellRenderer(renderer);
    tree.putClientProperty("JTree.lineStyle", "Angled");
    // JTree expands the parents of a selected path by default, so selecting the identity panel
    // also opens "General". The listener fires here and reaches selectPanel, which returns at once
    // because that panel is already current, so the not-yet-created splitPane is never touched.
    if (currentPanel != null) {
      TreePath path = new TreePath(currentPanel.getNode().getPath());
      tree.setSelectionPath(path);
      tree.expandPath(path);
    }

    // Create tree scroll pane
    JScrollPane scrollPane = new JScrollPane(tree);

    // Create split pane
    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
    splitPane.setDividerSize(2);
    splitPane.setLeftComponent(scrollPane);
    // The identity panel's content fills the right side at first; it stays empty only if
    // createPanels set no current panel.
    splitPane.setRightComponent(currentPanel != null ? currentPanel.getContent() : null);

    return splitPane;
  }

  /**
   * Before each showing, the visible panel reloads its fields from the store and every other panel
   * is unloaded. Edits abandoned in an earlier session therefore do not reappear.
   */
  public void display()
  {
    // Update all panels
    for (int i = 0; i < panels.size(); i++) {
      PanelBase p = (PanelBase)panels.elementAt(i);
      if (p == currentPanel) p.load();
      else p.unload();
    }
    super.display();
  }

  /**
   * If the current panel fails validation, nothing is written to the store or to disk.
   */
  public void save()
  {
    if (!validateAndApply()) return;

    settings.saveSettings();
  }

  /**
   * Refreshes panels whose getComponent() is non-null from the store; panels for which it returns
   * null are skipped.
   */
  public void reset()
  {
    for (int i = 0; i < panels.size(); i++) {
      PanelBase p = (PanelBase)panels.elementAt(i);
      if (p.getComponent() != null) p.load();
    }
  }

  /**
   * The order matters: reloading the store first makes the following reset show the values read
   * from storage.
   */
  public void reload()
  {
    settings.loadSettings();
    reset();
  }

  /**
   * Replaces the object that updateLookAndFeel notifies; null turns notification off.
   */
  public void setListener(LookAndFeelListener listener)
  {
    this.listener = listener;
  }

  /**
   * Only the current panel is validated here; any other panel had to pass validate in selectPanel
   * before the user could leave it. On success each panel with a non-null component copies its
   * fields into the store; the store is not persisted here.
   */
  private boolean validateAndApply()
  {
    // Verify current panel
    if (currentPanel != null && !currentPanel.validate()) return false;

    for (int i = 0; i < panels.size(); i++) {
      PanelBase p = (PanelBase)panels.elementAt(i);
      if (p.getComponent() != null) p.save();
    }
    return true;
  }

  /**
   * Applies the panels before deferring to the inherited confirm; a failed validation returns
   * false without calling it.
   */
  protected boolean confirm()
  {
    if (!validateAndApply()) return false;
    return super.confirm();
  }

  /**
   * Call order fixes both the order of tree nodes and the order of the panels vector. The identity
   * panel, created first, becomes the starting current panel.
   */
  private void createPanels()
  {
    DefaultMutableTreeNode node = new DefaultMutableTreeNode("General");
    currentPanel = addPanel(new IdentityPanel(), node);
    addPanel(new ServersPanel(), node);
    addPanel(new MailPanel(), node);
    addPanel(new IdentPanel(), node);
    addPanel(new FloodPanel(), node);
    addPanel(new InterfacePanel(), node);
    rootNode.add(node);

    DefaultMutableTreeNode dcc = new DefaultMutableTreeNode("DCC");
    addPanel(new TransfersPanel(), dcc);
    rootNode.add(dcc);
  }

  /**
   * Attaches the panel's node under its category and registers the panel, returning it so a caller
   * can keep a reference.
   */
  private PanelBase addPanel(PanelBase p, DefaultMutableTreeNode parent)
  {
    parent.add(p.getNode());
    panels.addElement(p);
    return p;
  }

  /**
   * A panel that fails validate keeps the focus, and the tree selection is set back to its node.
   * Example: the SMTP port holds text, so leaving the mail panel for the ident panel fails.
   * Resetting the selection fires the listener again, and that call returns early since the mail
   * panel is still current.
   */
  private void selectPanel(TreeItemNode node)
  {
    PanelBase p = node.getItem();

    if (currentPanel != null) {
      if (currentPanel == p) return;
      if (!currentPanel.validate()) {
        TreePath path = new TreePath(currentPanel.getNode().getPath());
        tree.setSelectionPath(path);
        return;
      }
    }
    currentPanel = p;
    // Swaps in the new panel's content and repacks so the dialog fits its preferred size.
    splitPane.setRightComponent(currentPanel.getContent());
    pack();
  }

  /**
   * updateComponentTreeUI(this) reaches only components attached to the dialog, and only one panel
   * sits in the split pane. Each panel's own component is therefore refreshed too, so a panel
   * shown later uses the new look.
   */
  private void updateLookAndFeel()
  {
    // Update dialogs
    SwingUtilities.updateComponentTreeUI(this);
    for (int i = 0; i < panels.size(); i++) {
      PanelBase p = (PanelBase)panels.elementAt(i);
      JComponent c = p.getComponent();
      if (c != null) SwingUtilities.updateComponentTreeUI(c);
    }
    pack();

    // The listener is told once the new look has been applied.
    if (listener != null) listener.lookAndFeelChanged();
  }

  // ---------- Identity panel ----------
  class IdentityPanel extends PanelBase
  {
    private JTextField nickField;
    private JTextField realNameField;
    private JTextField passwordField;

    public String getTitle()
    {
      return "Identity";
    }

    public void build()
    {
      // Guard so the widgets are created once; later calls keep the existing fields and their
      // edits.
      if (content != null) return;

      SizedPanel panel = new SizedPanel(this);
      content = panel;

      int rows = 0;

      // Nickname
      addComponent(panel, new Caption("Nick name: "), 0, rows, 1, 1, 0, 0);
      // Each row starts from the stored value; the label call advances rows with ++rows so label
      // and field use the same row value.
      nickField = new JTextField(settings.getNick());
      addComponent(panel, nickField, 1, rows, 1, 1, 100, 0);

      // Real name
      addComponent(panel, new Caption("Real name: "), 0, ++rows, 1, 1, 0, 0);
      realNameField = new JTextField(settings.getRealName());
      addComponent(panel, realNameField, 1, rows, 1, 1, 100, 0);

      // Password
      addComponent(panel, new Caption("Password: "), 0, ++rows, 1, 1, 0, 0);
      passwordField = new JTextField(settings.getPassword());
      addComponent(panel, passwordField, 1, rows, 1, 1, 100, 0);
    }

    public void load()
    {
      nickField.setText(settings.getNick());
      realNameField.setText(settings.getRealName());
      passwordField.setText(settings.getPassword());
    }

    public boolean validate()
    {
      // Validate nick name
      String nick = nickField.getText();
      // The prompt appears only when the nick differs from the stored one under
      // CaseMapping.DEFAULT and isValidNick rejects it. An unchanged nick passes without checks.
      // Any answer other than 0 from showConfirm keeps the focus in the nick field and fails
      // validation.
      if (CaseMapping.DEFAULT.compareStrings(nick, settings.getNick()) != 0 &&
        !settings.isValidNick(nick) && 
        showConfirm("Your nick name is not RFC 1459 compliant.\n" + 
        "Some IRC servers may reject this nick name!\n" +
         "Continue anyway?") != 0)
      {
        nickField.requestFocus();
        return false;
      }
      return true;
    }

    /**
     * Copies all three fields into the store without further checks; validate covers only the
     * nick.
     */
    public void save()
    {
      settings.setNick(nickField.getText());
      settings.setRealName(realNameField.getText());
      settings.setPassword(passwordField.getText());
    }

  }

  // ----------- Servers panel ----------
  class ServersPanel extends PanelBase
  {
    /**
     * Working copy of the store's server list, so edits in the list panel stay out of the store
     * until save.
     */
    private ServerList servers;
    private ServerListPanel serverPanel;

    public String getTitle()
    {
      return "Servers";
    }

    public void build()
    {
      // Build once; the copy taken here is what the list panel edits.
      if (content != null) return;

      // Copy server list
      servers = settings.getServerList().copy();

      serverPanel = new ServerListPanel(servers, true, 
        getFixedWidth(), getFixedHeight());
      content = serverPanel;
    }

    public void load()
    {
      // Takes a fresh copy on every load, so edits not yet saved are dropped and the list panel
      // gets the new object.
      servers = settings.getServerList().copy();
      serverPanel.setServers(servers);
    }

    public boolean validate()
    {
      // Validity is whatever the list panel's applyChanges reports, so the same call that checks
      // the edits also decides whether the user may leave the panel.
      return serverPanel.applyChanges();
    }

    public void save()
    {
      // Hands the working copy to the store.
      settings.setServerList(servers);
    }

  }

  // ----------- Mail panel ----------
  class MailPanel extends PanelBase
  {
    private JTextField nameField;
    private JTextField emailField;
    private JTextField smtpServerField;
    private NumberField smtpPortField;

    private JButton checkButton;

    public String getTitle()
    {
      return "Mail";
    }

    public void build()
    {
      if (content != null) return;

      int rows = 0;
      SizedPanel panel = new SizedPanel(this);
      content = panel;

      // Your name
      addComponent(panel, new Caption("Name: "), 0, rows, 1, 1, 0, 0);
      nameField = new JTextField(settings.getEmailName());
      addComponent(panel, nameField, 1, rows, 1, 1, 100, 0);
      rows++;

      // Your e-mail
      addComponent(panel, new Caption("E-Mail: "), 0, rows, 1, 1, 0, 0);
      emailField = new JTextField(settings.getEmailAddr());
      addComponent(panel, emailField, 1, rows, 1, 1, 100, 0);
      rows++;

      // Smtp server
      addComponent(panel, new Caption("SMTP server: "), 0, rows, 1, 1, 0, 0);
      smtpServerField = new JTextField(settings.getSmtpServer());
      addComponent(panel, smtpServerField, 1, rows, 1, 1, 100, 0);
      rows++;

      // Smtp port
      addComponent(panel, new Caption("SMTP port: "), 0, rows, 1, 1, 0, 0);
      // The port field is built from the stored port with a width argument of 5.
      smtpPortField = new NumberField(settings.getSmtpPort(), 5);
      addComponent(panel, smtpPortField, 1, rows, 1, 1, 0, 0);
      rows++;

      // Check server button
      checkButton = new JButton("Check server");
      checkButton.setMnemonic('h');
      // The check uses the server and port as they stand in the fields, not the stored values, so
      // an unsaved entry can be tried first.
      checkButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt)
        {
          String server = smtpServerField.getText();
          int port = smtpPortField.getValue();
          AddressBookOwner.showServerCheck(panel, server, port);
        }
      });
      // The button spans two columns on its own row below the port.
      addComponent(panel, checkButton, 0, rows, 2, 1, 0, 0);
      rows++;
    }

    public void load()
    {
      nameField.setText(settings.getEmailName());
      emailField.setText(settings.getEmailAddr());
      smtpServerField.setText(settings.getSmtpServer());
      smtpPortField.setValue(settings.getSmtpPort());
    }

    public boolean validate()
    {
      // Only a non-numeric port is rejected; a numeric value of any size passes.
      if (!smtpPortField.isNumber()) {
        showError("Wrong port number!");
        return false;
      }
      return true;
    }

    /**
     * Copies the four values into the store; the port is read with getValue as a number.
     */
    public void save()
    {
      settings.setEmailName(nameField.getText());
      settings.setEmailAddr(emailField.getText());
      settings.setSmtpServer(smtpServerField.getText());
      settings.setSmtpPort(smtpPortField.getValue());
    }

  }

  // ----------- Ident panel ----------
  class IdentPanel extends PanelBase
  {
    private JCheckBox identCheck;
    private NumberField portField;

    /**
     * Labels that are enabled and disabled together with the port field.
     */
    private JLabel[] labels;  // Related labels

    public String getTitle()
    {
      return "Ident";
    }

    public void build()
    {
      if (content != null) return;

      int rows = 0;
      SizedPanel panel = new SizedPanel(this);
      content = panel;
      labels = new JLabel[1];

      // Ident active
      identCheck = new JCheckBox("Use ident server");
      identCheck.setMnemonic('u');
      identCheck.setSelected(settings.isIdentActive());
      // Keeps the port row's enabled state in step with the checkbox. The button also reports
      // presses and rollovers as changes, which repeat the same update without harm.
      identCheck.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e)
        {
          updatePortField();
        }
      });
      addComponent(panel, identCheck, 0, rows, 2, 1, 0, 0);
      rows++;

      // Local port
      portField = new NumberField(settings.getIdentPort(), 5);
      labels[0] = new JLabel("Local port: ");
      addComponent(panel, labels[0], 0, rows, 1, 1, 0, 0);
      addComponent(panel, portField, 1, rows, 1, 1, 0, 0);
      rows++;

      // Sets the starting enabled state once every widget exists; updatePortField needs both
      // identCheck and labels.
      updatePortField();
    }

    /**
     * Enables the port field and its labels only while ident is on.
     */
    private void updatePortField()
    {
      boolean b = identCheck.isSelected();
      portField.setEnabled(b);
      for (int i = 0; i < labels.length; i++) labels[i].setEnabled(b);
    }

    public void load()
    {
      // setSelected fires the change listener only when the state actually changes, and that
      // listener updates the enabled state.
      identCheck.setSelected(settings.isIdentActive());
      portField.setValue(settings.getIdentPort());
    }

    public boolean validate()
    {
      // Accepts 0 through 65535; for example 70000 or -1 is rejected and the focus moves to the
      // field.
      int port = portField.getValue();
      if (port < 0 || port > 65535) {
        showError("Wrong port number!");
        portField.requestFocus();
        return false;
      }
      return true;
    }

    public void save()
    {
      settings.setIdentActive(identCheck.isSelected());
      settings.setIdentPort(portField.getValue());
    }

  }

  // ---------- Flood panel ----------
  class FloodPanel extends PanelBase
  {
    private JCheckBox floodCheck;
    private NumberField maxMessagesField;
    private NumberField inTimeField;
    private JCheckBox dropUnimportantBox;
    private JCheckBox delayMessagesBox;
    private NumberField delayField;

    /**
     * Index 0 is the max-messages label, 1 and 2 the time label and its " s" suffix, 3 and 4 the
     * delay label and its " ms" suffix; updateDelayFields relies on indexes 3 and 4.
     */
    private JLabel[] labels;  // Related labels

    public String getTitle()
    {
      return "Flood";
    }

    public void build()
    {
      if (content != null) return;

      SizedPanel panel = new SizedPanel(this);
      content = panel;

      labels = new JLabel[5];

      int rows = 0;

      // Use flood protection
      floodCheck = new JCheckBox("Use flood protection");
      floodCheck.setMnemonic('u');
      floodCheck.setSelected(settings.isFloodActive());
      floodCheck.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e)
        {
          updateFloodFields();
        }
      });
      // Checkboxes span three columns so the number rows can hold a unit suffix in the third
      // column.
      addComponent(panel, floodCheck, 0, rows, 3, 1, 0, 0);
      rows++;

      // Max messages
      maxMessagesField = new NumberField(settings.getFloodMaxMsgs(), 3);
      labels[0] = new JLabel("Max messages: ");
      addComponent(panel, labels[0], 0, rows, 1, 1, 0, 0);
      addComponent(panel, maxMessagesField, 1, rows, 1, 1, 0, 0);
      rows++;

      inTimeField = new NumberField(settings.getFloodMaxTime(), 3);
      labels[1] = new JLabel("In time: ");
      addComponent(panel, labels[1], 0, rows, 1, 1, 0, 0);
      addComponent(panel, inTimeField, 1, rows, 1, 1, 0, 0);
      labels[2] = new JLabel(" s");
      addComponent(panel, labels[2], 2, rows, 1, 1, 0, 0);
      rows++;

      // Drop unimportant messages
      dropUnimportantBox = new JCheckBox("Drop unimportant messages");
      dropUnimportantBox.setMnemonic('d');
      dropUnimportantBox.setSelected(settings.isFloodCanDrop());
      addComponent(panel, dropUnimportantBox, 0, rows, 3, 1, 0, 0);
      rows++;

      // Delay messages
      delayMessagesBox = new JCheckBox("Delay messages");
      delayMessagesBox.setMnemonic('e');
      delayMessagesBox.setSelected(settings.isFloodDoDelay());
      delayMessagesBox.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e)
        {
          updateDelayFields();
        }
      });
      addComponent(panel, delayMessagesBox, 0, rows, 3, 1, 0, 0);
      rows++;

      delayField = new NumberField(settings.getFloodDelay(), 3);
      labels[3] = new JLabel("Delay: ");
      addComponent(panel, labels[3], 0, rows, 1, 1, 0, 0);
      addComponent(panel, delayField, 1, rows, 1, 1, 0, 0);
      labels[4] = new JLabel(" ms");
      addComponent(panel, labels[4], 2, rows, 1, 1, 0, 0);
      rows++;

      // Applies the starting enabled state only after every field and label exists.
      updateFloodFields();
    }

    /**
     * Turns all flood controls on or off together, then lets updateDelayFields narrow the delay
     * row. Example: flood on and delay off leaves the delay field and labels 3 and 4 disabled
     * while the rest are enabled.
     */
    private void updateFloodFields()
    {
      boolean b = floodCheck.isSelected();
      maxMessagesField.setEnabled(b);
      inTimeField.setEnabled(b);
      dropUnimportantBox.setEnabled(b);
      delayMessagesBox.setEnabled(b);
      delayField.setEnabled(b);
      for (int i = 0; i < labels.length; i++) labels[i].setEnabled(b);
      updateDelayFields();
    }

    private void updateDelayFields()
    {
      // With flood protection off the whole group stays disabled, so the delay checkbox must not
      // re-enable its field.
      if (!floodCheck.isSelected()) return;

      boolean b = delayMessagesBox.isSelected();
      delayField.setEnabled(b);
      labels[3].setEnabled(b);
      labels[4].setEnabled(b);
    }

    public void load()
    {
      floodCheck.setSelected(settings.isFloodActive());
      maxMessagesField.setValue(settings.getFloodMaxMsgs());
      inTimeField.setValue(settings.getFloodMaxTime());
      dropUnimportantBox.setSelected(settings.isFloodCanDrop());
      delayMessagesBox.setSelected(settings.isFloodDoDelay());
      delayField.setValue(settings.getFloodDelay());
      // Called explicitly because setSelected fires no change event when a checkbox already holds
      // the loaded state.
      updateFloodFields();
    }

    public boolean validate()
    {
      // Verify max flood messages
      if (maxMessagesField.getValue() <= 0) {
        showError("Wrong number of messages!");
        maxMessagesField.requestFocus();
        return false;
      }

      // Verify in time
      if (inTimeField.getValue() <= 0) {
        showError("Wrong time!");
        inTimeField.requestFocus();
        return false;
      }

      // Verify delay time
      if (delayField.getValue() <= 0) {
        showError("Wrong delay time!");
        delayField.requestFocus();
        return false;
      }
      return true;
    }

    public void save()
    {
      settings.setFloodActive(floodCheck.isSelected());
      settings.setFloodMaxMsgs(maxMessagesField.getValue());
      settings.setFloodMaxTime(inTimeField.getValue());
      settings.setFloodCanDrop(dropUnimportantBox.isSelected());
      settings.setFloodDoDelay(delayMessagesBox.isSelected());
      settings.setFloodDelay(delayField.getValue());
    }

  }

  // ---------- Interface panel ----------
  class InterfacePanel extends PanelBase
  {
    private JComboBox lafCombo;
    private DefaultComboBoxModel lafModel;
    /**
     * Class names stored by the same index as the display names in lafModel, so a combo index maps
     * directly to a class name.
     */
    private Vector lafClassNames = new Vector();

    public String getTitle()
    {
      return "User Interface";
    }

    public void build()
    {
      if (content != null) return;

      SizedPanel panel = new SizedPanel(this);
      content = panel;

      int rows = 0;

      // Retrieve current settings
      String look = settings.getLookAndFeel();

      // Look and feel combo
      lafModel = new DefaultComboBoxModel();
      UIManager.LookAndFeelInfo[] lafs = UIManager.getInstalledLookAndFeels();
      // Stays -1 when the stored class name is null or not among the installed ones, which leaves
      // the combo without a selection; if a class name occurred twice, the last match would win.
      int index = -1;
      for (int i = 0; i < lafs.length; i++) {
        lafModel.addElement(lafs[i].getName());
        lafClassNames.addElement(lafs[i].getClassName());
        if (look != null && look.equals(lafs[i].getClassName())) index = i;
      }
      addComponent(panel, new JLabel("Look and feel: "), 0, rows, 1, 1, 0, 0);
      lafCombo = new JComboBox(lafModel);
      lafCombo.setSelectedIndex(index);
      addComponent(panel, lafCombo, 1, rows, 1, 1, 100, 0);
      rows++;

      JButton button = new JButton("Change");
      button.setMnemonic('h');
      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          // -1 means nothing is selected, for example when the stored look and feel was not found
          // at build time.
          int selected = lafCombo.getSelectedIndex();
          if (selected == -1) {
            showError("No look and feel item is selected!");
            return;
          }
          MutableBoolean result = new MutableBoolean();
          // applyLookAndFeel returns false when the look is unavailable; on success the dialog is
          // redrawn only when the result flag is true.
          if (!settings.applyLookAndFeel((String)lafClassNames.elementAt(selected),
            result)) showError("This look and feel is not available on your system!");
          else if (result.isValue()) updateLookAndFeel();
        }
      });
      addComponent(panel, button, 0, rows, 2, 1, 0, 0);
      rows++;
    }

    /**
     * Looks the stored class name up in the same index order as the combo, with the same -1 result
     * when it is not found.
     */
    public void load()
    {
      String look = settings.getLookAndFeel();
      int index = -1;
      for (int i = 0; i < lafClassNames.size(); i++) {
        String className = (String)lafClassNames.elementAt(i);
        if (look != null && look.equals(className)) index = i;
      }
      lafCombo.setSelectedIndex(index);
    }

    public boolean validate()
    {
      return true;
    }

    public void save()
    {
      // On every save with a selection, the store's setLookAndFeel is called and, if it succeeds,
      // the dialog and panels are redrawn.
      int selected = lafCombo.getSelectedIndex();
      if (selected != -1) {
        if (!settings.setLookAndFeel((String)lafClassNames.elementAt(selected)))
          showError("This look and feel is not available on your system!");
        else updateLookAndFeel();
      }
    }

  }

  // ---------- Transfer panel ----------
  class TransfersPanel extends PanelBase
  {
    /**
     * Three independent options; no control depends on another, so there is no enable logic.
     */
    private JCheckBox removeIncompleteBox;
    private JCheckBox closeWindowBox;
    private JCheckBox autoOpenBox;

    public String getTitle()
    {
      return "Transfers";
    }

    public void build()
    {
      if (content != null) return;

      SizedPanel panel = new SizedPanel(this);
      content = panel;

      int rows = 0;

      // Remove incomplete files
      removeIncompleteBox = new JCheckBox("Remove incomplete files");
      removeIncompleteBox.setMnemonic('r');
      removeIncompleteBox.setSelected(settings.isRemoveFiles());
      // Each checkbox takes one column on its own row, and its starting state comes from the
      // store.
      addComponent(panel, removeIncompleteBox, 0, rows, 1, 1, 0, 0);
      rows++;

      // Close window after transfer
      closeWindowBox = new JCheckBox("Close window after transfer");
      closeWindowBox.setMnemonic('c');
      closeWindowBox.setSelected(settings.isCloseWindow());
      addComponent(panel, closeWindowBox, 0, rows, 1, 1, 0, 0);
      rows++;

      // Auto open transfer manager
      autoOpenBox = new JCheckBox("Auto open transfer window");
      autoOpenBox.setMnemonic('a');
      autoOpenBox.setSelected(settings.isOpenManager());
      addComponent(panel, autoOpenBox, 0, rows, 1, 1, 0, 0);
      rows++;
    }

    public void load()
    {
      removeIncompleteBox.setSelected(settings.isRemoveFiles());
      closeWindowBox.setSelected(settings.isCloseWindow());
      autoOpenBox.setSelected(settings.isOpenManager());
    }

    /**
     * Checkboxes cannot hold an invalid value, so leaving this panel is never refused.
     */
    public boolean validate()
    {
      return true;
    }

    /**
     * Writes the three checkbox states into the store.
     */
    public void save()
    {
      settings.setRemoveFiles(removeIncompleteBox.isSelected());
      settings.setCloseWindow(closeWindowBox.isSelected());
      settings.setOpenManager(autoOpenBox.isSelected());
    }

  }

}

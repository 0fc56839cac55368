/*
 * Modal dialog for adding a server to the shared ServerList. It offers the list's existing network
 * names in an editable combo, so a new network name can also be typed. On confirm it reads the
 * three fields in order, rejects an empty server name or a bad port list, and inserts a new
 * ServerEntry2. Each failure shows an error and returns false, so the dialog stays open.
 */
package app.irc;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import app.ui.Caption;
import app.ui.OkCancelDialog;

public class AddServerDialog extends OkCancelDialog {
  private ServerList f_serverList;
  private JComboBox f_networkList;
  private JTextField f_server;
  private JTextField f_ports;

  public AddServerDialog(JDialog parent, ServerList serverList) {
    super(parent, "Add Server", true, false);
    // Assigned before buildLayout so that the list is already set if layout building reaches
    // createContent, which reads it.
    f_serverList = serverList;
    buildLayout();
  }

  protected Component createContent() {
    JPanel content = new JPanel(new GridBagLayout());
    int row = 0;

    // Build list of available network names for combo box
    DefaultComboBoxModel networkModel = new DefaultComboBoxModel();
    // getNetworks may return null; the combo then starts empty but is still editable.
    Vector networks = f_serverList.getNetworks();
    if (networks != null)
      for (int i = 0; i < networks.size(); i++)
        networkModel.addElement(((NetworkConfig)networks.elementAt(i)).getName());

    addComponent(content, new Caption("Network: "), 0, row, 1, 1, 0, 0);
    f_networkList = new JComboBox(networkModel);
    // Allow entering a network that is not in the list
    f_networkList.setEditable(true);
    addComponent(content, f_networkList, 1, row++, 1, 1, 100, 0);
    addComponent(content, new Caption("Server: "), 0, row, 1, 1, 0, 0);
    f_server = new JTextField();
    addComponent(content, f_server, 1, row++, 1, 1, 100, 0);
    addComponent(content, new Caption("Port: "), 0, row, 1, 1, 0, 0);
    f_ports = new JTextField();
    // The port field is prefilled with 6667, so accepting the default gives a one-element port
    // list.
    f_ports.setText("6667");
    addComponent(content, f_ports, 1, row++, 1, 1, 100, 0);

    return content;
  }

  protected boolean confirm() {
    // Network name
    String networkName = (String) f_networkList.getSelectedItem();
    // An empty typed network name is turned into null before it is passed to insertServer.
    if (networkName != null && networkName.length() == 0)
      networkName = null;

    // Server name
    String serverName = f_server.getText();
    if (serverName == null || serverName.length() == 0) {
      showError("No server specified!");
      return false;
    }

    // List of ports
    String portStr = f_ports.getText();
    Vector ports = new Vector();
    // parsePorts fills the vector. Input is rejected when parsing fails or yields no ports, for
    // example blank text.
    if (!ServerEntry2.parsePorts(portStr, ports) || ports.size() == 0) {
      showError("Wrong port value(s)!");
      return false;
    }

    // Validate server parameters and insert new server
    ServerEntry2 server = new ServerEntry2(serverName, ports);
    // A false result from insertServer is reported as invalid values or an existing server.
    if (!f_serverList.insertServer(networkName, server, false)) {
      showError("Wrong server values or server already exists!");
      return false;
    }

    // The inherited confirm runs only after the insert succeeded, and its result is passed back.
    return super.confirm();
  }
}

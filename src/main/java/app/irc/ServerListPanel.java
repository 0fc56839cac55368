/*
 * Shows a server list as a two-level picker, networks first and then their servers, with each
 * server's ports and details; in editable mode it also lets the user rename, describe, remove and
 * add entries. Selecting a network refills the server combo, and selecting a server refills the
 * detail fields and the port combo. Both steps run from the combos' action listeners, which the
 * panel often triggers itself with setSelectedIndex. The panel remembers the combo indices whose
 * data fills the fields, so that a save writes edits back to those objects, and a flag mutes the
 * listeners while the panel changes the models. A "-" entry at index 0 stands for servers that
 * belong to no network, and while it is present every network sits one place further down the
 * combo.
 */
package app.irc;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import app.ui.Caption;
import app.value.XmlEscaper;

/**
 * The editable flag decides at construction which widgets exist: edit fields and buttons, or
 * read-only labels. The unused set stays null, so each method checks editable before it touches
 * them.
 */
public class ServerListPanel extends JPanel
{
    /**
     * Supplies the networks through getNetworks and the servers outside any network through
     * getServers; edits are written into the objects it returns.
     */
    private ServerList servers;
    private boolean editable;
    private JComboBox networkCombo;
    private JComboBox serverCombo;
    private JComboBox portCombo;
    private JLabel serverCount;
    private JLabel connects;
    /**
     * Network names in combo order: "-" first when hasUnassignedEntry is set, then the networks in
     * getNetworks order.
     */
    private DefaultComboBoxModel networkList;
    /**
     * Host names of the shown network, in the order of its server vector, so a server combo index
     * is also the index into that vector, which getServer relies on.
     */
    private DefaultComboBoxModel serverList;
    /**
     * Holds single port numbers as strings, plus "min-max" strings for ranges in editable mode;
     * getSelectedPort parses the selected entry.
     */
    private DefaultComboBoxModel portList;
    // these labels/fields will be swapped around depending
    // on whether the panel is editable
    private JLabel networkDesc;
    private JLabel continent;
    private JLabel country;
    private JLabel city;
    private JLabel description;
    private JLabel ssl;
    private JLabel password;
    private JTextField networkDescEdit;
    private JTextField continentEdit;
    private JTextField countryEdit;
    private JTextField cityEdit;
    private JTextField descriptionEdit;
    private JButton portsButton;
    private JCheckBox sslCheckBox;
    private JTextField passwordEdit;
    private JButton saveNetworkButton;
    private JButton saveServerButton;
    private JButton addServerButton;
    private JButton deleteNetworkButton;
    private JButton deleteServerButton;

    /**
     * Set while the panel removes model entries itself, so the listeners ignore the selection
     * events those removals raise.
     */
    private boolean ignoreChanged = false;

    /**
     * Set only by the four-argument constructor; width and height then fix the minimum size and
     * set a floor for the preferred size.
     */
    private boolean fixedSize = false;
    private int width;
    private int height;

    /**
     * True when index 0 of networkList is "-", which happens whenever there are unassigned servers
     * or the panel is editable. Every conversion from combo index to network index subtracts one
     * while it holds.
     */
    private boolean hasUnassignedEntry;
    /**
     * Combo index, before the "-" shift is removed, of the network whose data fills the fields, or
     * -1 for none. loadNetwork skips reloading this index and saveNetwork writes to it.
     */
    private int lastFilledNetwork = -1;
    /**
     * Server combo index whose data fills the fields. With -1, any index of 0 or more reloads the
     * fields; deleteServer uses -2 so that even -1 reloads them.
     */
    private int lastFilledServer = -1;

    public ServerListPanel(ServerList servers, boolean editable)
    {
        super(new GridBagLayout());

        this.servers = servers;
        this.editable = editable;

        initComponents();
    }

    /**
     * Calls the other constructor first, so every widget exists before the size is fixed.
     */
    public ServerListPanel(ServerList servers, boolean editable, int width, int height)
    {
        this(servers, editable);
        this.width = width;
        this.height = height;
        fixedSize = true;
    }

    /**
     * Builds both titled panels row by row, with ypos counting rows inside a panel and panelRow
     * counting panels in this one, then selects a starting network so that the fields fill.
     */
    public void initComponents()
    {
        int xpos;
        int ypos = 0;
        int panelRow = 0;

        // network panel
        JPanel networkPanel = new JPanel(new GridBagLayout());
        networkPanel.setBorder(BorderFactory.createTitledBorder("Network"));

        networkList = new DefaultComboBoxModel();

        // add default network "-" if it contains entries or can be edited
        Vector list = servers.getServers();
        if ((list != null && list.size() > 0) || editable)
        {
            hasUnassignedEntry = true;
            networkList.addElement("-");
        }
        else
            hasUnassignedEntry = false;

        list = servers.getNetworks();
        if (list != null)
        {
            // Names are added in getNetworks order, so combo index i, less one for "-", matches
            // network index i.
            for (int i = 0; i < list.size(); i++)
            {
                NetworkConfig nc = (NetworkConfig) list.elementAt(i);
                networkList.addElement(nc.getName());
            }
        }

        networkCombo = new JComboBox(networkList);
        networkCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                networkChanged();
            }
        });
        if (editable)
        {
            networkCombo.setEditable(true);
            deleteNetworkButton = new JButton("Remove");
            deleteNetworkButton.setMnemonic('r');
            deleteNetworkButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    deleteNetwork();
                }
            });
            JPanel panel = new JPanel(new GridBagLayout());
            // The combo gets all the extra width (weight 100) and the button keeps its natural
            // size.
            addComponent(panel, networkCombo,       0, 1, 1, 1, 100, 0);
            addComponent(panel, deleteNetworkButton, 1, 1, 1, 1,   0, 0);
            addComponent(networkPanel, panel,         0, ypos++, 2, 1, 100, 0);
        }
        else
            addComponent(networkPanel, networkCombo, 0, ypos++, 2, 1, 100, 0);

        addComponent(networkPanel, new Caption("Description: "), 0, ypos, 1, 1, 0, 0);
        if (editable)
            networkDescEdit = new JTextField();
        else
            networkDesc = new JLabel();
        addComponent(networkPanel, editable ? networkDescEdit : networkDesc, 1, ypos++, 1, 1, 100, 0);

        addComponent(networkPanel, new Caption("Server number: "), 0, ypos, 1, 1, 0, 0);
        serverCount = new JLabel();
        addComponent(networkPanel, serverCount, 1, ypos++, 1, 1, 100, 0);

        if (editable)
        {
            saveNetworkButton = new JButton("Save changes");
            saveNetworkButton.setMnemonic('s');
            saveNetworkButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onSaveNetwork();
                }
            });
            addComponent(networkPanel, saveNetworkButton, 0, ypos++, 2, 1, 100, 0);
        }
        addComponent(this, networkPanel,          0, panelRow++, 2, 1, 100, 0);


        // server panel
        JPanel serverPanel = new JPanel(new GridBagLayout());
        serverPanel.setBorder(BorderFactory.createTitledBorder("Server"));

        xpos = 0;
        ypos = 0;

        serverList = new DefaultComboBoxModel();
        serverCombo = new JComboBox(serverList);
        serverCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                serverChanged();
            }
        });
        if (editable)
        {
            serverCombo.setEditable(true);
            deleteServerButton = new JButton("Remove");
            deleteServerButton.setMnemonic('e');
            deleteServerButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    deleteServer();
                }
            });
            JPanel panel = new JPanel(new GridBagLayout());
            addComponent(panel, serverCombo,       0, 1, 1, 1, 100, 0);
            addComponent(panel, deleteServerButton, 1, 1, 1, 1,   0, 0);
            addComponent(serverPanel, panel,         0, ypos++, 2, 1, 100, 0);
        }
        else
            addComponent(serverPanel, serverCombo, 0, ypos++, 2, 1, 100, 0);

        if (editable)
            addComponent(serverPanel, new Caption("Ports: "), xpos, ypos, 1, 1, 0, 0);
        else
            addComponent(serverPanel, new Caption("Port: "), xpos, ypos, 1, 1, 0, 0);

        portList = new DefaultComboBoxModel();
        portCombo = new JComboBox(portList);
        if (editable)
        {
            portsButton = new JButton("Change...");
            portsButton.setMnemonic('c');
            portsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    changePorts();
                }
            });
            JPanel panel = new JPanel(new GridBagLayout());
            addComponent(panel, portCombo,    0, 1, 1, 1, 100, 0);
            addComponent(panel, portsButton, 1, 1, 1, 1,   0, 0);
            addComponent(serverPanel, panel,   1, ypos, 1, 1, 0, 0);
        }
        else
            addComponent(serverPanel, portCombo, 1, ypos, 1, 1, 100, 0);

        // The caption and the combo of the port row share one ypos, so the row counter moves on
        // only here.
        ypos++;

        addComponent(serverPanel, new Caption("Continent: "), xpos, ypos, 1, 1, 0, 0);
        if (editable)
            continentEdit = new JTextField();
        else
            continent = new JLabel();
        addComponent(serverPanel, editable ? continentEdit : continent, 1, ypos++, 1, 1, 100, 0);

        addComponent(serverPanel, new Caption("Country: "), xpos, ypos, 1, 1, 0, 0);
        if (editable)
            countryEdit = new JTextField();
        else
            country = new JLabel();
        addComponent(serverPanel, editable ? countryEdit : country, 1, ypos++, 1, 1, 100, 0);

        addComponent(serverPanel, new Caption("City: "), xpos, ypos, 1, 1, 0, 0);
        if (editable)
            cityEdit = new JTextField();
        else
            city = new JLabel();
        addComponent(serverPanel, editable ? cityEdit : city, 1, ypos++, 1, 1, 100, 0);

        addComponent(serverPanel, new Caption("Description: "), xpos, ypos, 1, 1, 0, 0);
        if (editable)
            descriptionEdit = new JTextField();
        else
            description = new JLabel();
        addComponent(serverPanel, editable ? descriptionEdit : description, 1, ypos++, 1, 1, 100, 0);

        addComponent(serverPanel, new Caption("Connects: "), xpos, ypos, 1, 1, 0, 0);
        connects = new JLabel();
        addComponent(serverPanel, connects, 1, ypos++, 1, 1, 100, 0);

        if (editable)
        {
            sslCheckBox = new JCheckBox("Use SSL");
            sslCheckBox.setMnemonic('u');
            addComponent(serverPanel, sslCheckBox, xpos, ypos++, 2, 1, 0, 0);
        }
        else
        {
            addComponent(serverPanel, new Caption("SSL connection: "), xpos, ypos, 1, 1, 0, 0);
            ssl = new JLabel();
            addComponent(serverPanel, ssl, 1, ypos++, 1, 1, 100, 0);
        }

        addComponent(serverPanel, new Caption("Password: "), xpos, ypos, 1, 1, 0, 0);
        if (editable)
            passwordEdit = new JTextField();
        else
            password = new JLabel();
        addComponent(serverPanel, editable ? passwordEdit : password, 1, ypos++, 1, 1, 100, 0);

        if (editable)
        {
            saveServerButton = new JButton("Save changes");
            saveServerButton.setMnemonic('a');
            saveServerButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onSaveServer();
                }
            });
            addComponent(serverPanel, saveServerButton, xpos, ypos++, 2, 1, 100, 0);
        }

        addComponent(this, serverPanel, 0, panelRow++, 2, 1, 100, 0);

        if (editable)
        {
            addServerButton = new JButton("Add server...");
            addServerButton.setMnemonic('s');
            addServerButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    addServer();
                }
            });
            addComponent(this, addServerButton, 0, panelRow++, 2, 1, 100, 0);
        }

        int size = networkList.getSize();
        // An editable panel always has "-" first, so index 1 is the first real network; the min
        // with size-1 falls back to "-" when no network exists (size 1 gives 0). A read-only panel
        // picks index 0, or -1 when the combo is empty.
        networkCombo.setSelectedIndex(editable ? Math.min(1, size - 1) : Math.min(0, size - 1)); // this will call loadNetwork()
    }
 
    /**
     * Rebuilds both models from a new list and tries to restore the previous network and server by
     * name. Falls back to index 0 when the network has gone, or to -1 when the list is empty.
     */
    public void setServers(ServerList servers)
    {
        this.servers = servers;

        // store old selection to re-set selection later on
        String network = (String) networkCombo.getSelectedItem();
        String server = (String) serverCombo.getSelectedItem();

        networkList.removeAllElements();
        serverList.removeAllElements();

        // Reset so that loadNetwork and serverChanged cannot skip an index that now holds
        // different data.
        lastFilledNetwork = -1;
        lastFilledServer = -1;

        Vector list = servers.getServers();
        if ((list != null && list.size() > 0) || editable)
        {
            hasUnassignedEntry = true;
            networkList.addElement("-");
        }
        else
            hasUnassignedEntry = false;

        list = servers.getNetworks();
        int networkIndex = -1;
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                NetworkConfig nc = (NetworkConfig) list.elementAt(i);
                String networkName = nc.getName();
                // Exact, case-sensitive match; i is the network's position in getNetworks and is
                // shifted past "-" below.
                if (network != null && network.equals(networkName))
                    networkIndex = i;
                networkList.addElement(networkName);
            }
        }

        if (networkIndex != -1)
        {
            if (hasUnassignedEntry)
                networkIndex++;
            // This reloads the network's servers, so serverList holds the new hosts before the
            // search below.
            networkCombo.setSelectedIndex(networkIndex);

            // The refilled server combo is searched for the old host name; if the name is absent,
            // the first server chosen by loadNetwork stays selected.
            if (server != null)
            {
                int index = -1;
                for (int i = 0; i < serverList.getSize(); i++)
                {
                    if (((String)serverList.getElementAt(i)).equals(server))
                    {
                        index = i;
                        break;
                    }
                }
                if (index != -1)
                    serverCombo.setSelectedIndex(index);
            }
        }
        else
        {
            // Reached when no network name matched, including when "-" or nothing was selected
            // before. For example, an old selection of "-" with "-" still present selects index 0
            // and reloads the unassigned servers.
            networkCombo.setSelectedIndex(Math.min(0, networkList.getSize() - 1)); // this will call loadNetwork()
        }
    }

    public void addComponent(JPanel panel, JComponent comp, int x, int y, int w, int h)
    {
        // Weights of 100 in both directions let the component take a share of spare space both
        // ways.
        addComponent(panel, comp, x, y, w, h, 100, 100);
    }

    public void addComponent(JPanel panel, JComponent comp, int x, int y, int w, int h, int wx, int wy)
    {
        // Every cell is anchored west and stretches horizontally only; wx and wy decide how spare
        // space is shared.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = x;
        c.gridy = y;
        c.gridwidth = w;
        c.gridheight = h;
        c.weightx = wx;
        c.weighty = wy;
        panel.add(comp, c);
    }

    private void networkChanged()
    {
        // a name typed into the editable combo is no list entry: the fields stay for "Save changes"
        if (ignoreChanged || (networkCombo.getSelectedIndex() == -1 && networkCombo.getSelectedItem() != null))
            return;
        // The raw combo index is passed on; loadNetwork removes the "-" shift itself.
        selectNetwork(networkCombo.getSelectedIndex());
    }

    /**
     * Removes the selected network together with its servers. With no selection, or with "-"
     * selected, it only beeps.
     */
    private void deleteNetwork()
    {
        int index = networkCombo.getSelectedIndex();
        int networkIndex = index;
        if (index == -1)
        {
            XmlEscaper.beep2();
            return;
        }
        if (hasUnassignedEntry)
        {
            if (index == 0)
            {
                XmlEscaper.beep2();
                return;
            }
            // From here index is the position in the server list's networks, while networkIndex
            // keeps the combo position for the model removal.
            index--;
        }
        NetworkConfig network = servers.getNetwork(index);

        ignoreChanged = true;
        servers.removeNetwork(network);
        networkList.removeElementAt(networkIndex);
        ignoreChanged = false;

        // The shifted index is reused as a combo index. With "-", removing B from [-, A, B, C]
        // (combo 2, index 1) selects A at 1; without "-", removing B from [A, B, C] (index 1)
        // selects C. An emptied list gives -1.
        networkIndex = Math.min(index, networkList.getSize() - 1);
        // Forces a reload even if the new index equals the old one, since a different network now
        // sits there.
        lastFilledNetwork = -1;
        networkCombo.setSelectedIndex(networkIndex); // this will call loadNetwork()
    }

    /**
     * Removes the selected server from the unassigned list or from its network; removing a
     * network's last server removes the whole network.
     */
    private void deleteServer()
    {
        int index = serverCombo.getSelectedIndex();
        if (index == -1)
        {
            XmlEscaper.beep2();
            return;
        }

        // The network is null when "-" is selected, so the first branch below removes an
        // unassigned server.
        NetworkConfig network = getSelectedNetwork();
        ServerEntry2 server = getServer(index);

        if (server == null)
        {
            XmlEscaper.beep2();
            return;
        }

        if (network == null)
        {
            ignoreChanged = true;
            // remove default server
            servers.removeServer(server);
            serverList.removeElementAt(index);
            serverCount.setText(serverList.getSize() + "");
            ignoreChanged = false;
            // Keeps the same position, or moves to the new last entry: removing index 2 of 3
            // selects index 1.
            index = Math.min(index, serverList.getSize() - 1);
            // -2, no index at all: index is -1 when the last server went, and the fields clear
            lastFilledServer = -2;
            serverCombo.setSelectedIndex(index); // this will call serverChanged()
        }
        else if (network.getServerCount() == 1)
        {
            // remove single server network
            deleteNetwork();
        }
        else
        {
            ignoreChanged = true;
            // remove single server from network
            network.removeServer(server);
            serverList.removeElementAt(index);
            serverCount.setText(network.getServerCount() + "");
            ignoreChanged = false;
            // The network had more than one server before the removal, so at least one host
            // remains and index stays at 0 or more.
            index = Math.min(index, serverList.getSize() - 1);
            // -1 never equals the new index here, so serverChanged refills the fields.
            lastFilledServer = -1;
            serverCombo.setSelectedIndex(index); // this will call serverChanged()
        }
    }

    private void onSaveNetwork()
    {
        commitNetwork();
    }

    private void onSaveServer()
    {
        commitServer();
    }

    private void selectNetwork(int index)
    {
        loadNetwork(index, false);
    }


    private boolean commitNetwork()
    {
        // Saves into the network whose data the fields show, which can differ from what the combo
        // points at after the user types a new name.
        return saveNetwork(lastFilledNetwork);
    }

    /**
     * Returns true when there is nothing to save (a read-only panel, nothing loaded, or "-", for
     * which getNetwork gives null), and false only after showing an error, so callers can stop.
     */
    private boolean saveNetwork(int index)
    {
        if (!editable)
            return true;
        if (index == -1)
            return true;

        NetworkConfig network = getNetwork(index);
        if (network == null)
            return true;

        // In an editable combo the selected item is the editor's text, which holds any new name.
        String name = (String) networkCombo.getSelectedItem();
        if (name.length() == 0)
        {
            showError("Invalid network name!");
            return false;
        }

        if (!name.equals(network.getName()))
        {
            // check for duplicate
            for (int i = 0; i < networkList.getSize(); i++)
            {
                String other = (String) networkList.getElementAt(i);
                if (other.equalsIgnoreCase(name))
                {
                    showError("The network " + name + " already exists!");
                    return false;
                }
            }
            network.setName(name);
            // index is a combo index, so the new name replaces the old one at the same position.
            networkList.removeElementAt(index);
            networkList.insertElementAt(name, index);
        }

        network.setDescription(networkDescEdit.getText());

        return true;
    }

    /**
     * network is a combo index; force reloads even when that index is already loaded.
     */
    private void loadNetwork(int network, boolean force)
    {
        int selected = network;
        if (selected == lastFilledNetwork && !force)
            return;

        // Stored before the "-" shift below, so it stays a combo index for saveNetwork and
        // getNetwork.
        lastFilledNetwork = selected;

        if (selected == -1)
        {
            serverList.removeAllElements();
            // Clearing the selection reaches serverChanged with no server, which blanks the detail
            // fields.
            serverCombo.setSelectedIndex(-1);
            if (editable)
            {
                networkDescEdit.setEnabled(false);
                saveNetworkButton.setEnabled(false);
                deleteNetworkButton.setEnabled(false);
            }
            return;
        }

        // is this the default network or a custom one
        serverList.removeAllElements();
        Vector list = null;
        if (hasUnassignedEntry)
        {
            if (selected == 0)
            {
                // this is the default network
                list = servers.getServers();
                if (editable)
                {
                    networkDescEdit.setEnabled(false);
                    networkDescEdit.setText("");
                    saveNetworkButton.setEnabled(false);
                    deleteNetworkButton.setEnabled(false);
                }
                else
                    networkDesc.setText("");
            }
            else
            {
                // Turns the combo index into the network index that getNetwork expects below.
                selected--;
                
                if (editable)
                {
                    networkDescEdit.setEnabled(true);
                    saveNetworkButton.setEnabled(true);
                    deleteNetworkButton.setEnabled(true);
                }
            }
        }
        // Reached for every real network, whether or not "-" is present.
        if (list == null)
        {
            NetworkConfig mns = servers.getNetwork(selected);

            list = mns.getServers();

            if (editable)
                networkDescEdit.setText(mns.getDescription());
            else
                networkDesc.setText(mns.getDescription());
        }

        for (int i = 0; i < list.size(); i++)
        {
            ServerEntry2 host = (ServerEntry2) list.elementAt(i);
            serverList.addElement(host.getHost());
        }
        serverCount.setText(list.size() + "");
        // Selecting 0 or -1 lets serverChanged fill or clear the detail fields.
        if (serverList.getSize() == 0)
            serverCombo.setSelectedIndex(-1);
        else
            serverCombo.setSelectedIndex(0);
    }

    private void showError(String s)
    {
        JOptionPane.showMessageDialog(this, s, "Servers Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Maps a combo index to a network: -1 and "-" give null, otherwise one is subtracted when "-"
     * is present. With "-", combo index 2 is network 1.
     */
    private NetworkConfig getNetwork(int index)
    {
        if (index == -1)
            return null;

        if (hasUnassignedEntry)
        {
            if (index == 0)
                return null;
            index--;
        }
        return this.servers.getNetwork(index);
    }

    public NetworkConfig getSelectedNetwork()
    {
        int index = networkCombo.getSelectedIndex();
        return getNetwork(index);
    }

    /**
     * Finds the server at a server combo index inside the network now selected in the network
     * combo, not inside lastFilledNetwork. Gives null when either combo has no selection.
     */
    private ServerEntry2 getServer(int index)
    {
        if (index == -1)
            return null;

        Vector servers = null;

        int network = networkCombo.getSelectedIndex();
        if (network == -1)
            return null;

        if (hasUnassignedEntry)
        {
            if (network == 0)
                servers = this.servers.getServers();
            else
                network--;
        }

        if (servers == null)
            servers = this.servers.getNetwork(network).getServers();

        // Relies on serverList following the vector's order.
        return (ServerEntry2) servers.elementAt(index);
    }

    public ServerEntry2 getSelectedServer()
    {
        return getServer(serverCombo.getSelectedIndex());
    }

    /**
     * Returns -1 when nothing is selected or the entry is not a plain number. For example, an
     * editable panel's range string "6660-6669" makes the Integer constructor throw.
     */
    public int getSelectedPort()
    {
        int index = portCombo.getSelectedIndex();
        if (index == -1)
            return -1;
        try
        {
            return new Integer((String)portCombo.getSelectedItem()).intValue();
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    private boolean commitServer()
    {
        return saveServer(lastFilledServer);
    }

    /**
     * Same contract as saveNetwork. index is a server combo index, and getServer resolves it
     * against the network combo's current selection.
     */
    private boolean saveServer(int index)
    {
        if (!editable)
            return true;
        if (index == -1)
            return true;

        ServerEntry2 host = getServer(index);
        if (host == null)
            return true;

        String name = (String) serverCombo.getSelectedItem();
        if (name.length() == 0)
        {
            showError("Invalid host name!");
            return false;
        }

        if (!name.equals(host.getHost()))
        {
            // check for duplicate
            for (int i = 0; i < serverList.getSize(); i++)
            {
                String item = (String) serverList.getElementAt(i);
                if (item.equalsIgnoreCase(name))
                {
                    showError("The host " + name + " already exists!");
                    return false;
                }
            }
            host.setHost(name);
            serverList.removeElementAt(index);
            serverList.insertElementAt(name, index);
        }

        // The detail fields are copied whenever the name check passes, even if they are unchanged.
        host.setContinent(continentEdit.getText());
        host.setCountry(countryEdit.getText());
        host.setCity(cityEdit.getText());
        host.setDescription(descriptionEdit.getText());
        host.setSsl(sslCheckBox.isSelected());
        host.setPassword(passwordEdit.getText());

        return true;
    }

    /**
     * Saves the network first, then the server. A failed network save leaves the server edits
     * unsaved, with the error already shown.
     */
    public boolean applyChanges()
    {
        // try to commit last change, return false if commit fails
        if (!commitNetwork())
            return false;
        if (!commitServer())
            return false;
            
        return true;
    }

    /**
     * Rebuilds the port combo from host.getPorts, whose elements are IntRange or Integer; a null
     * vector leaves the list empty.
     */
    private void loadPorts(ServerEntry2 host)
    {
        portList.removeAllElements();

        Vector ports = host.getPorts();
        if (ports == null)
            return;
        // preselect port 6667 if it is offered
        int selectedIndex = 0;
        // iport counts the entries added so far, so selectedIndex is a combo index rather than a
        // position in ports.
        int iport = 0;
        for (int i = 0; i < ports.size(); i++)
        {
            Object port = ports.elementAt(i);
            if (port instanceof IntRange)
            {
                IntRange range = (IntRange) port;
                int min = range.getStart();
                int max = range.getEnd();
                if (!editable)
                {
                    // A read-only panel expands each range into one entry per port so that a
                    // single port can be picked; the range 6665-6669 adds five entries and moves
                    // iport by five.
                    for (int j = min; j <= max; j++)
                    {
                        portList.addElement(j + "");
                        if (ServerEntry2.DEFAULT_PORT == j)
                            selectedIndex = iport;
                        iport++;
                    }
                }
                else
                {
                    // An editable panel shows a range as one entry, and that entry is preselected
                    // if it contains DEFAULT_PORT.
                    portList.addElement(min + "-" + max);
                    if (min <= ServerEntry2.DEFAULT_PORT && max >= ServerEntry2.DEFAULT_PORT)
                        selectedIndex = iport;
                    iport++;
                }
            }
            else
            {
                // Any element that is not an IntRange is cast to Integer.
                Integer pi = (Integer) port;
                portList.addElement("" + pi.intValue());
                if (ServerEntry2.DEFAULT_PORT == pi.intValue())
                    selectedIndex = iport;
                iport++;
            }
        }
        // An empty list gets -1, as index 0 is out of range for it.
        portCombo.setSelectedIndex(Math.min(selectedIndex, portList.getSize() - 1));
    }

    /**
     * Fills the detail fields from the selected server. Typed host names and a repeat of the
     * loaded index are ignored.
     */
    private void serverChanged()
    {
        if (ignoreChanged || (serverCombo.getSelectedIndex() == -1 && serverCombo.getSelectedItem() != null))
            return;

        int index = serverCombo.getSelectedIndex();
        if (index == lastFilledServer)
            return;

        // Recorded before the fields fill, so that saveServer writes to this entry.
        lastFilledServer = index;

        ServerEntry2 server = getSelectedServer();

        if (server != null)
        {
            if (editable)
            {
                setServerFieldsEnabled(true);
                continentEdit.setText(server.getContinent());
                countryEdit.setText(server.getCountry());
                cityEdit.setText(server.getCity());
                descriptionEdit.setText(server.getDescription());
                sslCheckBox.setSelected(server.isSsl());
                passwordEdit.setText(server.getPassword());
                saveServerButton.setEnabled(true);
            }
            else
            {
                continent.setText(server.getContinent());
                country.setText(server.getCountry());
                city.setText(server.getCity());
                description.setText(server.getDescription());
                ssl.setText(server.isSsl() ? "yes" : "no");
                password.setText(server.getPassword());
            }

            connects.setText(server.getConnects() + "");

            loadPorts(server);
        }
        else
        {
            if (editable)
            {
                // The edit widgets are disabled so that nothing can be saved or removed while no
                // server is selected.
                setServerFieldsEnabled(false);
                continentEdit.setText("");
                countryEdit.setText("");
                cityEdit.setText("");
                descriptionEdit.setText("");
                passwordEdit.setText("");
                saveServerButton.setEnabled(false);
            }
            else
            {
                continent.setText("");
                country.setText("");
                city.setText("");
                description.setText("");
                ssl.setText("");
                password.setText("");
            }
            portList.removeAllElements();
            connects.setText("");
        }
    }

    /**
     * Only called in editable mode, since these widgets are null otherwise.
     */
    private void setServerFieldsEnabled(boolean enabled)
    {
        deleteServerButton.setEnabled(enabled);

        portsButton.setEnabled(enabled);

        continentEdit.setEnabled(enabled);
        countryEdit.setEnabled(enabled);
        cityEdit.setEnabled(enabled);
        descriptionEdit.setEnabled(enabled);
        sslCheckBox.setEnabled(enabled);
        passwordEdit.setEnabled(enabled);
    }

    private void changePorts()
    {
        ServerEntry2 server = getSelectedServer();
        if (server == null)
        {
            XmlEscaper.beep2();
            return;
        }

        PortDialog dlg = new PortDialog(XmlEscaper.getParentDialog(this), server);
        // On confirmation the ports are rebuilt from the same server object, so the combo shows
        // its current ports.
        if (dlg.isConfirmed())
            loadPorts(server);
    }

    private void addServer()
    {
        AddServerDialog dlg = new AddServerDialog(XmlEscaper.getParentDialog(this), servers);
        // On confirmation the models are rebuilt from the same list through setServers, which
        // restores the selection by name.
        if (dlg.isConfirmed())
            setServers(servers);
    }

    public Dimension getMinimumSize()
    {
        // The fixed size is the exact minimum.
        if (fixedSize)
            return new Dimension(width, height);
        return super.getMinimumSize();
    }

    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        // The layout's size is kept when it is larger: with width 400 and a layout that prefers
        // 350 by 500, the result is 400 by 500.
        if (fixedSize)
            return new Dimension(Math.max(d.width, width), Math.max(d.height, height));
        return d;
    }
}

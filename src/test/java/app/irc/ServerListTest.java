package app.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.browser.Gui;
import app.cache.CharText;

public class ServerListTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServerList loadIni(String text) throws Exception {
        File ini = tmp.newFile("servers.ini");
        Writer w = new OutputStreamWriter(new FileOutputStream(ini), "ISO-8859-1");
        w.write(text);
        w.close();
        ServerList list = new ServerList();
        // false: the input ended normally
        assertFalse(list.loadIni(ini.toURI().toURL()));
        return list;
    }

    private static final String INI =
        "; test list\n"
        + "[servers]\n"
        + "n0=Local: Random SERVER:localhost:6667\n"
        + "n1=ExampleNet: Europe, Germany, Berlin SERVER:irc.example.org:6660-6669,7000GROUP:ExampleNet\n"
        + "n2=ExampleNet: Europe, France SERVER:irc2.example.org:6667\n"
        + "[other]\n"
        + "n3=Ignored: Random SERVER:ignored.example:6667\n";

    @Test
    public void loadsTheIniFormat() throws Exception {
        ServerList list = loadIni(INI);

        assertEquals(2, list.getNetworks().size());
        assertNull(list.getServers());

        NetworkConfig local = list.findNetwork("local");
        assertNotNull(local);
        assertEquals(1, local.getServerCount());
        ServerEntry2 localhost = local.findServer("localhost");
        assertEquals("6667", localhost.getPortsString());
        assertNull(localhost.getContinent());
        assertNull(localhost.getCountry());

        NetworkConfig example = list.findNetwork("ExampleNet");
        assertEquals(2, example.getServerCount());
        ServerEntry2 berlin = example.findServer("irc.example.org");
        assertEquals("6660-6669,7000", berlin.getPortsString());
        assertEquals("Europe", berlin.getContinent());
        assertEquals("Germany", berlin.getCountry());
        assertEquals("Berlin", berlin.getCity().trim());
        ServerEntry2 paris = example.findServer("irc2.example.org");
        assertEquals("Europe", paris.getContinent());
        assertEquals("France", paris.getCountry());
        assertNull(paris.getCity());

        // servers of a network are found although no unassigned servers exist
        assertTrue(list.findServer("LOCALHOST", true) == localhost);
        assertNull(list.findServer("localhost", false));
        assertNull(list.findServer("ignored.example", true));
    }

    @Test
    public void writtenListReadsBack() throws Exception {
        ServerList list = loadIni(INI);
        assertTrue(list.addUnassignedServer(new ServerEntry2("solo.example.net", 6697, true)));
        list.findServer("localhost", true).setDescription("my <own> \"server\" & co");

        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        // the same frame as SettingsStore.saveServerList
        out.println("<?xml version=\"1.0\"?><!DOCTYPE " + list.getTagName() + ">");
        list.writeXml(out);
        out.println("<!-- Please do not edit!!! -->");
        out.close();

        CharText reader = new CharText(sw.toString());
        assertTrue(reader.getErrorMessage(), reader.isValid());
        ServerList back = ServerList.fromXml(reader);
        assertNotNull(back);

        assertEquals(1, back.getServers().size());
        ServerEntry2 solo = (ServerEntry2) back.getServers().elementAt(0);
        assertEquals("solo.example.net", solo.getHost());
        assertEquals("6697", solo.getPortsString());
        assertTrue(solo.isSsl());

        assertEquals(list.getNetworks().size(), back.getNetworks().size());
        for (int i = 0; i < list.getNetworks().size(); i++) {
            NetworkConfig n1 = list.getNetwork(i);
            NetworkConfig n2 = back.getNetwork(i);
            assertEquals(n1.getName(), n2.getName());
            assertEquals(n1.getServerCount(), n2.getServerCount());
            for (int j = 0; j < n1.getServerCount(); j++) {
                ServerEntry2 s1 = (ServerEntry2) n1.getServers().elementAt(j);
                ServerEntry2 s2 = (ServerEntry2) n2.getServers().elementAt(j);
                assertEquals(s1.getHost(), s2.getHost());
                assertEquals(s1.getPortsString(), s2.getPortsString());
                assertEquals(s1.getContinent(), s2.getContinent());
                assertEquals(s1.getCountry(), s2.getCountry());
                assertEquals(s1.getCity(), s2.getCity());
                assertEquals(s1.getDescription(), s2.getDescription());
                assertEquals(s1.isSsl(), s2.isSsl());
            }
        }
        assertEquals("my <own> \"server\" & co",
            back.findServer("localhost", true).getDescription());
    }

    /** Types into the editable combo and presses Enter, as a user renames. */
    private static void typeName(JComboBox combo, String name) {
        JTextField editor = (JTextField) combo.getEditor().getEditorComponent();
        editor.setText(name);
        editor.postActionEvent();
    }

    @Test
    public void renamedNetworkAndServerKeepTheirEdits() throws Exception {
        ServerList list = loadIni(INI);
        Gui.onEdt(() -> {
            ServerListPanel panel = new ServerListPanel(list, true);
            List combos = Gui.all(panel, JComboBox.class);  // network, server, port
            List fields = Gui.all(panel, JTextField.class);  // network editor, description, server editor, continent, country, city, ...
            List saves = Gui.all(panel, JButton.class);
            saves.removeIf(b -> !"Save changes".equals(((JButton) b).getText()));

            ((JComboBox) combos.get(0)).setSelectedItem("ExampleNet");
            ((JTextField) fields.get(1)).setText("Examples");
            typeName((JComboBox) combos.get(0), "RenamedNet");
            ((JButton) saves.get(0)).doClick();

            ((JTextField) fields.get(5)).setText("Hamburg");
            typeName((JComboBox) combos.get(1), "irc3.example.org");
            ((JButton) saves.get(1)).doClick();
        });
        assertNull(list.findNetwork("ExampleNet"));
        NetworkConfig renamed = list.findNetwork("RenamedNet");
        assertEquals("Examples", renamed.getDescription());
        assertNull(renamed.findServer("irc.example.org"));
        assertEquals("Hamburg", renamed.findServer("irc3.example.org").getCity());
        assertEquals("6660-6669,7000", renamed.findServer("irc3.example.org").getPortsString());
        assertNull(renamed.findServer("irc2.example.org").getCity());
    }

    @Test
    public void readOnlyPanelShowsNoPortsAndNoServers() throws Exception {
        ServerList list = loadIni(INI);
        list.findServer("localhost", true).setPorts(new Vector());
        Gui.onEdt(() -> {
            // as the Connect dialog opens on the first server, whose port list is empty
            ServerListPanel panel = new ServerListPanel(list, false);
            assertEquals("localhost", panel.getSelectedServer().getHost());
            assertEquals(-1, panel.getSelectedPort());
            // a list with neither servers nor networks
            panel.setServers(new ServerList());
            assertNull(panel.getSelectedServer());
        });
    }

    @Test
    public void portRangeParses() {
        Vector ports = new Vector();
        assertTrue(ServerEntry2.parsePorts("6660-6669,7000", ports));
        assertEquals(2, ports.size());
        IntRange range = (IntRange) ports.elementAt(0);
        assertEquals(6660, range.getStart());
        assertEquals(6669, range.getEnd());
        assertEquals(Integer.valueOf(7000), ports.elementAt(1));

        ServerEntry2 entry = new ServerEntry2("irc.example.org", "6660-6669,7000", null, null, null);
        assertEquals("6660-6669,7000", entry.getPortsString());
        // a port inside the range is not added again, one outside is
        assertFalse(entry.addPort(6669));
        assertTrue(entry.addPort(6670));
        assertEquals("6660-6669,6670,7000", entry.getPortsString());
        // the default port lies inside the range
        assertEquals(6667, entry.getPort());

        assertFalse(ServerEntry2.parsePorts("6660-", new Vector()));
        assertFalse(ServerEntry2.parsePorts("6660x", new Vector()));
    }
}

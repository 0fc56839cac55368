/*
 * Tests how SettingsStore saves and reloads the user's settings, the server list, recent connects
 * and connect counts. Before each test, user.home points at a fresh temporary folder, so every
 * SettingsStore built with true reads from and writes to the .CBIRC folder under it. After each
 * test, the real home is put back. Each test writes with one store and checks the result through a
 * second store or a reload. The connect-count test needs a real ngircd and is skipped where none
 * is installed.
 */
package app.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.browser.Gui;

public class SettingsStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the real user.home so that restoreHome can put it back for the other tests in the same
     * JVM.
     */
    private String oldHome;
    private File home;

    @Before
    public void pointHomeAtTemp() throws Exception {
        oldHome = System.getProperty("user.home");
        home = tmp.newFolder("home");
        // This must happen before any SettingsStore is built, because its files are read from and
        // written to home/.CBIRC.
        System.setProperty("user.home", home.getPath());
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    /**
     * Opens a .zml file as a zip, asserts that its first entry has the given name, and returns the
     * first text line of that entry; closing the reader closes the zip stream and the file as
     * well.
     */
    private static String firstLine(File zml, String entryName) throws Exception {
        ZipInputStream zip = new ZipInputStream(new FileInputStream(zml));
        ZipEntry entry = zip.getNextEntry();
        assertEquals(entryName, entry.getName());
        // The UTF-16 charset takes the byte order from a leading byte-order mark and reads
        // big-endian when there is none.
        BufferedReader in = new BufferedReader(new InputStreamReader(zip, "UTF-16"));
        String line = in.readLine();
        in.close();
        return line;
    }

    @Test
    public void settingsWrittenAreReadBack() throws Exception {
        SettingsStore s = new SettingsStore(true);
        // nothing was there to load
        assertFalse(s.isSettingsLoaded());

        s.setNick("tester");
        // The angle brackets, ampersand and quotes check that the real name keeps these characters
        // through saving and reading back.
        s.setRealName("Test <User> & \"Co\"");
        s.setPassword("secret");
        s.setEmailName("Tester");
        s.setEmailAddr("tester@example.org");
        s.setSmtpServer("localhost");
        s.setSmtpPort(2525);
        s.setFloodActive(false);
        s.setFloodMaxMsgs(5);
        s.setFloodMaxTime(7);
        s.setFloodCanDrop(false);
        s.setFloodDoDelay(false);
        s.setFloodDelay(250);
        s.setIdentActive(false);
        s.setIdentPort(1113);
        s.setRemoveFiles(true);
        s.setCloseWindow(false);
        s.setOpenManager(true);
        s.setFavChannels("#one,#two");
        s.setLoadPath(home);
        s.recordConnect(null, new ServerEntry2("irc.example.org", "6660-6669,7000",
            null, null, null), 6669);
        s.recordConnect(null, new ServerEntry2("localhost", 6667), 6667);

        // the list from servers.ini, with one server added
        ServerList list = s.getServerList();
        assertNotNull(list.findNetwork("Local"));
        // The new server goes into a copy of the list, and setServerList installs that copy as the
        // list to save.
        list = list.copy();
        assertTrue(list.addServerTo("Other", new ServerEntry2("irc.other.example", 6697, true)));
        s.setServerList(list);

        // saveSettings returns true only when both files were written, and the two lines below
        // check those files.
        assertTrue(s.saveSettings());

        File dir = new File(home, ".CBIRC");
        // Each .zml file holds one zip entry whose text opens with an XML declaration.
        assertTrue(firstLine(new File(dir, "settings.zml"), "settings.xml").startsWith("<?xml"));
        assertTrue(firstLine(new File(dir, "serverlist.zml"), "serverlist.xml").startsWith("<?xml"));

        SettingsStore r = new SettingsStore(true);
        assertTrue(r.isSettingsLoaded());

        assertEquals("tester", r.getNick());
        assertEquals("Test <User> & \"Co\"", r.getRealName());
        assertEquals("secret", r.getPassword());
        assertEquals("Tester", r.getEmailName());
        assertEquals("tester@example.org", r.getEmailAddr());
        assertEquals("localhost", r.getSmtpServer());
        assertEquals(2525, r.getSmtpPort());
        assertFalse(r.isFloodActive());
        assertEquals(5, r.getFloodMaxMsgs());
        assertEquals(7, r.getFloodMaxTime());
        assertFalse(r.isFloodCanDrop());
        assertFalse(r.isFloodDoDelay());
        assertEquals(250, r.getFloodDelay());
        assertFalse(r.isIdentActive());
        assertEquals(1113, r.getIdentPort());
        assertTrue(r.isRemoveFiles());
        assertFalse(r.isCloseWindow());
        assertTrue(r.isOpenManager());
        assertEquals(s.getFavChannels(), r.getFavChannels());
        assertEquals(home.getCanonicalFile(), r.getLoadPath().getCanonicalFile());
        // Connect mode and connections were never set, so the reader only has to match whatever
        // the writer had.
        assertEquals(s.getConnectMode(), r.getConnectMode());
        assertEquals(s.getConnections().size(), r.getConnections().size());

        // recent connects, newest first, with their preferred ports
        Vector connects = r.getConnects();
        // There are two connects with different hosts, so neither one replaces the other.
        assertEquals(2, connects.size());
        assertEquals("localhost:6667", ((ServerAddress) connects.elementAt(0)).toAddressString());
        ServerAddress a = (ServerAddress) connects.elementAt(1);
        assertEquals("irc.example.org:6669", a.toAddressString());
        assertEquals("6660-6669,7000", a.getServer().getPortsString());

        ServerList back = r.getServerList();
        assertEquals(2, back.getNetworks().size());
        // Passing true lets findServer look inside the networks, which is where addServerTo put
        // this server.
        ServerEntry2 other = back.findServer("irc.other.example", true);
        assertNotNull(other);
        assertTrue(other.isSsl());
        assertEquals("6697", other.getPortsString());
        assertEquals("6667", back.findServer("localhost", true).getPortsString());
    }

    @Test
    public void reloadKeepsTheOpenTabsAndReplacesTheLists() throws Exception {
        SettingsStore s = new SettingsStore(true);
        s.setNick("saved");
        s.setFavChannels("#one,#two");
        s.getServerList();
        assertTrue(s.saveSettings());
        // The same Vector object is checked after the reload; the reload must keep the open tab in
        // place and not rebuild the list.
        Vector tabs = s.getConnections();
        Object tab = tabs.elementAt(0);

        // This change is never saved, so the reload must overwrite it with "saved".
        s.setNick("unsaved");
        // the Settings dialog's Reload
        assertTrue(s.loadSettings());
        assertEquals("saved", s.getNick());
        // The value "#one,#two" comes back as two entries.
        assertEquals(2, s.getFavChannels().size());
        assertEquals(1, tabs.size());
        assertTrue(tabs.elementAt(0) == tab);

        // a server list loaded from disk and unchanged is not read again
        SettingsStore r = new SettingsStore(true);
        ServerList list = r.getServerList();
        assertTrue(r.loadSettings());
        // The identity check shows that a list loaded from disk and left unchanged is kept as the
        // same object by loadSettings.
        assertTrue(r.getServerList() == list);
    }

    @Test
    public void connectToAListedServerIsCountedInTheWrittenList() throws Exception {
        // When ngircd is not installed, this constructor skips the test through Assume; otherwise
        // it returns once the server accepts connections on a free local port.
        Ngircd server = new Ngircd();
        try {
            SettingsStore s = new SettingsStore(true);
            s.setIdentActive(false);
            ServerEntry2 entry = new ServerEntry2("127.0.0.1", server.port);
            // addServerTo returns true once the entry is added under TestNet, so the connect below
            // goes to a server that is in the list.
            assertTrue(s.getServerList().addServerTo("TestNet", entry));
            // A new store starts with one connection tab, and its owner is the IrcConnection used
            // here.
            IrcConnection connection = ((ConnectionTab) s.getConnections().elementAt(0)).getOwner();
            // as the Connect dialog connects to the server picked from the list
            assertTrue(connection.connectTo(entry, server.port));
            // Polls until getStatus reports 3; the test disconnects and saves only after that.
            Gui.waitFor(() -> connection.getStatus() == 3);
            connection.disconnect();
            assertTrue(s.saveSettings());

            // A store built afresh reads the saved list, and there the listed server shows exactly
            // one connect.
            assertEquals(1, new SettingsStore(true).getServerList().findServer("127.0.0.1", true).getConnects());
        }
        finally {
            // The finally block stops ngircd even when an assertion fails, so no server process
            // outlives the test.
            server.stop();
        }
    }

    @Test
    public void sameHostReplacesRecentConnect() {
        SettingsStore s = new SettingsStore(false);
        s.recordConnect(null, new ServerEntry2("irc.example.org", 6667), 6667);
        s.recordConnect(null, new ServerEntry2("localhost", 6667), 6667);
        // The same host in different case replaces the first entry: the entry moves to the front
        // with port 7000, and the list stays at two.
        s.recordConnect(null, new ServerEntry2("IRC.example.org", 7000), 7000);
        Vector connects = s.getConnects();
        assertEquals(2, connects.size());
        assertEquals("IRC.example.org:7000", ((ServerAddress) connects.elementAt(0)).toAddressString());
        assertEquals("localhost:6667", ((ServerAddress) connects.elementAt(1)).toAddressString());
    }
}

/*
 * Tests that transfers saved by SettingsStore come back with their fields and statuses, and that
 * TransferManager shows them in its table. user.home is pointed at a new temporary folder for each
 * test and restored afterwards, so .CBIRC/transfers.zml is written there. The table checks are
 * skipped when no display is available. The second test sends a progress report after a transfer
 * has completed and checks that the row still shows it as complete.
 */
package app.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JTable;

import app.browser.Gui;
import app.value.XmlEscaper;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class TransferStoreTest {
	private String home;
	private File dir;

	@Before
	public void setUp() throws Exception {
		// Holds the real home so that tearDown can restore it for the tests that follow.
		home = System.getProperty("user.home");
		dir = Files.createTempDirectory("cbirc-home").toFile();
		System.setProperty("user.home", dir.getPath());
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", home);
	}

	@Test
	public void transfersAreWrittenAndReadBack() throws Exception {
		SettingsStore settings = new SettingsStore(false);
		// The start size is 0 and the total is 300000, as getStartSize and getTotalSize show for
		// the two transfers further down.
		TransferRequest sent = new TransferRequest(null, 0, 300000, "song.ogg", true, "bob", "bob@host",
				false, false, new File("/tmp/song.ogg"), InetAddress.getByName("127.0.0.1"), 4321, "7");
		sent.updateProgress(300000, 1);
		settings.addTransfer(sent);
		// This is a receive with turbo on, a start size of 1000 and no address, and it never
		// reports progress.
		settings.addTransfer(new TransferRequest(null, 1000, 5000, "notes.txt", false, "amy", null,
				false, true, new File("/tmp/notes.txt"), null, 1234, null));
		assertTrue(settings.saveTransfers());
		assertTrue(new File(dir, ".CBIRC/transfers.zml").isFile());

		// The new store reads transfers.zml from the same home, so getTransfers returns the saved
		// transfers in the order they were added.
		SettingsStore restored = new SettingsStore(false);
		Vector transfers = restored.getTransfers();
		assertEquals(2, transfers.size());
		TransferRequest a = (TransferRequest) transfers.elementAt(0);
		assertTrue(a.isSending());
		assertEquals("song.ogg", a.getName());
		assertEquals("bob", a.getNick());
		assertEquals("bob@host", a.getPrefix());
		assertEquals(new File("/tmp/song.ogg"), a.getFile());
		assertEquals(InetAddress.getByName("127.0.0.1"), a.getAddress());
		assertEquals(4321, a.getPort());
		assertEquals(300000, a.getTotalSize());
		assertEquals(300000, a.getTransferred());
		assertEquals(1, a.getStatus());
		TransferRequest b = (TransferRequest) transfers.elementAt(1);
		assertTrue(b.isReceiving());
		assertTrue(b.isTurbo());
		assertEquals(1000, b.getStartSize());
		assertEquals(null, b.getAddress());
		// unfinished when saved: restored as failed
		assertEquals(3, b.getStatus());

		// the transfer manager lists both, the one without an address too
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TransferManager manager = new TransferManager(restored, null);
		JTable table = (JTable) Gui.all(manager.getContentPane(), JTable.class).get(0);
		assertEquals(2, table.getRowCount());
		assertEquals("DCC Send", table.getValueAt(0, TransferManager.COL_TYPE));
		// The host part comes from the same getHostName lookup, so the expected text matches
		// whatever name the address resolves to.
		assertEquals("bob@" + a.getAddress().getHostName() + ":4321", table.getValueAt(0, TransferManager.COL_TARGET));
		// With no address, the host part is empty, which gives "amy@:1234".
		assertEquals("amy@:1234", table.getValueAt(1, TransferManager.COL_SOURCE));
		manager.closeWindow();
	}

	@Test
	public void progressAfterTheEndStillCounts() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SettingsStore settings = new SettingsStore(false);
		TransferRequest sent = new TransferRequest(null, 0, 300000, "song.ogg", true, "bob", "bob@host",
				false, false, new File("/tmp/song.ogg"), InetAddress.getByName("127.0.0.1"), 4321, "7");
		settings.addTransfer(sent);
		TransferManager manager = new TransferManager(settings, null);
		JTable table = (JTable) Gui.all(manager.getContentPane(), JTable.class).get(0);

		// The transfer first reaches its full size and is reported as a change of state; the
		// updateTransfer call after that is a progress report arriving once the transfer is
		// complete.
		sent.updateProgress(300000, 1);
		manager.updateState(sent);
		manager.updateTransfer(sent, 100, 300000);
		// The late report leaves the progress column at "complete" and the transferred column at
		// total/total.
		assertEquals("complete", table.getValueAt(0, TransferManager.COL_PROGRESS));
		assertEquals(XmlEscaper.formatSize(300000) + "/" + XmlEscaper.formatSize(300000),
				table.getValueAt(0, TransferManager.COL_TRANSFERRED));
		manager.closeWindow();
	}
}

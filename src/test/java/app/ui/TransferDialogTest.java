/*
 * Checks that a TransferDialog reports it is transferring until its transfer has ended. A dialog
 * that was never started counts as transferring. A DownloadDialog copying a local 10000-byte file
 * ends with STATE_COMPLETE, stops transferring and leaves a full copy. All windows are disposed
 * after the test.
 */
package app.ui;

import static org.junit.Assert.*;

import app.browser.Gui;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import javax.swing.JPanel;
import app.value.MutableInt;
import org.junit.After;
import org.junit.Test;

public class TransferDialogTest {

    @After
    public void tearDown() throws Exception {
        Gui.disposeAll();
    }

    @Test
    public void transferringOnlyWhileInProgress() throws Exception {
        File source=File.createTempFile("src",".bin");
        File dest=new File(source.getPath()+".copy");
        source.deleteOnExit();
        dest.deleteOnExit();
        FileOutputStream out=new FileOutputStream(source);
        out.write(new byte[10000]);
        out.close();
        // addCustomRows is overridden to add nothing, so that a bare dialog can be built without
        // rows of its own.
        TransferDialog idle=new TransferDialog((Frame)null,"Download",null,false,false){
            protected void addCustomRows(JPanel panel, MutableInt row){}
        };
        assertTrue(idle.isTransferring());
        final DownloadDialog[] dialog=new DownloadDialog[1];
        final URL url=source.toURI().toURL();
        // The dialog is built on the event thread, and the one-element array carries it out of the
        // lambda.
        Gui.onEdt(() -> dialog[0]=new DownloadDialog((Frame)null,null,url,dest,false));
        // Polls until the download reports that it has finished, before the state and the file
        // size are checked.
        Gui.waitFor(() -> dialog[0].isFinished());
        assertEquals(TransferDialog.STATE_COMPLETE,dialog[0].getProgressState());
        assertFalse(dialog[0].isTransferring());
        assertEquals(10000,dest.length());
    }
}

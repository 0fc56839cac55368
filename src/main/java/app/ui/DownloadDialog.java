/*
 * Downloads one URL to a local file inside a TransferDialog. run() asks before overwriting an
 * existing file, then transfer() opens the URL, checks the HTTP status and opens the file. It then
 * registers a UrlTransfer through startTransfer and copies 4096-byte blocks, adding each to
 * bytesTransferred. The shared aborting flag is checked before each block. Every exit reports
 * through either finishTransfer or close, and failed or canceled copies are passed to
 * deleteIncompleteFile.
 */
package app.ui;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import app.debug.Debug;
import app.value.MutableInt;

public class DownloadDialog extends TransferDialog
{
  private URL sourceUrl;
  private File destFile;
  private JLabel sourceLabel;
  private JLabel destLabel;

  public DownloadDialog(Dialog parent, TransferListener listener, URL sourceUrl, File destFile, boolean modal)
  {
    super(parent,"Download",listener,modal,false);
    this.sourceUrl = sourceUrl;
    this.destFile  = destFile;
    initDialog();
  }

  public DownloadDialog(Frame parent, TransferListener listener, URL sourceUrl, File destFile, boolean modal)
  {
    super(parent,"Download",listener,modal,false);
    this.sourceUrl = sourceUrl;
    this.destFile  = destFile;
    initDialog();
  }

  /**
   * Takes the next free grid row from row and adds two caption/label pairs there, with the labels
   * getting all the horizontal weight. It then writes back the row after them. For example,
   * starting at row 2 it fills rows 2 and 3 and hands back 4, so later rows land below these.
   */
  protected void addCustomRows(JPanel panel, MutableInt row)
  {
    int curRow = row.getIntValue();
    addComponent(panel,new Caption("Source: "),0,curRow,1,1,0,0);
    sourceLabel = new JLabel(sourceUrl.toString());
    addComponent(panel,sourceLabel,1,curRow,1,1,100,0);
    ++curRow;
    addComponent(panel,new Caption("Destination: "),0,curRow,1,1,0,0);
    destLabel = new JLabel(destFile.toString());
    addComponent(panel,destLabel,1,curRow,1,1,100,0);
    ++curRow;
    row.replace(curRow);
  }

  /**
   * Returns true only when the whole body was written or the source declared length 0; returns
   * false on abort or any error.
   */
  private boolean transfer(URL url, File file)
  {
    if (aborting)
    {
      close();
      return false;
    }
    InputStream in = null;
    OutputStream out;
    long srcCount = -1;
    try
    {
      in = new BufferedInputStream(url.openStream());
      // A second connection is opened only to read the length and response code; the data itself
      // comes from the stream opened above.
      URLConnection uc = url.openConnection();
      // This is -1 when the server gives no length, and it passes on to the UrlTransfer as an
      // unknown size.
      srcCount = uc.getContentLength();
      if (uc instanceof HttpURLConnection)
      {
        HttpURLConnection c = (HttpURLConnection)uc;
        int rCode = c.getResponseCode();
        // Any status other than 200, even another 2xx code, fails the download.
        if (rCode != 200)
          throw new Exception("HTTP error "+rCode);
      }
    }
    catch (Exception ex)
    {
      // in is still null if openStream itself threw.
      if (in != null)
        try { in.close(); } catch (Exception e) {}
      showError("Couldn't read url "+url+"!");
      close();
      return false;
    }
    // Open filesystem file.
    out = null;
    try
    {
      out = new BufferedOutputStream(new FileOutputStream(file));
    }
    catch (Exception ex)
    {
      showError("Couldn't create "+file+"!");
      // in is non-null here, since the earlier try either set it or returned.
      try { in.close(); }
      catch (Exception e) {}
      close();
      return false;
    }
    sourceLabel.setText(url.toString());
    destLabel.setText(file.toString());
    // The transfer record is registered only after both ends are open; failures before this point
    // end with close() rather than finishTransfer.
    startTransfer(new UrlTransfer(this,srcCount,url,file));
    // A declared length of 0 completes at once without reading. An unknown length of -1 goes
    // through the copy loop like any other.
    if (srcCount == 0)
    {
      try { in.close(); } catch (Exception ex) {}
      try { out.close(); } catch (Exception ex) {}
      // Completed.
      finishTransfer(STATE_COMPLETE);
      return true;
    }
    byte[] buffer = new byte[4096];
    do
    {
      // aborting is checked before every read, so a cancel takes effect after at most one more
      // 4096-byte block.
      if (aborting)
      {
        // Aborted.
        finishTransfer(STATE_CANCELED);
        // Close both files.
        try { in.close(); }
        catch (Exception ex)
        {
          if (Debug.enabled)
            ex.printStackTrace();
        }
        try { out.close(); }
        catch (Exception ex)
        {
          if (Debug.enabled)
            ex.printStackTrace();
        }
        deleteIncompleteFile(file);
        return false;
      }
      // Read a packet from inFile.
      int count = 0;
      try
      {
        // read returns -1 at end of stream; a count of 0 or less falls through to closing both
        // streams.
        count = in.read(buffer,0,buffer.length);
        if (count > 0)
        {
          // Write the packet to outFile.
          out.write(buffer,0,count);
          bytesTransferred += count;
          // continue jumps to the while(true) test, so the loop repeats until end of stream, abort
          // or error.
          continue;
        }
      }
      catch (Exception ex)
      {
        showError("Transfer failed!");
        try { in.close(); }
        catch (Exception e) {}
        try { out.close(); }
        catch (Exception e) {}
        deleteIncompleteFile(file);
        // Failed.
        finishTransfer(STATE_FAILED);
        return false;
      }
      try { in.close(); } catch (Exception ex) {}
      // A failure while closing the output, which flushes the buffered tail, counts as a failed
      // download, and the partial file is removed.
      try { out.close(); }
      catch (Exception ex)
      {
        deleteIncompleteFile(file);
        showError("Couldn't close file "+file+"!");
        // Failed.
        finishTransfer(STATE_FAILED);
        return false;
      }
      // Completed.
      finishTransfer(STATE_COMPLETE);
      return true;
    }
    while (true);
  }

  /**
   * Entry point of the download. The overwrite prompt comes before any network access, so
   * declining opens no connection.
   */
  public void run()
  {
    // If destination file exists, prompt before over-write.
    if (destFile.exists())
      if (askConfirm("File "+destFile+" already exists, overwrite?") != JOptionPane.YES_OPTION)
      {
        // Declining the overwrite ends as complete, with no transfer.
        state = STATE_COMPLETE;
        close();
        return;
      }
    // Do the actual download.
    transfer(sourceUrl,destFile);
  }

}

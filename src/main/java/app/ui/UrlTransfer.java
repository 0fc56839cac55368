/*
 * A Transfer that also records a source URL and destination file. The live constructor takes them
 * from the download and names the record after the file. The reader constructor rebuilds them from
 * saved markup. writeXml emits one self-closing element holding the base attributes followed by
 * source and dest.
 */
package app.ui;

import java.io.File;
import java.io.PrintWriter;
import java.net.URL;

import app.debug.Debug;
import app.cache.AttributeReader;
import app.cache.Markup;
import app.value.XmlEscaper;

public class UrlTransfer extends Transfer
{
  private URL url;
  private String source;
  private File file;
  public static final String SOURCE_KEY    = "source";
  public static final String DEST_KEY      = "dest";

  public UrlTransfer(TransferDialog manager, long sourceSize, URL url, File file)
  {
    // The display name is only the file's last path segment.
    super(manager,sourceSize,file.getName());
    this.url  = url;
    this.file = file;
  }

  /**
   * Rebuilds a saved transfer; an unparsable source leaves url null, and writeXml then writes the
   * source text as it was read.
   */
  public UrlTransfer(AttributeReader reader, Markup markup, boolean restart)
  {
    super(reader,markup,restart);
    // Read url.
    source = reader.read(markup,SOURCE_KEY);
    try { url  = new URL(source); }
    catch (Exception ex)
    {
      if (Debug.enabled)
        ex.printStackTrace();
      url = null;
    }
    // Read file.
    file = new File(reader.read(markup,DEST_KEY));
  }

  public URL getUrl()
  {
    return url;
  }

  public File getFile()
  {
    return file;
  }

  public void writeXml(PrintWriter writer, String tag)
  {
    // Emits the base attributes first, then source and dest, each escaped; tag "transfer" gives
    // <transfer name="..." ... status="..." source="..." dest="..."/>.
    writer.println("<"+tag+" "+super.toXmlAttributes()+" "+SOURCE_KEY+"=\""+XmlEscaper.escape(url != null ? url.toString() : source)+"\" "+DEST_KEY+"=\""+XmlEscaper.escape(file.toString())+"\"/>");
  }

  /**
   * Static factory with the same arguments as the reader constructor.
   */
  public static UrlTransfer create(AttributeReader reader, Markup markup, boolean restart)
  {
    return new UrlTransfer(reader,markup,restart);
  }
}

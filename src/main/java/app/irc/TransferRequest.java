/*
 * Describes one DCC file transfer, sending or receiving, with peer nick, prefix, SSL and turbo
 * flags, local file, peer address and port, and IRC host. It is built either directly within the
 * package or from stored markup through an AttributeReader. writeTo emits the same attribute keys
 * that the reading constructor looks up, as one self-closing element. The direction is never
 * written as an attribute; whoever reads the element supplies it.
 */
package app.irc;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;

import app.cache.AttributeReader;
import app.cache.Markup;
import app.ui.Transfer;
import app.ui.TransferDialog;
import app.value.XmlEscaper;
import app.debug.Debug;

public class TransferRequest extends Transfer {
  private boolean sending;
  private String nick;
  private String prefix;
  private boolean ssl;
  private boolean turbo;
  private File file;
  private InetAddress address;
  private int port;
  private String irchost;

  public static final String NICK_KEY="nick";
  public static final String PREFIX_KEY="prefix";
  public static final String SSL_KEY="ssl";
  public static final String TURBO_KEY="turbo";
  public static final String FILE_KEY="file";
  public static final String ADDRESS_KEY="address";
  public static final String PORT_KEY="port";
  public static final String IRCHOST_KEY="irchost";

  TransferRequest(TransferDialog manager, long startSize, long totalSize, String name, boolean sending, String nick, String prefix, boolean ssl, boolean turbo, File file, InetAddress address, int port, String irchost) {
    super(manager, startSize, totalSize, name);

    this.sending=sending;
    this.nick=nick;
    this.prefix=prefix;
    this.ssl=ssl;
    this.turbo=turbo;
    this.file=file;
    this.address=address;
    this.port=port;
    this.irchost=irchost;
  }

  /**
   * Missing attributes leave nick, prefix, file and irchost null, both flags false and port -1. An
   * address that cannot be resolved is printed in debug mode and left null rather than failing the
   * restore.
   */
  public TransferRequest(AttributeReader reader, Markup markup, boolean restore, boolean sending) {
    super(reader, markup, restore);
    this.sending=sending;
    this.nick=reader.readString(markup, NICK_KEY);
    this.prefix=reader.readString(markup, PREFIX_KEY);
    this.ssl=reader.readBoolean(markup, SSL_KEY, false);
    this.turbo=reader.readBoolean(markup, TURBO_KEY, false);
    String fileStr=reader.readString(markup, FILE_KEY);
    this.file=(fileStr==null?null:new File(fileStr));
    try {
      String addrStr=reader.readString(markup, ADDRESS_KEY);
      this.address=(addrStr==null?null:InetAddress.getByName(addrStr));
    } catch(Exception e) {
      if(Debug.enabled)
        e.printStackTrace();
      this.address=null;
    }
    this.port=reader.readInt(markup, PORT_KEY, -1);
    this.irchost=reader.readString(markup, IRCHOST_KEY);
  }

  public boolean isSending() {
    return sending;
  }

  public boolean isReceiving() {
    return !sending;
  }

  public String getNick() {
    return nick;
  }

  public String getPrefix() {
    return prefix;
  }

  public boolean isSsl() {
    return ssl;
  }

  public boolean isTurbo() {
    return turbo;
  }

  public File getFile() {
    return file;
  }

  public InetAddress getAddress() {
    return address;
  }

  public int getPort() {
    return port;
  }

  public String getIrcHost() {
    return irchost;
  }

  /**
   * Null fields are left out, so reading back yields null again; ssl, turbo and port are always
   * written. For example, nick bob on port 5000 with nothing else set ends in nick="bob"
   * ssl="false" turbo="false" port="5000"/>.
   */
  public void writeTo(PrintWriter writer, String tagName) {
    writer.print("<"+tagName+" "+super.toXmlAttributes()+" ");
    if(nick!=null)
      writer.print(NICK_KEY+"=\""+XmlEscaper.escape(nick)+"\" ");
    if(prefix!=null)
      writer.print(PREFIX_KEY+"=\""+XmlEscaper.escape(prefix)+"\" ");
    writer.print(SSL_KEY+"=\""+ssl+"\" "+
                 TURBO_KEY+"=\""+turbo+"\" ");
    if(file!=null)
      writer.print(FILE_KEY+"=\""+XmlEscaper.escape(file.toString())+"\" ");
    if(address!=null)
      writer.print(ADDRESS_KEY+"=\""+XmlEscaper.escape(address.getHostAddress())+"\" ");
    writer.print(PORT_KEY+"=\""+port+"\"");
    if(irchost!=null)
      writer.print(" "+IRCHOST_KEY+"=\""+XmlEscaper.escape(irchost)+"\"");

    writer.println("/>");
  }

  public static TransferRequest create(AttributeReader reader, Markup markup, boolean restore, boolean sending) {
    return new TransferRequest(reader, markup, restore, sending);
  }
}

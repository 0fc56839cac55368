package app.irc;

import java.io.PrintWriter;

import app.cache.AttributeReader;
import app.cache.Markup;

/**
 * A server entry together with the port preferred for connecting to it.
 */
public class ServerAddress
{
    private ServerEntry2 server;
    private int port;

    public ServerAddress (ServerEntry2 server, int port)
    {
        this.server = server;
        this.port = port;
    }

    public ServerEntry2 getHost ()
    {
        return this.server;
    }

    public ServerEntry2 getServer ()
    {
        return this.server;
    }

    public int getPort ()
    {
        return this.port;
    }

    /**
     * Host names are compared without regard to case; the ports are not compared.
     */
    public boolean isSameHost (ServerAddress other)
    {
        // Only the other entry's host name is passed, so two addresses on one host but different
        // ports count as the same.
        return this.server.hostEquals(other.getServer().getHost());
    }

    public String toAddressString ()
    {
        // For example, host irc.example.org with port 6697 gives "irc.example.org:6697".
        return this.server.getHost() + ":" + this.port;
    }

    public void write (PrintWriter out, int space)
    {
        // This address's port is handed to the entry's writer, not the entry's own port.
        this.server.writeTo(out, this.port, space);
    }

    /**
     * Returns null when the server element is not valid. A missing prefport gives the server's
     * own port.
     */
    public static ServerAddress parse (AttributeReader reader, Markup element)
    {
        ServerEntry2 server = ServerEntry2.fromElement(reader, element);

        if (server == null)
          return null;

        // The server's own port is the default when prefport is absent.
        return new ServerAddress(server, reader.getIntAttribute(element,
            ServerEntry2.PREFPORT_ATTR, server.getPort()));
    }
}

package app.irc;

import app.cache.AttributeReader;
import app.cache.Markup;
import app.cache.Mode;
import app.value.XmlEscaper;
import java.io.PrintWriter;
import java.util.Vector;

/** This class encapsulates a group (i.e. network) of IRC servers.
 */
public class NetworkConfig
{
	/** The name of the network. */
	private String name;

	/** The optional description of the network. */
	private String description;

	/** The Vector of {@link ServerEntry2} objects that are contained in this network. */
	private Vector servers;

	/** The enclosing tag for {@link NetworkConfig} belonging to a certain network. */
	public static final String NETWORK_TAG = "network";

	/** Initializes the network with the specified name, list of servers and description. */
	public NetworkConfig(String name, String desc, Vector servers)
	{
		this.name = name;
		this.description = desc;
		// The given Vector is stored as-is, so later changes made by the caller show up in this
		// network. Each of its servers records this network.
		this.servers = servers;
		for (int i = 0; i < servers.size(); i++)
			((ServerEntry2) servers.elementAt(i)).addNetwork(this);
	}

	/** Initializes the network with the specified name and description. */
	public NetworkConfig(String name, String desc) { this(name, desc, new Vector()); }

	/** Initializes the network with the specified name. */
	public NetworkConfig(String name) { this(name, null); }

	/** Returns a deep copy of this object. The sub-{@link ServerEntry2} objects will also be copied. */
	public NetworkConfig copy()
	{
		// Each server entry is copied through its own copy() method, so edits to the copy do not
		// reach this object's servers.
		Vector newServers = new Vector();
		for (int i = 0; i < servers.size(); i++)
			newServers.addElement(((ServerEntry2) servers.elementAt(i)).copy());
		return new NetworkConfig(name, description, newServers);
	}

	/** Verifies that this entry is valid. The name may not be empty and all servers must be valid. */
	public boolean isValid()
	{
		if (name == null || name.length() == 0) return false;
		// A null server list counts as valid; only a missing or empty name fails.
		if (servers == null) return true;
		for (int i = 0; i < servers.size(); i++)
			if (!((ServerEntry2) servers.elementAt(i)).isValid()) return false;
		return true;
	}

	/** Returns the name of this network. */
	public String getName() { return name; }

	/** Sets the name of this network. This method does not perform any validity checks. */
	public void setName(String name) { this.name = name; }

	/** Returns the description of this network. */
	public String getDescription() { return description; }

	/** Sets the description of this network. */
	public void setDescription(String description) { this.description = description; }

	/** Adds a new server entry. */
	public void addServerEntry(ServerEntry2 entry)
	{
		servers.add(entry);
		entry.addNetwork(this);
	}

	/** Adds a server with the given host name and port. */
	public void addServer(String host, int port)
	{
		ServerEntry2 entry = new ServerEntry2(host, port);
		addServerEntry(entry);
	}

	/** Adds a server with the given host name and the default port 6667. */
	public void addDefaultServer(String host) { addServer(host, ServerEntry2.DEFAULT_PORT); }

	/** Removes a server entry. */
	public void removeServer(ServerEntry2 entry) { servers.removeElement(entry); }

	/** Returns the list of servers. */
	public Vector getServers() { return servers; }

	/** Returns the ServerEntry2 corresponding to the given host name. */
	public ServerEntry2 findServer(String hostname)
	{
		if (servers == null) return null;
		for (int i = 0; i < servers.size(); i++)
		{
			ServerEntry2 entry = (ServerEntry2) servers.elementAt(i);
			if (entry.hostEquals(hostname)) return entry;
		}
		return null;
	}

	/** Returns the number of servers in this entry. */
	public int getServerCount()
	{
		if (servers == null) return 0;
		return servers.size();
	}

	/** Returns true if the name matches the name of this network */
	public boolean isNamed(String askedName) { return name.equalsIgnoreCase(askedName); }

	/**
	 * Compares names case-insensitively; the network passed in must not be null.
	 */
	public boolean hasSameName(NetworkConfig network) { return network.getName().equalsIgnoreCase(name); }

	private void writeIndent(PrintWriter out, int ind)
	{
		for (int i = 0; i < ind; i++) out.print(" ");
	}

	public void write(PrintWriter out, int ind)
	{
		writeIndent(out, ind);
		// The name and description are XML-escaped so quotes and angle brackets cannot break the
		// attribute.
		out.print("<" + NETWORK_TAG + " name=\"" + XmlEscaper.escape(name) + "\"");
		if (description != null) out.print(" description=\"" + XmlEscaper.escape(description) + "\"");
		out.println(">");

		// Servers are written one indent level deeper than the enclosing network tag.
		for (int i = 0; i < servers.size(); i++)
		{
			ServerEntry2 entry = (ServerEntry2) servers.elementAt(i);
			entry.writeTo(out, ind + 1);
		}

		writeIndent(out, ind);
		out.println("</" + NETWORK_TAG + ">");
	}

	public static NetworkConfig parse(AttributeReader reader, Markup tag)
	{
		// Read name (required)
		String name = reader.getAttribute(tag, "name");
		// A network without a name is rejected as a whole by returning null.
		if (name == null || name.length() == 0) return null;

		// Read description (optional)
		String desc = reader.getAttribute(tag, "description");

		// Read all nested servers
		NetworkConfig newEntry = new NetworkConfig(name, desc);
		Vector children = tag.getItems();
		for (int i = 0; i < children.size(); i++)
		{
			Mode child = (Mode) children.elementAt(i);
			// Only element children are considered; other child items are skipped.
			if (!child.isElement()) continue;
			Markup childMarkup = (Markup) child;
			// Only "server" tags are read, and the match is case-sensitive; other tags are
			// ignored.
			if (!childMarkup.getTag().equals("server")) continue;

			ServerEntry2 childEntry = ServerEntry2.fromElement(reader, childMarkup);
			// Servers that fail to parse are dropped, and the network is still returned.
			if (childEntry != null) newEntry.addServerEntry(childEntry);
		}

		return newEntry;
	}
}

package app.irc;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import app.cache.AttributeReader;
import app.cache.Markup;
import app.cache.Mode;
import app.value.XmlEscaper;

//
//	ConnectionTab -- Define a tab which indicates an outgoing connection
//					 is associated with it.
//

public class ConnectionTab
	implements Job
{
	//
	//	Data
	//

	private IrcConnection owner;

	// Display settings.

	private String name;			// The name that is displayed on the tab.
	private String info;			// Any special tab-specific information.
	private int id;					//	An ID for the connection.

	// Execution data.

	private ChatPane chatPane;
	private JScrollPane scrollPane;
	private FormatToolPanel formatToolPanel;
	private JPanel panel;

	// Configuration data.

	private ServerAddress server;
	private String channels;
	private String notes;
	private int tabIndex = -1;		// Picks the tab color; -1 for none.
	private String codepage;
	/**
	 * Tab colors, chosen by tabIndex modulo the array length.
	 */
	public static final Color COLORS[] =
	{
		new Color(0x56, 0xDA, 0xFE),
		new Color(0x82, 0xDA, 0xAA),
		new Color(0x82, 0x92, 0xFE),
		new Color(0xD6, 0xB6, 0xAA),
		new Color(0xFE, 0xFE, 0xAA),
		new Color(0xAA, 0x92, 0xAA),
		new Color(0xFE, 0x92, 0x56),
		new Color(0xFE, 0xDA, 0x56),
		new Color(0xFE, 0xB6, 0xAA),
		new Color(0xFE, 0xDA, 0xAA)
	};

	// XML serialization data.

	public static final String TAG_NAME = "connection";

	//
	//	Constructor
	//

	public ConnectionTab (IrcConnection owner, String name,
		String info, int id, ServerAddress server, String channels,
		String notes, String codepage)
	{
		// Set the data elements of this tab.

		this.owner = owner;
		this.name = name;
		this.info = info;
		this.id = id;
		this.server = server;
		this.channels = channels;
		this.notes = notes;
		this.codepage = codepage;
	}

	public ConnectionTab (IrcConnection owner, String name,
		String info, int id)
	{
		// No server, channels or notes, and the same ISO-8859-1 default that parse applies.
		this(owner, name, info, id, null, null, null, SettingsStore.DEFAULT_CHARSET);
	}

	public static final int randomId ()
	{
		// Non-negative, below Integer.MAX_VALUE; uniqueness is not checked.
		return (int) (Math.random() * Integer.MAX_VALUE);
	}

	//
	//	Accessors
	//

	public IrcConnection getOwner ()
	{
		return owner;
	}

	public IrcConnection getConnection ()
	{
		return owner;
	}

	public boolean isOnline ()
	{
		return !owner.isOffline();
	}

	public String getToolTip ()
	{
		return info;
	}

	public String getName ()
	{
		return name;
	}

	public void setName (String name)
	{
		this.name = name;
	}

	public String getInfo ()
	{
		return info;
	}

	public void setInfo (String info)
	{
		this.info = info;
	}

	public int getId ()
	{
		return id;
	}

	public void setChatPane (ChatPane chatPane)
	{
		this.chatPane = chatPane;
	}

	public ChatPane getChatPane ()
	{
		return chatPane;
	}

	public void setScrollPane (JScrollPane scrollPane)
	{
		this.scrollPane = scrollPane;
	}

	public JScrollPane getScrollPane ()
	{
		return scrollPane;
	}

	public void setFormatToolPanel (FormatToolPanel formatToolPanel)
	{
		this.formatToolPanel = formatToolPanel;
	}

	public FormatToolPanel getFormatToolPanel ()
	{
		return formatToolPanel;
	}

	public void setPanel (JPanel panel)
	{
		this.panel = panel;
	}

	public JPanel getPanel ()
	{
		return panel;
	}

	public ServerAddress getServer ()
	{
		return server;
	}

	public void setServer (ServerAddress server)
	{
		this.server = server;
	}

	public void setChannels (String channels)
	{
		this.channels = channels;
	}

	public String getChannels ()
	{
		return channels;
	}

	public String getNotes ()
	{
		return notes;
	}

	public void setNotes (String notes)
	{
		this.notes = notes;
	}

	public int getTabIndex ()
	{
		return tabIndex;
	}

	public void setTabIndex (int tabIndex)
	{
		this.tabIndex = tabIndex;
	}

	public Color getTabColor ()
	{
		if (tabIndex == -1) return null;
		// Wraps around: index 12 with 10 colors gives COLORS[2]. Negative indexes other than -1
		// give a negative remainder and throw.
		return COLORS[tabIndex % COLORS.length];
	}

	public String getCodepage ()
	{
		return codepage;
	}

	public void setCodepage (String codepage)
	{
		this.codepage = codepage;
	}

	//
	//	Job Interface
	//

	public void execute (StyledTextPane e)
	{
		// Get the text of the command to send.

		String text = e.getText();
		// The field is cleared as soon as its text is taken, before the owner sends it.
		e.setText("");

		// Have our owner send this command.

		owner.sendText(null, text);
	}

	public boolean hasSelectedText ()
	{
		return chatPane != null && chatPane.hasSelection();
	}

	public String getSelectedText ()
	{
		// Null while there is no chat pane or nothing is selected.
		return chatPane != null && chatPane.hasSelection() ?
			chatPane.selectionText() : null;
	}

	//
	//	External Methods
	//

	public void saveServer ()
	{
		// Don't do anything if there is no server currently specified.

		if (server == null) return;

		// Set the server connection of our owner to the server
		// for this tab.

		owner.setServer(server);

		// If our owner is offline, pass it the current list of
		// channels.

		if (owner.isOffline())
		{
			// Channels are passed only while offline; a connected owner's channels are left alone.
			if (channels != null) owner.setPendingChannels(channels);
		}
	}

	public boolean isOffline ()
	{
		return owner.isOffline();
	}

	public void sendCommand (String command)
	{
		// Send this command off to our owner.

		owner.sendCommand(command);
	}

	public boolean isValidCharset (String charset)
	{
		// Attempt to use this charset.

		try
		{
			// Decoding an empty array only tests whether the charset name is accepted. An unknown
			// name throws, giving false.
			new String(new byte[] { }, charset);
			return true;
		}
		catch (Exception e) { return false; }
	}

	//
	//	Serialization Methods
	//

	private void writeIndent (PrintWriter out, int indent)
	{
		// Output the leading white-space indentation.

		for (int i = 0; i < indent; i++) out.print(" ");
	}

	public void writeTo (PrintWriter out, int indent)
	{
		// Write out the start tag for this connection.

		writeIndent(out, indent);
		out.print("<" + TAG_NAME);
		if (name != null)
			out.print(" name=\"" + XmlEscaper.escapeHtml(name) + "\"");
		if (info != null)
			out.print(" info=\"" + XmlEscaper.escapeHtml(info) + "\"");
		// id is always written; the other attributes are written only when non-null.
		out.print(" id=\"" + id + "\"");

		// If we have any channels, output them as an attribute.

		if (channels != null)
			out.print(" channels=\"" + XmlEscaper.escapeHtml(channels) + "\"");

		// If we have any notes stored, then also output those.

		if (notes != null)
			out.print(" notes=\"" + XmlEscaper.escapeHtml(notes) + "\"");
		if (codepage != null)
			out.print(" codepage=\"" + XmlEscaper.escapeHtml(codepage) + "\"");
		out.println(">");

		// Output our server if we have one.

		if (server != null)
			server.write(out, indent + 1);

		// Write out the end tag for this connection.

		writeIndent(out, indent);
		out.println("</" + TAG_NAME + ">");
	}

	public static ConnectionTab parse (AttributeReader reader,
		Markup item, SettingsStore profile)
	{
		// Get the attributes from the connection.

		String name = reader.getAttribute(item, "name");
		String info = reader.getAttribute(item, "info");
		String channels = reader.getAttribute(item, "channels");
		String notes = reader.getAttribute(item, "notes");
		String codepage = reader.getAttribute(item, "codepage");

		// Get the server for this connection tab.

		ServerAddress server = null;
		Vector items = item.getItems();
		for (int i = 0; i < items.size(); i++)
		{
			// Get this item.

			Mode value = (Mode) items.elementAt(i);
			// Only markup nodes are examined, and the first "server" child wins; later ones are
			// ignored.
			if (value.isElement())
			{
				// Get the tag from this markup node.

				Markup markup = (Markup) value;
				String tag = markup.getTag();
				if (tag.equals("server"))
				{
					// Parse the server from the connection tab.

					server = ServerAddress.parse(reader, markup);
					break;
				}
			}
		}

		// Setup a default Codepage value if we didn't find any.

		if (codepage == null || codepage.length() == 0)
			codepage = SettingsStore.DEFAULT_CHARSET;

		// Get the ID for this connection tab.

		int id = reader.getIntAttribute(item, "id", randomId());

		// Create the connection tab.

		return new ConnectionTab(new IrcConnection(profile), name, info,
			id, server, channels, notes, codepage);
	}
}

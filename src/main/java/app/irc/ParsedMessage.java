/*
 * Binds a message text to the object it came from and to a token list filled during matching. The
 * Object constructor sorts its source by runtime type into one of three slots, so at most one is
 * ever set. The token accessors read the two vectors that matches passes to CommandOption.parse.
 */
package app.irc;

import java.util.Vector;

/**
 * A parsed message bound to at most one source: a ChannelState, a DccChat or a ModeChange.
 */
public class ParsedMessage
{
	private ChannelState channel;
	private DccChat chat;
	private ModeChange query;
	private boolean strict;
	private String text;
	private Vector tokens;
	private Vector tokenOffsets;

	public ParsedMessage(ChannelState channel, DccChat chat, ModeChange query, boolean strict, String text)
	{
		this.tokens = new Vector();
		this.tokenOffsets = new Vector();
		this.channel = channel;
		this.chat = chat;
		this.query = query;
		this.strict = strict;
		this.text = text;
	}

	public ParsedMessage(Object source, boolean strict, String text)
	{
		// A source that is none of the three types, or null, leaves every slot null, so getAny
		// returns null and resolve returns its fallback.
		this((source instanceof ChannelState) ? (ChannelState) source : null, (source instanceof DccChat) ? (DccChat) source : null, (source instanceof ModeChange) ? (ModeChange) source : null, strict, text);
	}

	public ChannelState getChannel()
	{
		return this.channel;
	}

	public DccChat getChat()
	{
		return this.chat;
	}

	public ModeChange getQuery()
	{
		return this.query;
	}

	/**
	 * Checks in a fixed order: channel, then chat, then query. Returns null when none is
	 * set.
	 */
	public Object getAny()
	{
		if (this.channel != null)
			return this.channel;
		if (this.chat != null)
			return this.chat;
		if (this.query != null)
			return this.query;
		return null;
	}

	/**
	 * Uses the same order as getAny; a ModeChange source gives its writer rather than a document.
	 */
	public ChatDocument resolve(ChatDocument fallback)
	{
		if (this.channel != null)
			return this.channel.getDocument();
		if (this.chat != null)
			return this.chat.getDocument();
		if (this.query != null)
			return this.query.getWriter();
		return fallback;
	}

	public boolean isStrict()
	{
		return this.strict;
	}

	public boolean matches(CommandOption filter)
	{
		// Both vectors belong to this object and are kept between calls, so the token accessors
		// see whatever parse last left in them.
		return filter.parse(this.text, this.tokens, this.tokenOffsets);
	}

	public String getFirstToken()
	{
		return this.getFirstTokenOrEmpty(true);
	}

	public String getFirstTokenOrEmpty(boolean returnNullIfMissing)
	{
		// The null check only applies when a null element is stored at index 0; with no tokens at
		// all, elementAt throws ArrayIndexOutOfBoundsException.
		String token = this.getToken(0);
		if (!returnNullIfMissing && (token == null))
			return "";
		return token;
	}

	public String getToken(int index)
	{
		return (String) this.tokens.elementAt(index);
	}

	public String getSuffixAt(int index)
	{
		// The offset at an index is paired with the token at the same index; with text "join #a
		// key" and offset 5, the result is "#a key".
		int offset = ((Integer) this.tokenOffsets.elementAt(index)).intValue();
		return this.text.substring(offset);
	}

	public int getTokenCount()
	{
		return this.tokens.size();
	}
}

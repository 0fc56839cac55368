package app.irc;

import java.util.Vector;

/**
 * A parsed message bound to at most one source: a ChannelState, a DccChat or a ModeChange.
 */
public class ParsedMessage
{
	private ChannelState primary;
	private DccChat secondary;
	private ModeChange tertiary;
	private boolean strict;
	private String text;
	private Vector tokens;
	private Vector tokenOffsets;

	public ParsedMessage(ChannelState primary, DccChat secondary, ModeChange tertiary, boolean strict, String text)
	{
		this.tokens = new Vector();
		this.tokenOffsets = new Vector();
		this.primary = primary;
		this.secondary = secondary;
		this.tertiary = tertiary;
		this.strict = strict;
		this.text = text;
	}

	/**
	 * Only the field whose type matches the object is set; the others stay null. An object of none
	 * of these types leaves all three null.
	 */
	public ParsedMessage(Object primary, boolean strict, String text)
	{
		this((primary instanceof ChannelState) ? (ChannelState) primary : null, (primary instanceof DccChat) ? (DccChat) primary : null, (primary instanceof ModeChange) ? (ModeChange) primary : null, strict, text);
	}

	public ChannelState getPrimary()
	{
		return this.primary;
	}

	public DccChat getSecondary()
	{
		return this.secondary;
	}

	public ModeChange getTertiary()
	{
		return this.tertiary;
	}

	/**
	 * Checks in a fixed order: primary, then secondary, then tertiary. Returns null when none is
	 * set.
	 */
	public Object getAny()
	{
		if (this.primary != null)
			return (Object) this.primary;
		if (this.secondary != null)
			return (Object) this.secondary;
		if (this.tertiary != null)
			return (Object) this.tertiary;
		return null;
	}

	/**
	 * Uses the same order as getAny, so the writer comes from whichever source is set. The
	 * fallback is used only when all three are null.
	 */
	public ChatDocument resolve(ChatDocument fallback)
	{
		if (this.primary != null)
			return this.primary.getDocument();
		if (this.secondary != null)
			return this.secondary.getDocument();
		if (this.tertiary != null)
			return this.tertiary.getWriter();
		return fallback;
	}

	public boolean isStrict()
	{
		return this.strict;
	}

	/**
	 * The filter fills the token list and the matching start offsets, which the token getters read
	 * afterwards.
	 */
	public boolean matches(CommandOption filter)
	{
		return filter.parse(this.text, this.tokens, this.tokenOffsets);
	}

	public String getFirstToken()
	{
		return this.getFirstTokenOrEmpty(true);
	}

	public String getFirstTokenOrEmpty(boolean returnNullIfMissing)
	{
		String token = this.getToken(0);
		if (!returnNullIfMissing && (token == null))
			return "";
		return token;
	}

	public String getToken(int index)
	{
		return (String) this.tokens.elementAt(index);
	}

	/**
	 * Returns the text from the start of token index to the end, including any later tokens.
	 */
	public String getSuffixAt(int index)
	{
		int offset = ((Integer) this.tokenOffsets.elementAt(index)).intValue();
		return this.text.substring(offset);
	}

	public int getTokenCount()
	{
		return this.tokens.size();
	}
}

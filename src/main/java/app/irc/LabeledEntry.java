package app.irc;

//
//	LabeledEntry - Define a displayable message with a label.
//

public class LabeledEntry
	extends DescribedEntry
	implements Session
{
	private ChannelState channel;
	private String label;

	//
	//	Constructor
	//

	public LabeledEntry (int sessionId, String param, Object owner,
		ChannelState channel, String description, String target)
	{
		// Initialize our super class.

		super(sessionId, param, owner, description, target);

		// Setup our data.

		this.channel = channel;
		this.label = description;
	}

	/**
	 * This form passes target before description to the super class, the reverse of the other
	 * constructor.
	 */
	public LabeledEntry (int sessionId, String param, Object owner,
		String target, ChannelState channel, String description,
		String security)
	{
		// Initialize our super class.

		super(sessionId, param, owner, target, description, security);

		// Setup our data.

		this.channel = channel;
		this.label = description;
	}

	//
	//	Session Interface
	//

	public ChannelState getChannel ()
	{
		return channel;
	}

	public String getLabel ()
	{
		// Returns the channel's topic, so a null channel throws.
		return channel.getTopic(false);
	}

	public boolean isEditable ()
	{
		// These entries are never editable.
		return false;
	}
}

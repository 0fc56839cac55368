package app.irc;

//
//	LabeledEntry - Define a displayable message with a label.
//

public class LabeledEntry
	extends DescribedEntry
	implements Session
{
	private ChannelState settings;
	private String label;

	//
	//	Constructor
	//

	public LabeledEntry (int sessionId, String param, Object owner,
		ChannelState settings, String description, String target)
	{
		// Initialize our super class.

		super(sessionId, param, owner, description, target);

		// Setup our data.

		this.settings = settings;
		this.label = description;
	}

	/**
	 * This form passes target before description to the super class, the reverse of the other
	 * constructor.
	 */
	public LabeledEntry (int sessionId, String param, Object owner,
		String target, ChannelState settings, String description,
		String security)
	{
		// Initialize our super class.

		super(sessionId, param, owner, target, description, security);

		// Setup our data.

		this.settings = settings;
		this.label = description;
	}

	//
	//	Session Interface
	//

	public ChannelState getSettings ()
	{
		return settings;
	}

	public String getLabel ()
	{
		// Returns the channel's topic, so a null settings throws.
		return settings.getTopic(false);
	}

	public boolean isEditable ()
	{
		// These entries are never editable.
		return false;
	}
}

package app.irc;

//
//	LabeledEntry - Define a displayable message with a label.
//

public class LabeledEntry
	extends PrefixedMessage
	implements Session
{
	private Network settings;
	private String label;

	//
	//	Constructor
	//

	public LabeledEntry (int sessionId, String param, Object owner,
		Network settings, String description, String target)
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
		String target, Network settings, String description,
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

	public Network getSettings ()
	{
		return settings;
	}

	public String getLabel ()
	{
		// Returns the Network's description, so a null settings throws.
		return settings.getDescription();
	}

	public boolean isEditable ()
	{
		// These entries are never editable.
		return false;
	}
}

package app.irc;

//
//	NamedEntry - A displayable message that contains a label.
//

public class NamedEntry
	extends DescribedEntry
	implements Applicable
{
	//
	//	Data
	//

	private String label;

	//
	//	Constructor
	//

	public NamedEntry (int type, String target, Object source,
		String description, String security)
	{
		// Initialize our super class.

		super(type, target, source, description, security);

		// Save the label.

		this.label = description;
	}

	//
	//	Applicable Interface
	//

	public String getLabel ()
	{
		// The same description also passed to the super class.
		return label;
	}
}

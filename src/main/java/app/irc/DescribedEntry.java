package app.irc;

//
//	DescribedEntry - A status display message with a label and an
//				optional detail.
//

public class DescribedEntry
	extends MessageRenderer
	implements Applicable
{
	//
	//	Data
	//

	private String label;
	private String detail;

	//
	//	Constructors
	//

	public DescribedEntry (int type, String target, Object source,
		String label, String detail)
	{
		// Initialize our super class.

		super(type, target, source);

		// Initialize our local data.

		this.label = label;
		this.detail = detail;
	}

	public DescribedEntry (int sessionId, String param, Object owner,
		String action, String description, String target)
	{
		// The detail joins description and target with one space, e.g. "left" and "#chan" give
		// "left #chan". A null part appears as "null".
		this(sessionId, param, owner, action, description + " " + target);
	}

	//
	//	Accessor Methods
	//

	public String getDetail ()
	{
		return detail;
	}

	//
	//	Applicable Interface
	//

	public String getLabel ()
	{
		return label;
	}

	//
	//	Show Methods
	//

	public void writeBody (ChatDocument document)
	{
		// Write the "info" area.

		writeInfo(document);

		// Create a line using the label and detail.

		String line = label;
		// Without a detail the line is just the label; a null label with a detail starts with
		// "null".
		if (detail != null)
			line += " " + detail;

		// Write the line out.

		writeLine(document, line);

		// Write the newline.

		writeNewline(document);
	}
}

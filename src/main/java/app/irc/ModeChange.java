package app.irc;

//
//	ModeChange - A named holder of renderers for a connection.
//

public class ModeChange
{
	private IrcConnection owner;
	private String name;

	/**
	 * Each instance owns a fresh document, and getDocument returns that same object, so changes
	 * made through it show here.
	 */
	private ChatDocument document;

	//
	//	Constructor
	//

	public ModeChange (IrcConnection owner, String name)
	{
		// Save the value of the arguments.

		this.owner = owner;
		this.name = name;

		// Create our document for the messages.

		document = new ChatDocument();
	}

	//
	//	External Methods
	//

	public IrcConnection getOwner ()
	{
		return owner;
	}

	public CaseMapping getNameComparator ()
	{
		// A null owner throws here.
		return owner.getCaseMapping();
	}

	public void setOwner (IrcConnection owner)
	{
		// The owner is fixed at construction.
	}

	public String getNick ()
	{
		return name;
	}

	public ChatDocument getDocument ()
	{
		return document;
	}

	public ChatDocument getWriter ()
	{
		return document;
	}

	//
	//	Internal Methods
	//

	public void add (MessageRenderer message)
	{
		document.addMessage(message);
	}

	public void clear ()
	{
		document.clear();
	}
}

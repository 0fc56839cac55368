package app.irc;

//
//	Applicable - Define the interface that must be met to indicate
//				 an entity can be applied to another entity.
//

interface Applicable
{
	/**
	 * NamedEntry and DescribedEntry return the label stored at construction.
	 */
	public String getLabel ();
}

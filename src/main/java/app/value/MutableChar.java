/*
 * Mutable char holder, starting at char 0 by default, whose toString gives the single character.
 */
package app.value;

public class MutableChar implements Cloneable
{
	private char value;
	
	public MutableChar(char v)
	{
		this.value = v;
	}

	public MutableChar(MutableChar p)
	{
		this.value = p.getValue();
	}
	
	public MutableChar()
	{
		this.value = 0;
	}

	public char getValue()
	{
		return this.value;
	}

	public void setValue(char value)
	{
		this.value = value;
	}

	/**
	 * A null source leaves the value unchanged.
	 */
	public void setFrom(MutableChar p)
	{
		if (p != null)
		{
			this.value = p.getValue();
		}
	}
	
	public String toString()
	{
		return "" + this.value;
	}
}

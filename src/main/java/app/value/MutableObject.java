/*
 * Mutable reference holder that can be cleared back to null.
 */
package app.value;

public class MutableObject implements Cloneable
{
	private Object value;

	public MutableObject(Object v)
	{
		this.value = v;
	}

	public MutableObject(MutableObject p)
	{
		this.value = p.getValue();
	}

	public MutableObject()
	{
		this.value = null;
	}

	public Object getValue()
	{
		return this.value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public void setFrom(MutableObject p)
	{
		if (p != null)
		{
			this.value = p.getValue();
		}
	}

	public void clear()
	{
		this.value = null;
	}

	/**
	 * Prints the text null when empty, unlike MutableString, whose toString returns null itself.
	 */
	public String toString()
	{
		return  this.value != null ? this.value.toString() : "null";
	}
}

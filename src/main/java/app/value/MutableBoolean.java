/*
 * Mutable boolean holder; getValue and isValue read, and setValue and set write, the same field.
 */
package app.value;

public class MutableBoolean implements Cloneable
{
	private boolean value;
	
	public MutableBoolean(boolean v)
	{
		this.value = v;
	}

	public MutableBoolean(MutableBoolean p)
	{
		this.value = p.getValue();
	}
	
	public MutableBoolean()
	{
		this.value = false;
	}

	public boolean getValue()
	{
		return this.value;
	}

	public void setValue(boolean value)
	{
		this.value = value;
	}
	
	/**
	 * A null source leaves the value unchanged.
	 */
	public void setFrom(MutableBoolean p)
	{
		if (p != null)
		{
			this.value = p.getValue();
		}
	}
	
	public boolean isValue()
	{
		return this.value;
	}

	public void set(boolean value)
	{
		this.value = value;
	}
	
	public void toggle()
	{
		this.value = !this.value;
	}
	
	/**
	 * Prints true or false.
	 */
	public String toString()
	{
		return "" + this.value;
	}
}

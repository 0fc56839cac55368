/*
 * Mutable int holder used as an in-out argument, such as a row counter that a callee advances; it
 * offers aliases for reading and writing, in-place arithmetic and bitwise masks.
 */
package app.value;

public class MutableInt implements Cloneable
{
	private int value;
	
	public MutableInt(int v)
	{
		this.value = v;
	}

	public MutableInt(MutableInt p)
	{
		this.value = p.getValue();
	}
	
	public MutableInt()
	{
		this.value = 0;
	}

	public int getValue()
	{
		return this.value;
	}
	
	public int getIntValue()
	{
		return this.value;
	}

	public void setValue(int value)
	{
		this.value = value;
	}

	public void setFrom(MutableInt p)
	{
		if (p != null)
		{
			this.value = p.getValue();
		}
	}
	
	public void copyFrom(MutableInt p)
	{
		if (p != null)
		{
			this.value = p.getValue();
		}
	}
	
	public void replace(int value)
	{
		this.value = value;
	}
	
	public int increment()
	{
		return ++this.value;
	}
	
	public int decrement()
	{
		return --this.value;
	}
	
	/**
	 * A null p leaves the value as it is and still returns it; 5 plus a holder of 3 returns 8.
	 */
	public int addFrom(MutableInt p)
	{
		if (p != null)
		{
			this.value += p.getValue();
		}
		
		return this.value;
	}
	
	public int subtractFrom(MutableInt p)
	{
		if (p != null)
		{
			this.value -= p.getValue();
		}
		
		return this.value;
	}
	
	public void bitOr(int mask)
	{
		this.value |= mask;
	}
	
	/**
	 * Unlike addFrom, p is not checked, so null throws NullPointerException; 0x1 ORed with a
	 * holder of 0x4 gives 0x5.
	 */
	public void bitOrFrom(MutableInt p)
	{
		this.value |= p.getValue();
	}

	public void bitAnd(int mask)
	{
		this.value &= mask;
	}
	
	public void bitAndFrom(MutableInt p)
	{
		this.value &= p.getValue();
	}
	
	public String toString()
	{
		return "" + this.value;
	}
}

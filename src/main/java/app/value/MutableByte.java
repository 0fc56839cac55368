/*
 * Mutable byte holder that compares by numeric value, so sorting puts smaller bytes first.
 */
package app.value;

/**
 * compareTo takes another MutableByte and returns 1 when that one is smaller than this value.
 */
public class MutableByte implements Cloneable, Comparable
{
	private byte value;

	public MutableByte(byte v)
	{
		this.value = v;
	}

	public MutableByte(MutableByte p)
	{
		this.value = p.getValue();
	}

	public MutableByte()
	{
		this.value = 0;
	}

	/**
	 * The argument must be a MutableByte or the cast throws ClassCastException; a holder of 5
	 * compared with one of 3 returns 1.
	 */
	public int compareTo(Object obj)
	{
		byte comp = ((MutableByte)obj).getValue();

		if (comp < this.value)
		{
			return 1;
		}
		else if (comp > this.value)
		{
			return -1;
		}
		else
		{
			return 0;
		}
	}

	public byte getValue()
	{
		return this.value;
	}

	public void setValue(byte value)
	{
		this.value = value;
	}

	public void setFrom(MutableByte p)
	{
		if (p != null)
		{
			this.value = p.getValue();
		}
	}

	/**
	 * Increments wrap around, so 127 becomes -128.
	 */
	public byte incrementAndGet()
	{
		return ++this.value;
	}

	public byte decrementAndGet()
	{
		return --this.value;
	}
	
	public String toString()
	{
		return "" + this.value;
	}
}

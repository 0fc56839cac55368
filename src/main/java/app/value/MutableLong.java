/*
 * Mutable long holder with the aliases getValue and getLongValue, a null-tolerant setFrom, and
 * increment and decrement that return the new value.
 */
package app.value;

public class MutableLong implements Cloneable
{
	private long value;
	
	public MutableLong(long v)
	{
		this.value = v;
	}

	public MutableLong(MutableLong p)
	{
		this.value = p.getLongValue();
	}
	
	public MutableLong()
	{
		this.value = 0L;
	}

	public long getValue()
	{
		return this.value;
	}
	
	public long getLongValue()
	{
		return this.value;
	}

	public void setValue(long value)
	{
		this.value = value;
	}

	public void setFrom(MutableLong p)
	{
		if (p != null)
		{
			this.value = p.getLongValue();
		}
	}

	/**
	 * Wraps from Long.MAX_VALUE to Long.MIN_VALUE.
	 */
	public long incrementAndGet()
	{
		++this.value;
		return this.value;
	}
	
	public long decrementAndGet()
	{
		--this.value;
		return this.value;
	}
	
	public String toString()
	{
		return "" + this.value;
	}
}

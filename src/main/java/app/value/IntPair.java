/*
 * Mutable pair of ints with setters and in-place add and subtract on either or both members;
 * arithmetic wraps on overflow as Java int does.
 */
package app.value;

public class IntPair implements Cloneable
{
	private int first;
	private int second;
	
	public IntPair(int first, int second)
	{
		this.first = first;
		this.second = second;
	}

	/**
	 * Copies both values from p; a null p throws NullPointerException.
	 */
	public IntPair(IntPair p)
	{
		this.first = p.getFirst();
		this.second = p.getSecond();
	}
	
	public IntPair()
	{
		this.first = this.second = 0;
	}
	
	/**
	 * Writes first and second into the two holders, both of which must be non-null.
	 */
	public void copyTo(MutableInt first, MutableInt second)
	{
		first.setValue(this.first);
		second.setValue(this.second);
	}
	
	public void set(int first, int second)
	{
		this.first = first;
		this.second = second;
	}

	public int getFirst()
	{
		return this.first;
	}

	public void setFirst(int first)
	{
		this.first = first;
	}

	public int getSecond()
	{
		return this.second;
	}

	public void setSecond(int second)
	{
		this.second = second;
	}

	public void addFirst(int first)
	{
		this.first += first;
	}
	
	public void subtractFirst(int first)
	{
		this.first -= first;
	}

	public void addSecond(int second)
	{
		this.second += second;
	}
	
	public void subtractSecond(int second)
	{
		this.second -= second;
	}
	
	public void add(int first, int second)
	{
		this.first += first;
		this.second += second;
	}
}

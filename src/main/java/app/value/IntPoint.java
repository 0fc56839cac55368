/*
 * Mutable integer point with copy, set and in-place shift operations, printed as (x,y).
 */
package app.value;

public class IntPoint implements Cloneable
{
	private int x;
	private int y;
	
	public IntPoint(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public IntPoint(IntPoint p)
	{
		this.x = p.getX();
		this.y = p.getY();
	}
	
	public IntPoint()
	{
		this.x = this.y = 0;
	}
	
	/**
	 * Stores x and y into the two holders, which must be non-null.
	 */
	public void copyTo(MutableInt x, MutableInt y)
	{
		x.setValue(this.x);
		y.setValue(this.y);
	}
	
	public void set(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public int getX()
	{
		return this.x;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public int getY()
	{
		return this.y;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public void addX(int x)
	{
		this.x += x;
	}
	
	public void subtractX(int x)
	{
		this.x -= x;
	}

	public void addY(int y)
	{
		this.y += y;
	}
	
	public void subtractY(int y)
	{
		this.y -= y;
	}
	
	public void add(int x, int y)
	{
		this.x += x;
		this.y += y;
	}
	
	/**
	 * A point with x 3 and y -2 prints as (3,-2).
	 */
	public String toString()
	{
		return "(" + this.x + "," + this.y + ")";
	}
}

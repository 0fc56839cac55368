/*
 * Mutable triple of ints named x, y and z, with a copy constructor, bulk set and copyTo, and
 * per-member or all-member add and subtract that wrap on int overflow.
 */
package app.value;

public class IntTriple implements Cloneable
{
	private int x;
	private int y;
	private int z;
	
	public IntTriple(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public IntTriple(IntTriple p)
	{
		this.x = p.getX();
		this.y = p.getY();
		this.z = p.getZ();
	}
	
	public IntTriple()
	{
		this.x = this.y = this.z = 0;
	}
	
	/**
	 * Writes x, y and z in that order; a null holder throws NullPointerException after any earlier
	 * holders have already been written.
	 */
	public void copyTo(MutableInt x, MutableInt y, MutableInt z)
	{
		x.setValue(this.x);
		y.setValue(this.y);
		z.setValue(this.z);
	}
	
	public void set(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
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

	public int getZ()
	{
		return this.z;
	}

	public void setZ(int z)
	{
		this.z = z;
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
	
	public void addZ(int z)
	{
		this.z += z;
	}
	
	public void subtractZ(int z)
	{
		this.z -= z;
	}
	
	public void addAll(int x, int y, int z)
	{
		this.x += x;
		this.y += y;
		this.z += z;
	}
}

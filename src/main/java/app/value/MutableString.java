/*
 * Mutable String holder that can be cleared, appended to, and exported as byte or char arrays.
 */
package app.value;

public class MutableString implements Cloneable
{
	private String value;

	public MutableString(String v)
	{
		this.value = v;
	}

	public MutableString(MutableString p)
	{
		this.value = p.getString();
	}

	public MutableString()
	{
		this.value = null;
	}

	public String getValue()
	{
		return this.value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
	
	public String getString()
	{
		return this.value;
	}

	public void setValueRaw(String value)
	{
		this.value = value;
	}

	public void setFrom(MutableString p)
	{
		if (p != null)
		{
			this.value = p.getString();
		}
	}

	public void clear()
	{
		this.value = null;
	}

	/**
	 * Returns null for both a null and an empty value; otherwise each char is cast to a byte,
	 * keeping its low 8 bits, so 'A' becomes 65 and char 233 becomes -23.
	 */
	public byte[] toBytes()
	{
		if (this.value == null)
		{
			return null;
		}

		// Allocate ASCII array
		int len = this.value.length();

		if (len == 0)
		{
			return null;
		}
		
		byte[] buffer = new byte[len];

		// Convert every character
		for (int i = 0; i < len; i++)
		{
			buffer[i] = (byte)this.value.charAt(i);
		}

		return buffer;
	}

	/**
	 * Like toBytes, gives null for an empty value rather than an empty array.
	 */
	public char[] toChars()
	{
		if (this.value == null)
		{
			return null;
		}

		// Allocate character array
		int len = this.value.length();

		if (len == 0)
		{
			return null;
		}

		char[] buffer = new char[len];

		// Copy every character
		for (int i = 0; i < len; i++)
		{
			buffer[i] = this.value.charAt(i);
		}

		return buffer;
	}

	/**
	 * When the value is null the argument is taken as is, even null; otherwise a null argument is
	 * ignored, and ab plus cd gives abcd.
	 */
	public void append(String str)
	{
		if (this.value == null)
		{
			this.value = str;
		}
		else if (str != null)
		{
			// Append to the current value
			this.value += str;
		}
	}

	public String toString()
	{
		return this.value;
	}
}

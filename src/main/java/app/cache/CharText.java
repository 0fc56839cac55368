/*
 * Text source whose content is a char array held in memory, with no URL or directory behind it;
 * loadInto passes that array to the caller's object and reports 1.
 */
package app.cache;

import app.value.MutableObject;
import app.value.MutableString;
import java.net.URL;

public class CharText extends AttributeReader {
	char []chars;

	public CharText(char []chars)  {
		this.chars=chars;
	}

	public CharText(String chars)  {
		// An empty string leaves chars null rather than a zero-length array.
		if (chars.length()==0)
			this.chars=null;
		else {
			this.chars=new char[chars.length()];
			for (int i=0; i<chars.length(); i++)
				this.chars[i]=chars.charAt(i);
		}
	}

	int loadInto(MutableObject value) {
		value.setValue(chars);
		return 1;
	}

	public URL toUrl() {
		return null;
	}

	boolean fillDirectory(MutableString value) {
		value.clear();
		return false;
	}

	public char []getChars() {
		return chars;
	}
}

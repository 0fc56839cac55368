/*
 * Wraps an int mode code and tests it against the ELEMENT (1) and TEXT (2) constants; any other
 * code matches neither.
 */
package app.cache;

public class Mode {
	public final static int ELEMENT = 1;
	public final static int TEXT = 2;

	private int mode;

	public Mode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public boolean isElement() {
		return mode == ELEMENT;
	}

	public boolean isText() {
		return mode == TEXT;
	}
}

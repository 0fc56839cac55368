package app.cache;

public class Mode {
	public final static int MODE_ONE = 1;
	public final static int MODE_TWO = 2;

	private int mode;

	public Mode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public boolean isOne() {
		return mode == MODE_ONE;
	}

	public boolean isTwo() {
		return mode == MODE_TWO;
	}
}

package app.irc;

/**
 * A link inside a message, stored under ChatDocument.LINK: either a plain URL, or a formatted link
 * that starts at a source offset and collects its text while the message is written.
 */
public class ReplyBuffer {
	/**
	 * Stays 0 for a plain URL; only the int constructor sets it.
	 */
	private int start;
	private StringBuffer text = new StringBuffer();

	public ReplyBuffer(String url) {
		text.append(url);
	}

	public ReplyBuffer(int start) {
		this.start = start;
	}

	// the offset in the source text where the link starts
	public int getStart() {
		return start;
	}

	public void appendText(String s) {
		text.append(s);
	}

	public String getText() {
		return text.toString();
	}

	public boolean hasText() {
		// False for a formatted link until appendText has added something.
		return text.length() > 0;
	}
}

/*
 * Renderer with type 0, no target and no source whose body writes only spacers.
 */
package app.irc;

public class NullMessage extends MessageRenderer {
	public NullMessage() {
		super(0, null, null);
	}

	void writeBody(ChatDocument document) {
		writeSpacers(document);
	}
}

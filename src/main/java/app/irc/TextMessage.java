/*
 * Renderer for optional text: writeBody writes the info part, the text as a line when not null,
 * and always a closing newline.
 */
package app.irc;

public class TextMessage extends MessageRenderer {
	private String text;

	public TextMessage(int type, String target, Object source, String text) {
		super(type, target, source);
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void writeBody(ChatDocument document) {
		writeInfo(document);

		if(text != null) {
			writeLine(document, text);
		}

		writeNewline(document);
	}
}

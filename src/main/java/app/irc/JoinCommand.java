/*
 * Renderable join event holding the nick, an optional text, and whether the event came from the
 * local user.
 */
package app.irc;

public class JoinCommand extends MessageRenderer {
	private String nick;
	private String text;
	private boolean fromMe;
	public JoinCommand(Object source, String nick, String text, boolean fromMe) {
		super(0, text, source);

		this.nick=nick;
		this.text=text;
		this.fromMe=fromMe;
	}

	public String getNick() {
		return nick;
	}

	public String getText() {
		return text;
	}

	public boolean isFromMe() {
		return fromMe;
	}

	/**
	 * Writes the speaker, then the text only when it is present, and always ends with a newline.
	 */
	public void writeBody(ChatDocument document) {
		writeSpeaker(document, nick, fromMe);
		if (text!=null)
			writeLine(document, text);
		writeNewline(document);
	}
}

package app.irc;

public class JoinCommand extends MessageRenderer {
	private String channel;
	private String key;
	private boolean autoJoin;
	public JoinCommand(Object eventUser, String channel, String key, boolean autoJoin) {
		super(0, key, eventUser);

		this.channel=channel;
		this.key=key;
		this.autoJoin=autoJoin;
	}

	public String getChannel() {
		return channel;
	}

	public String getKey() {
		return key;
	}

	public boolean isAutoJoin() {
		return autoJoin;
	}

	public void writeBody(ChatDocument document) {
		writeSpeaker(document, channel, autoJoin);
		if (key!=null)
			writeLine(document, key);
		writeNewline(document);
	}
}

/*
 * Text message that also carries a channel state and a name; isFixed always reports false for it.
 */
package app.irc;

public class ChannelEntry extends TextMessage implements Writable {
	private ChannelState channel;
	private String name;

	public ChannelEntry(int type, String target, Object source, ChannelState channel, String name, String message) {
		super(type, target, source, message);
		this.channel=channel;
		this.name=name;
	}

	public ChannelState getChannel() {
		return channel;
	}

	public String getName() {
		return name;
	}

	public boolean isFixed() {
		return false;
	}
}

package app.irc;

public class ChannelEntry extends TextMessage implements Writable {
	private ChannelState mode;
	private String name;

	public ChannelEntry(int who, String icon, Object eventUser, ChannelState mode, String name, String message) {
		super(who, icon, eventUser, message);
		this.mode=mode;
		this.name=name;
	}

	public ChannelState getMode() {
		return mode;
	}

	public String getName() {
		return name;
	}

	public boolean isFixed() {
		return false;
	}
}

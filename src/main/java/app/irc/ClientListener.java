package app.irc;

import java.io.File;

public interface ClientListener {
	void onConnecting(IrcConnection source, ServerEntry2 server, int port);
	void onConnectResult(IrcConnection source, ServerEntry2 server, int port, int result);
	boolean onCommand(IrcConnection source, MessageRenderer event);
	void onChannelOpen(IrcConnection source, ChannelState state, boolean active);
	void onChannelFlag(IrcConnection source, ChannelState state, boolean active);
	void onChannelLeave(IrcConnection source, ChannelState state);
	void onChannelSelect(IrcConnection source, ChannelState state);
	void onReplyCode(IrcConnection source, int code);
	void onChannelLimit(IrcConnection source, ChannelState state, int value);
	void onChannelTopic(IrcConnection source, ChannelState state);
	boolean onMessage(IrcConnection source, Object eventUser, String target, String text, boolean isAction);
	void onDisconnect(IrcConnection source);
	boolean onUserCheck(IrcConnection source, DccConnection dcc);
	void onUserUpdate(IrcConnection source, DccConnection dcc);
	void onUserMode(IrcConnection source, DccConnection dcc, boolean isChannel);
	File getChannelLogFile(IrcConnection source, ChannelState state);
	void onNotice(IrcConnection source, DccTransfer connection, String notice);
	void onModeChange(IrcConnection source, ModeChange modeChange, boolean symbolic);
	void onModeSet(IrcConnection source, ModeChange modeChange);
}

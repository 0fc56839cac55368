/*
 * Callbacks through which an IrcConnection reports connection progress, channel and query changes,
 * commands, messages, DCC sessions and transfer errors to its client. Each method gets the
 * reporting connection as source, so one listener can serve several connections. Some calls return
 * a value: booleans from onCommand, onMessage and acceptDccRequest, and a log File for each
 * channel.
 */
package app.irc;

import java.io.File;

public interface ClientListener {
	void onConnecting(IrcConnection source, ServerEntry2 server, int port);
	void onConnectResult(IrcConnection source, ServerEntry2 server, int port, int result);
	boolean onCommand(IrcConnection source, MessageRenderer event);
	void onChannelOpen(IrcConnection source, ChannelState state, boolean active);
	void onChannelClosed(IrcConnection source, ChannelState state, boolean active);
	void onTopicChanged(IrcConnection source, ChannelState state);
	void onUsersChanged(IrcConnection source, ChannelState state);
	void onReplyCode(IrcConnection source, int code);
	void onChannelLimit(IrcConnection source, ChannelState state, int value);
	void onModesChanged(IrcConnection source, ChannelState state);
	boolean onMessage(IrcConnection source, Object eventUser, String target, String text, boolean isAction);
	void onDisconnect(IrcConnection source);
	boolean acceptDccRequest(IrcConnection source, DccConnection dcc);
	void onDccStart(IrcConnection source, DccConnection dcc);
	void onDccEnded(IrcConnection source, DccConnection dcc, boolean ended);
	File getChannelLogFile(IrcConnection source, ChannelState state);
	void onTransferError(IrcConnection source, DccTransfer transfer, String error);
	void onQueryOpen(IrcConnection source, ModeChange query, boolean opened);
	void onQueryClosed(IrcConnection source, ModeChange query);
}

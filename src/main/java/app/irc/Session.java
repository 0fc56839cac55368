package app.irc;

/**
 * Minimal view of a session: its title, whether it is active, and its channel state.
 */
interface Session {
	String getTitle();
	boolean isActive();
	ChannelState getChannelState();
}

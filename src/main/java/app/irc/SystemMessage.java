/*
 * Builds an UnknownMessageHandler from type, line and source, adding nothing.
 */
package app.irc;

public class SystemMessage extends UnknownMessageHandler {
	public SystemMessage(int type, String line, Object source) {
		super(type, line, source);
	}
}

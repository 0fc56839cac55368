package app.irc;

/**
 * Marks a message that is displayed.
 */
interface Displayable {
}

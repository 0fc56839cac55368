package app.irc;

/**
 * Marks session entries; nothing calls through it.
 */
interface Session {
}

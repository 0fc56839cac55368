package app.irc;

/**
 * Marks a message that is written to a document.
 */
interface Writable {
}

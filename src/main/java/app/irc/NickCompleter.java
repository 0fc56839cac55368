/*
 * One method yields a String from a context, an int start and a word.
 */
package app.irc;

interface NickCompleter {
  public String completeNick(String context, int start, String word);
}

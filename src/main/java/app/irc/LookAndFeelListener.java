/*
 * Callback with a single method that takes no arguments and returns nothing.
 */
package app.irc;

interface LookAndFeelListener {
  public void lookAndFeelChanged();
}

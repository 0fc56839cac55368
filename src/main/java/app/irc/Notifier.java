package app.irc;

/**
 * Callback that opens a link clicked in a chat pane.
 */
interface Notifier
{
    public void openLink(String url);
}

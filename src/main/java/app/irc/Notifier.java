package app.irc;

/**
 * Callback that receives message text.
 */
interface Notifier
{
    public void onMessage(String message);
}

package app.irc;

/**
 * Chat entry of an own message to a receiver, shown as a notice when notice is set and as a plain
 * message otherwise. The text line is optional.
 */
public class ServerEntry extends MessageRenderer implements Applicable
{
    private boolean notice;
    private String server;
    private String receiver;
    private String text;

    public ServerEntry(int type, String target, Object source, boolean notice, String server, String receiver, String text)
    {
        super(type, target, source);
        this.notice = notice;
        this.server = server;
        this.receiver = receiver;
        this.text = text;
    }

    public boolean isNotice() { return notice; }

    public String getServer() { return server; }

    public String getReceiver() { return receiver; }

    public String getText() { return text; }

    public void writeBody(ChatDocument doc)
    {
        if (notice)
            writeBracketedNotice(doc, receiver);
        else
            writeBracketedMessage(doc, receiver);

        // A null text writes no line.
        if (text != null)
            writeLine(doc, text);

        writeNewline(doc);
    }

    public String getLabel()
    {
        return server;
    }
}

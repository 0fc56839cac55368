package app.irc;

/**
 * Chat entry that renders a host line, shown as a notice when secure and as a plain message
 * otherwise. The query line is optional.
 */
public class ServerEntry extends MessageRenderer implements Applicable
{
    private boolean secure;
    private String host;
    private String path;
    private String query;

    public ServerEntry(int id, String time, Object data, boolean secure, String host, String path, String query)
    {
        super(id, time, data);
        this.secure = secure;
        this.host = host;
        this.path = path;
        this.query = query;
    }

    public boolean isSecure() { return secure; }

    public String getHost() { return host; }

    public String getPath() { return path; }

    public String getQuery() { return query; }

    public void writeBody(ChatDocument doc)
    {
        if (secure)
            writeBracketedNotice(doc, path);
        else
            writeBracketedMessage(doc, path);

        // A null query writes no line.
        if (query != null)
            writeLine(doc, query);

        writeNewline(doc);
    }

    public String getLabel()
    {
        return host;
    }
}

package app.irc;

public class ChannelItem extends MessageRenderer implements Applicable
{
    private boolean notice;
    private String name;
    private String value;

    public ChannelItem (int type, String target, Object source, boolean notice,
                        String name, String value)
    {
        super(type, target, source);
        this.notice = notice;
        this.name = name;
        this.value = value;
    }

    public boolean isNotice ()
    {
        return this.notice;
    }

    public String getName ()
    {
        return this.name;
    }

    public String getValue ()
    {
        return this.value;
    }

    /**
     * Notices are written in notice style and other items as messages. The value line is written
     * only when present, and a newline always ends the entry.
     */
    public void writeBody (ChatDocument doc)
    {
        if (this.notice)
          this.writeNotice(doc, this.name);
        else
          this.writeMessage(doc, this.name);

        if (this.value != null)
          this.writeLine(doc, this.value);

        this.writeNewline(doc);
    }

    public String getLabel ()
    {
        return this.name;
    }
}

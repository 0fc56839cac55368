package app.irc;

public class ChannelItem extends MessageRenderer implements Applicable
{
    private boolean channel;
    private String name;
    private String value;

    public ChannelItem (int bits, String body, Object data, boolean channel,
                        String name, String value)
    {
        super(bits, body, data);
        this.channel = channel;
        this.name = name;
        this.value = value;
    }

    public boolean isChannel ()
    {
        return this.channel;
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
     * Channel items are written as notices and other items as messages. The value line is written
     * only when present, and a newline always ends the entry.
     */
    public void writeBody (ChatDocument doc)
    {
        if (this.channel)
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

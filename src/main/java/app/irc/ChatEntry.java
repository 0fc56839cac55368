package app.irc;

/**
 * Chat list entry; channel and description exist only on entries made by the full constructor.
 */
public class ChatEntry extends MessageRenderer implements Session, Applicable {
  private boolean f_notice;
  private ChannelState f_channel;
  private boolean f_simple = false;  // Simple entries don't have channel and description
  private String f_description;
  private String f_name;
  private String f_text;

  // Creates entry with channel and description
  public ChatEntry(int numeric, String target, Object owner,
                   boolean notice, ChannelState channel, String description,
                   String name, String text) {
    super(numeric, target, owner);
    f_notice = notice;
    f_channel = channel;
    f_description = description;
    f_name = name;
    f_text = text;
  }

  // Creates simple entry without channel and description
  public ChatEntry(int numeric, String target, Object owner,
                   boolean notice, String name, String text) {
    super(numeric, target, owner);
    f_notice = notice;
    // Simple entries leave channel null, so getChannelName on them throws.
    f_simple = true;
    f_name = name;
    f_text = text;
  }

  public boolean isNotice() {
    return f_notice;
  }

  public ChannelState getChannel() {
    return f_channel;
  }

  public String getChannelName() {
    return f_channel.getChannelName();
  }

  public boolean isSimple() {
    return f_simple;
  }

  public String getName() {
    return f_name;
  }

  public String getLabel() {
    return f_name;
  }

  public String getText() {
    return f_text;
  }

  public void writeBody(ChatDocument doc) {
    // Notices are written in notice style, others in chat style.
    if (f_notice)
      writeNotice(doc, f_name);
    else
      writeChat(doc, f_name);
    if (f_text != null)
      writeLine(doc, f_text);
    writeNewline(doc);
  }
}

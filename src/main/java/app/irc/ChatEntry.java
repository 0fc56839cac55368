package app.irc;

/**
 * Chat list entry; network and description exist only on entries made by the full constructor.
 */
public class ChatEntry extends MessageRenderer implements Session, Applicable {
  private boolean f_secret;
  private ChannelState f_network;
  private boolean f_simple = false;  // Simple entries don't have network and description
  private String f_description;
  private String f_name;
  private String f_topic;

  // Creates entry with network and description
  public ChatEntry(int numeric, String target, Object owner,
                   boolean secret, ChannelState network, String description,
                   String name, String topic) {
    super(numeric, target, owner);
    f_secret = secret;
    f_network = network;
    f_description = description;
    f_name = name;
    f_topic = topic;
  }

  // Creates simple entry without network and description
  public ChatEntry(int numeric, String target, Object owner,
                   boolean secret, String name, String topic) {
    super(numeric, target, owner);
    f_secret = secret;
    // Simple entries leave network null, so getNetworkName on them throws.
    f_simple = true;
    f_name = name;
    f_topic = topic;
  }

  public boolean isSecret() {
    return f_secret;
  }

  public ChannelState getNetwork() {
    return f_network;
  }

  public String getNetworkName() {
    return f_network.getChannelName();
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

  public String getTopic() {
    return f_topic;
  }

  public void writeBody(ChatDocument doc) {
    // Secret entries are written in notice style, others in chat style.
    if (f_secret)
      writeNotice(doc, f_name);
    else
      writeChat(doc, f_name);
    if (f_topic != null)
      writeLine(doc, f_topic);
    writeNewline(doc);
  }
}

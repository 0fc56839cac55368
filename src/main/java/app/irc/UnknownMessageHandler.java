package app.irc;

public class UnknownMessageHandler extends MessageRenderer {
  public UnknownMessageHandler(int type, String prefix, Object arg) {
    super(type, prefix, arg);
  }

  public void writeBody(ChatDocument document) {
    writeUnknown(document);
    writeLine(document, "Unknown message: "+getTarget());
    writeNewline(document);
  }
}

/*
 * Renders a message of unrecognized kind into a chat document as a marker, a line naming the
 * target, then a newline.
 */
package app.irc;

public class UnknownMessageHandler extends MessageRenderer {
  public UnknownMessageHandler(int type, String line, Object source) {
    super(type, line, source);
  }

  public void writeBody(ChatDocument document) {
    writeUnknown(document);
    writeLine(document, "Unknown message: "+getTarget());
    writeNewline(document);
  }
}

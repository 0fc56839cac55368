package app.irc;

import static org.junit.Assert.*;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.Test;

public class MessageRendererTest {

    private static AttributeSet at(ChatDocument document, String word) throws Exception {
        int index = document.getText(0, document.getLength()).indexOf(word);
        assertTrue(word, index >= 0);
        return document.getCharacterElement(index).getAttributes();
    }

    @Test
    public void addedMessageRendersFormattingAndLinks() throws Exception {
        ChatDocument document = new ChatDocument();
        document.addMessage(new TextMessage(0, null, null,
            "say \u0002bold\u0002 \u00034,1red\u0003 see http://example.org/a now :)"));

        String text = document.getText(0, document.getLength());
        assertTrue(text, text.endsWith("*** say bold red see http://example.org/a now :)\n"));
        assertTrue(StyleConstants.isBold(at(document, "bold")));
        assertFalse(StyleConstants.isBold(at(document, "see")));
        assertEquals(MessageRenderer.mircColors[4], StyleConstants.getForeground(at(document, "red")));
        assertEquals(MessageRenderer.mircColors[1], StyleConstants.getBackground(at(document, "red")));
        assertEquals(ChatDocument.foreground, StyleConstants.getForeground(at(document, "see")));

        AttributeSet link = at(document, "example");
        assertEquals("http://example.org/a", ((ReplyBuffer)link.getAttribute(ChatDocument.LINK)).getText());
        assertTrue(StyleConstants.isUnderline(link));
        assertEquals(ChatDocument.BLUE, StyleConstants.getForeground(link));
        assertNull(at(document, "now").getAttribute(ChatDocument.LINK));
    }

    @Test
    public void lineBreakEndsFormatting() throws Exception {
        ChatDocument document = new ChatDocument();
        document.addMessage(new TextMessage(0, null, null, "\u0002\u001fone\ntwo\r\nthree"));
        assertTrue(StyleConstants.isBold(at(document, "one")));
        assertTrue(StyleConstants.isUnderline(at(document, "one")));
        assertFalse(StyleConstants.isBold(at(document, "two")));
        assertFalse(StyleConstants.isUnderline(at(document, "three")));
    }

    @Test
    public void plainCodeEndsAllFormatting() throws Exception {
        ChatDocument document = new ChatDocument();
        document.addMessage(new TextMessage(0, null, null, "\u0002first\u000f plain \u0002second\u0002 after"));
        assertTrue(StyleConstants.isBold(at(document, "first")));
        assertFalse(StyleConstants.isBold(at(document, "plain")));
        assertTrue(StyleConstants.isBold(at(document, "second")));
        assertFalse(StyleConstants.isBold(at(document, "after")));
    }

    @Test
    public void taggedLinkCollectsItsText() throws Exception {
        ChatDocument document = new ChatDocument();
        document.addMessage(new TextMessage(0, null, null, "go \u0006L\u0006there\u0006L-\u0006 now"));
        assertEquals("there", ((ReplyBuffer)at(document, "there").getAttribute(ChatDocument.LINK)).getText());
        assertNull(at(document, "now").getAttribute(ChatDocument.LINK));
        assertTrue(document.getText(0, document.getLength()).endsWith("go there now\n"));
    }

    @Test
    public void ownNickIsHighlighted() throws Exception {
        IrcConnection connection = new IrcConnection(new SettingsStore(false));
        String nick = connection.getNick().toUpperCase();
        ChatDocument document = new ChatDocument();
        document.addMessage(new TextMessage(0, null, connection, "hey " + nick + " look"));
        assertEquals(Color.red, StyleConstants.getForeground(at(document, nick)));
        assertEquals(ChatDocument.foreground, StyleConstants.getForeground(at(document, "look")));
    }
}

package app.irc;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import org.junit.Test;

public class StyledTextPaneTest {

    @Test
    public void formattedTextCarriesTheCodesTheRendererReads() throws Exception {
        MessageRenderer.initColors();
        StyledTextPane pane = new StyledTextPane(null, StyledTextPane.MODE_BASIC);
        pane.setText("bold under red");
        pane.select(0, 4);
        pane.toggleBold();
        pane.select(5, 10);
        pane.toggleUnderline();
        pane.select(11, 14);
        // what chooseColor applies once the chooser is confirmed
        new StyledTextPane.ColorAction(MessageRenderer.mircColors[4], MessageRenderer.mircColors[0])
            .actionPerformed(new ActionEvent(pane, 0, ""));

        String raw = pane.getText();
        assertEquals("\u0002bold\u0002 \u001funder\u001f \u000304red", raw);

        ChatDocument document = new ChatDocument();
        new NullMessage().writeFormatted(document, raw, ChatDocument.defaultStyle);
        assertEquals("bold under red", document.getText(0, document.getLength()));
        AttributeSet bold = document.getCharacterElement(1).getAttributes();
        AttributeSet under = document.getCharacterElement(6).getAttributes();
        AttributeSet red = document.getCharacterElement(12).getAttributes();
        AttributeSet plain = document.getCharacterElement(4).getAttributes();
        assertTrue(StyleConstants.isBold(bold));
        assertFalse(StyleConstants.isUnderline(bold));
        assertTrue(StyleConstants.isUnderline(under));
        assertFalse(StyleConstants.isBold(under));
        assertEquals(MessageRenderer.mircColors[4], StyleConstants.getForeground(red));
        assertFalse(StyleConstants.isBold(plain));
        assertEquals(ChatDocument.foreground, StyleConstants.getForeground(plain));
    }

    @Test
    public void digitAfterAColourIsKept() throws Exception {
        MessageRenderer.initColors();
        StyledTextPane pane = new StyledTextPane(null, StyledTextPane.MODE_BASIC);
        pane.setText("5 apples");
        pane.selectAll();
        new StyledTextPane.ColorAction(MessageRenderer.mircColors[4], MessageRenderer.mircColors[0])
            .actionPerformed(new ActionEvent(pane, 0, ""));

        ChatDocument document = new ChatDocument();
        new NullMessage().writeFormatted(document, pane.getText(), ChatDocument.defaultStyle);
        assertEquals("5 apples", document.getText(0, document.getLength()));
        assertEquals(MessageRenderer.mircColors[4],
            StyleConstants.getForeground(document.getCharacterElement(0).getAttributes()));
    }

    @Test
    public void reverseTypedOnAndOffLeavesTheRestPlain() throws Exception {
        MessageRenderer.initColors();
        StyledTextPane pane = new StyledTextPane(null, StyledTextPane.MODE_BASIC);
        // Ctrl+R, text, Ctrl+R, text: what typing does with the input attributes
        SwingUtilities.invokeAndWait(() -> {
            pane.replaceSelection("a ");
            pane.toggleReverse();
            pane.replaceSelection("rev");
            pane.toggleReverse();
            pane.replaceSelection(" end");
        });
        assertEquals("a \u0016rev\u0016 end", pane.getText());
    }

    @Test
    public void enterWithoutHandlerKeepsTheText() throws Exception {
        StyledTextPane pane = new StyledTextPane(null, StyledTextPane.MODE_BASIC);
        pane.setText("hi");
        // what the Enter key binding calls
        pane.actionPerformed(new ActionEvent(pane, 0, "enter"));
        assertEquals("hi", pane.getText());
    }
}

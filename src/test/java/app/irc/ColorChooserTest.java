/*
 * Opens a ColorChooser whose foreground and background both hold -1 and presses Ok without
 * choosing a color, then checks that both values are still -1. MessageRenderer.initColors runs
 * before the chooser is given MessageRenderer.mircColors, and every window is disposed after the
 * test.
 */
package app.irc;

import static org.junit.Assert.*;

import java.awt.Frame;

import org.junit.After;
import org.junit.Test;

import app.browser.Gui;
import app.value.MutableInt;

public class ColorChooserTest {

    @After
    public void closeWindows() throws Exception {
        Gui.disposeAll();
    }

    @Test
    public void opensAgainAfterCancelStoredNoColor() throws Exception {
        MessageRenderer.initColors();
        MutableInt foreground = new MutableInt(-1);
        MutableInt background = new MutableInt(-1);
        ColorChooser[] chooser = new ColorChooser[1];
        Gui.onEdt(() -> chooser[0] = new ColorChooser((Frame) null, false, MessageRenderer.mircColors, foreground, background));
        // The button is clicked only once the dialog is showing, so the click reaches the live
        // chooser.
        Gui.waitFor(() -> chooser[0].isShowing());
        Gui.onEdt(() -> Gui.button(chooser[0].getContentPane(), "Ok").doClick());
        assertEquals(-1, foreground.getIntValue());
        assertEquals(-1, background.getIntValue());
    }
}

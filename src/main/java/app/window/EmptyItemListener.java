/*
 * An ItemListener that ignores every item state change, performing no action.
 */
package app.window;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class EmptyItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
    }
}

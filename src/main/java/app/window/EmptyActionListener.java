/*
 * An ActionListener that ignores every action event it receives, doing nothing.
 */
package app.window;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class EmptyActionListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
    }
}

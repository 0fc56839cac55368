package app.irc;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AddServerDialog$1
extends WindowAdapter {
    /**
     * Outer dialog this listener acts on.
     */
    private final AddServerDialog this$0;

    AddServerDialog$1(AddServerDialog addServerDialog) {
        this.this$0 = addServerDialog;
    }

    public void windowClosing(WindowEvent windowEvent) {
        // Closing the window goes through the dialog's own close request.
        this.this$0.requestClose();
    }
}

package app.irc;

import java.awt.event.ActionEvent;

import app.window.EmptyActionListener;

class AddServerDialog$2
extends EmptyActionListener {
    /**
     * Outer dialog this listener acts on.
     */
    private final AddServerDialog this$0;

    AddServerDialog$2(AddServerDialog addServerDialog) {
        this.this$0 = addServerDialog;
    }

    public void actionPerformed(ActionEvent actionEvent) {
        // Runs an action on the outer dialog through its generated accessor.
        AddServerDialog.access$000(this.this$0);
    }
}

/*
 * Mail composer window that shows itself once constructed; showFrame sets the icon and falls back
 * to the base showWindow when the settings don't show the window.
 */
package app.irc;

import app.browser.AddressBookOwner;
import app.ui.ResultListener;
import app.value.XmlEscaper;

public class MailComposerFrame extends AddressBookOwner {
	private SettingsStore settings;
	public static final String WINDOW_ID = "mailcomposer";

	public MailComposerFrame(String to, String subject, SettingsStore settings, ResultListener listener) {
		super(to, subject, settings, listener, false);
		this.settings = settings;
		showFrame();
	}

	protected void showFrame() {
		setIconImage(XmlEscaper.loadImage("cbirc.gif", this));

		if(!settings.showWindow(this, WINDOW_ID, SettingsStore.WINDOW_MAIL)) {
			super.showWindow();
		}
		else {
			setVisible(true);
		}
	}
}

package app.irc;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Centre of a channel window: the channel's messages beside its nick list. A double click on a
 * nick inserts it into the input target.
 */
public class UserListPanel extends JPanel {
	private NickList nickList;
	private StyledTextPane inputTarget;

	public UserListPanel(ChatDocument document, ChannelState channel, ChatWindow window) {
		super(new BorderLayout());

		ChatPane chatPane = new ChatPane(document, window);
		// The vertical bar always shows and a horizontal one never does, so the pane's width does
		// not change as text grows.
		add(BorderLayout.CENTER, new JScrollPane(chatPane,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));

		nickList = new NickList(channel.getNickModel(), 15);
		nickList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				String nick = getSelectedUser();
				// A single click, an empty selection, or no input target set yet does nothing.
				if(e.getClickCount() == 2 && nick != null && inputTarget != null) {
					inputTarget.insertText(nick, true);
				}
			}
		});
		add(BorderLayout.EAST, new JScrollPane(nickList));
	}

	/**
	 * May be called after construction; double clicks are ignored until it is.
	 */
	public void setInputTarget(StyledTextPane inputTarget) {
		this.inputTarget = inputTarget;
	}

	// selected nick without its rank prefix, or null
	public String getSelectedUser() {
		return nickList.getSelectedNick();
	}
}

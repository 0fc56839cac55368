/*
 * Dialog that asks for a channel name through an editable combo box listing the given channels.
 * Confirmation is refused, with an error shown, unless the entered name is non-empty and accepted
 * by the connection's isValidChannelName.
 */
package app.irc;

import app.ui.Caption;
import app.ui.GridPanel;
import app.ui.OkCancelDialog;
import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;

public class JoinDialog extends OkCancelDialog {
	private IrcConnection manager;

	private Vector channels;

	private JComboBox channelBox;
	private DefaultComboBoxModel channelModel;

	public JoinDialog(JFrame frame, IrcConnection manager,
	                  Vector channels) {
		super(frame, "Join", true, false);
		this.manager=manager;
		this.channels=channels;
		buildLayout();
	}

	protected Component createContent() {
		int y=0;
		GridPanel p=new GridPanel();

		channelModel=new DefaultComboBoxModel();
		// A null channel list leaves the box empty, ready for typing.
		if (channels!=null)
			for (int i=0; i<channels.size(); i++)
				channelModel.addElement(channels.elementAt(i));

		channelBox=new JComboBox(channelModel);
		channelBox.setEditable(true);
		// Preselects "#" so the entry starts with the channel prefix.
		channelBox.setSelectedItem("#");
		addComponent(p, new Caption("Channel: "), 0, y, 1,1, 0, 0);   addComponent(p, channelBox, 1,y++,1,1, 100, 0);

		return p;
	}

	protected boolean canConfirm() {
		String channel= (String) channelBox.getSelectedItem();
		if (channel==null || channel.length()==0 || !manager.isValidChannelName(channel)) {
			showError("Invalid channel name!");
			return false;
		}
		return true;
	}

	public String getChannel() {
		// Returns the selected or typed item, which need not be one of the listed channels.
		return (String) channelBox.getSelectedItem();
	}
}

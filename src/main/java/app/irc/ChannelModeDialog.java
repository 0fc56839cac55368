/*
 * Dialog with one checkbox per channel mode, each pre-checked from the channel's current flags.
 * When the connection reports its supported mode letters, only those modes are shown; otherwise
 * every known mode is. On confirmation, the checked bits and the union of all shown bits go to
 * setChannelModes.
 */
package app.irc;

import app.debug.Debug;
import app.ui.OkCancelDialog;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ChannelModeDialog extends OkCancelDialog {
	private IrcConnection manager;

	private ChannelState channel;

	private int count;
	private char []modeChars;
	private String []modeNames;
	private int []modeBits;
	private int allBits;
	private JCheckBox []checkBoxes;

	public ChannelModeDialog(JFrame frame, IrcConnection manager, ChannelState channel) {
		super(frame, "Channel Mode", true, false);

		if (Debug.enabled && ChannelState.MODE_DESCRIPTIONS.length!=ChannelState.MODE_FLAGS.length)
			Debug.log("Wrong channel modes!");

		// manager and channel are assigned before buildLayout because createContent reads both.
		this.manager=manager;
		this.channel=channel;
		buildLayout();
	}

	protected Component createContent() {
		String channelModeChars=manager.getChannelModes();
		if (channelModeChars!=null) {
			int i;
			count=0;
			// The arrays are sized for every known mode, but only the first count entries are
			// filled.
			modeChars=new char [ChannelState.MODE_CHARS.length];
			modeNames=new String [modeChars.length];
			modeBits=new int [modeChars.length];
			for (i=0; i<ChannelState.MODE_CHARS.length; i++)
				if (channelModeChars.indexOf(ChannelState.MODE_CHARS[i])!=-1) {
					modeChars[count]=ChannelState.MODE_CHARS[i];
					modeNames[count]=ChannelState.MODE_DESCRIPTIONS[i];
					modeBits[count]=ChannelState.MODE_FLAGS[i];
					count++;
				}
		} else {
			count=ChannelState.MODE_CHARS.length;
			modeChars=ChannelState.MODE_CHARS;
			modeBits=ChannelState.MODE_FLAGS;
			modeNames=ChannelState.MODE_DESCRIPTIONS;
		}

		int columns=2;
		// Two columns with rounded rows: 5 modes give round(2.5) = 3 rows, and 4 modes give 2.
		int rows=(int) Math.round((double) count/ (double)columns);
		GridLayout layout=new GridLayout(rows, columns);

		JPanel p=new JPanel(layout);

		int flags=channel.getModeFlags();
		int i;
		checkBoxes=new JCheckBox[count];
		allBits=0;
		for (i=0; i<count; i++) {
			checkBoxes[i]=new JCheckBox(modeNames[i]);
			allBits|=modeBits[i];
			// A box is checked only if all bits of its mode are set in the current flags.
			if ((flags & modeBits[i])==modeBits[i])
				checkBoxes[i].setSelected(true);
			p.add(checkBoxes[i]);
		}

		return p;
	}

	public void applyModes() {
		int flags=0;
		for (int i=0; i<checkBoxes.length; i++)
			if (checkBoxes[i].isSelected())
				flags|=modeBits[i];
		// Sends the checked bits together with allBits, the union of every shown mode's bits.
		manager.setChannelModes(channel, flags, allBits);
	}

	protected boolean confirm() {
		// Modes are applied only when the base confirmation succeeds.
		if (super.confirm()) {
			applyModes();
			return true;
		} else return false;
	}
}

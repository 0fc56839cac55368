package app.irc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Restores the grid selection to the stored foreground index.
 */
class ColorChooser$3
	implements ActionListener
{
	
	private final ColorChooser colorChooser;
	
	ColorChooser$3 (ColorChooser colorchooser)
	{
		colorChooser = colorchooser;
	}

	public void actionPerformed (ActionEvent actionevent)
	{
		colorChooser.selectIndex(colorChooser.foregroundIndex);
	}
}

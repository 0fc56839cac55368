package app.irc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Restores the grid selection to the stored background index.
 */
class ColorChooser$4
	implements ActionListener
{
	
	private final ColorChooser colorChooser;
	
	ColorChooser$4 (ColorChooser colorchooser)
	{
		colorChooser = colorchooser;
	}

	public void actionPerformed (ActionEvent actionevent)
	{
		colorChooser.selectIndex(colorChooser.backgroundIndex);
	}
}

package app.irc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Cancels the chooser, which sets both settings to -1.
 */
class ColorChooser$5
	implements ActionListener
{
	
	private final ColorChooser colorChooser;
	
	ColorChooser$5 (ColorChooser colorchooser)
	{
		colorChooser = colorchooser;
	}

	public void actionPerformed (ActionEvent actionevent)
	{
		colorChooser.cancel();
	}
}

/*
 * Base frame that keeps an optional list of ResultListener objects and tells each of them whenever
 * the frame is shown or hidden, because setVisible is overridden to forward every change. The list
 * is created lazily, by the listener constructor or by addListener, so every method that reads it
 * checks for null first. Subclasses also get helpers to place components in a GridBagLayout panel,
 * to center the frame, and to open modal error, information and yes/no/cancel dialogs titled from
 * the frame's own title.
 */
package app.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import app.value.XmlEscaper;

public class AppFrame extends JFrame
{   
	/**
	 * Stays null until a listener is added; entries are notified in insertion order, and a
	 * duplicate is notified once per entry.
	 */
	private Vector listeners;

	public AppFrame(String title, ResultListener listener)
	{
		super(title);

		if (listener != null)
		{
			this.listeners = new Vector();
			this.listeners.addElement(listener);
		}
	}

	public AppFrame(String title)
	{
		this(title, null);
	}

	protected void addToGrid(JPanel panel, JComponent component, int x, int y, int w, int h)
	{
		addToGrid(panel, component, x, y, w, h, 100, 100);
	}

	protected void addToGrid(JPanel panel, JComponent component, int x, int y, int w, int h, int hPercent, int vPercent)
	{
		GridBagConstraints constr = new GridBagConstraints();

		constr.anchor = GridBagConstraints.WEST;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.gridx = x;
		constr.gridy = y;
		constr.gridwidth = w;
		constr.gridheight = h;
		constr.weightx = hPercent;
		constr.weighty = vPercent;
		panel.add(component, constr);
	}

	public void centerOnScreen()
	{
		Rectangle frame = getBounds();
		Dimension res = XmlEscaper.getScreenSize();
		// Centers using the current size: an 800x600 frame on a 1920x1080 screen lands at (560,
		// 240), and a frame larger than the screen gets negative coordinates.
		int x = (res.width - frame.width) / 2;
		int y = (res.height - frame.height) / 2;

		setBounds(new Rectangle(x, y, frame.width, frame.height));
	}

	public void closeWindow()
	{
		setVisible(false);
		dispose();
	}

	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		// Runs after the superclass call, so listeners see the new visibility; closeWindow reaches
		// them with false before dispose.
		notifyListeners(visible);
	}

	public void addListener(ResultListener listener)
	{
		if (this.listeners == null)
		{
			this.listeners = new Vector();
		}

		this.listeners.addElement(listener);
	}

	public void removeListener(ResultListener listener)
	{
		if (this.listeners != null)
		{
			this.listeners.removeElement(listener);
		}
	}

	private void notifyListeners(boolean visible)
	{
		if (this.listeners != null)
		{
			for (int i = 0; i < this.listeners.size(); i++)
			{
				ResultListener listener = (ResultListener) this.listeners.elementAt(i);

				listener.onVisibilityChanged(this, visible);
			}
		}
	}

	protected void showError(String message)
	{
		showErrorDialog(message, getTitle() + " Error");
	}

	protected void showErrorDialog(String message, String title)
	{
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
	}

	protected void showInfo(String message)
	{
		showInfoDialog(message, getTitle());
	}

	protected void showInfoDialog(String message, String title)
	{
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	protected int confirm(String message)
	{
		return confirmWithTitle(message, getTitle());
	}

	protected int confirmWithTitle(String message, String title)
	{
		return JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
	}
}

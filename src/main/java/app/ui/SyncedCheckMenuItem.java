/*
 * Check-box menu item whose checked state changes only through setSelected. A change listener
 * restores the stored flag whenever the model drifts from it, such as after a click, and
 * isSelected reports the stored flag.
 */
package app.ui;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SyncedCheckMenuItem extends JCheckBoxMenuItem implements ChangeListener
{
  private boolean checked;

  public SyncedCheckMenuItem(String title, boolean checked)
  {
    super(title);
    this.checked = checked;
    super.setSelected(checked);
    addChangeListener(this);
  }

  public boolean getChecked()
  {
    return checked;
  }

  public boolean isSelected()
  {
    return checked;
  }

  public void setSelected(boolean checked)
  {
    this.checked = checked;
    super.setSelected(checked);
  }

  public void stateChanged(ChangeEvent e)
  {
    if (super.isSelected() != checked)
      super.setSelected(checked);
  }

}

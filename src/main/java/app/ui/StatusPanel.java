/*
 * Status line that shows idleText, or busyText while any busy section is open. pushBusy and
 * popBusy keep a nesting count and switch the label only on the first push and last pop, so calls
 * must be paired.
 */
package app.ui;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusPanel extends JPanel
{
  private int busyCount  = 0;
  private String busyText;
  private String idleText;
  private JLabel statusLabel;

  public StatusPanel()
  {
    super();
    busyText    = "";
    idleText    = "";
    statusLabel = new JLabel("",JLabel.LEFT);
    this.setLayout(new GridLayout(1,1));
    this.add(statusLabel);
  }

  public boolean isBusy()
  {
    return busyCount > 0;
  }

  public int getBusyCount()
  {
    return busyCount;
  }

  /**
   * Nested pushes leave the text alone. For example, push, push, pop still shows busyText, and
   * only the second pop shows idleText.
   */
  public void pushBusy()
  {
    ++busyCount;
    if (busyCount == 1)
      statusLabel.setText(busyText);
  }

  public void beginBusy(String txt)
  {
    setBusyText(txt);
    pushBusy();
  }

  public void popBusy()
  {
    --busyCount;
    if (busyCount == 0)
      statusLabel.setText(idleText);
  }

  public void setIdleText(String txt)
  {
    idleText = txt;
    if (busyCount <= 0)
      statusLabel.setText(idleText);
  }

  public String getIdleText()
  {
    return idleText;
  }

  /**
   * The new text shows at once only while busy; otherwise it is kept for the next first push.
   */
  public void setBusyText(String txt)
  {
    busyText = txt;
    if (busyCount > 0)
      statusLabel.setText(busyText);
  }

  public String getBusyText()
  {
    return busyText;
  }

}

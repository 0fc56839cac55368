/*
 * A JPanel preset with GridBagLayout, carrying the same addComponent helpers as BaseDialog. Each
 * child is anchored WEST and stretched horizontally, and the six-argument form gives weights of
 * 100. The target panel is an argument, so nested panels can be filled too.
 */
package app.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class GridPanel extends JPanel
{
  public GridPanel()
  {
    super(new GridBagLayout());
  }

  protected void addComponent(JPanel p, JComponent c, int x, int y, int w, int h)
  {
    addComponent(p,c,x,y,w,h,100,100);
  }

  protected void addComponent(JPanel p, JComponent c, int x, int y, int w, int h, int wx, int wy)
  {
    // Adds a child component.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor    = GridBagConstraints.WEST;
    gbc.fill      = GridBagConstraints.HORIZONTAL;
    gbc.gridx     = x;
    gbc.gridy     = y;
    gbc.gridwidth = w;
    gbc.gridheight = h;
    gbc.weightx   = wx;
    gbc.weighty   = wy;
    p.add(c,gbc);
  }

}

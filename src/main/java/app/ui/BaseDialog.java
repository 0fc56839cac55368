/*
 * Base for the app's dialogs. The constructors pass a parent window of any AWT or Swing kind, a
 * title and a modality straight to JDialog. center() places the dialog over its showing parent, or
 * in the middle of the screen when there is none. The addComponent helpers put children on a
 * GridBagLayout panel with fixed anchor and fill.
 */
package app.ui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class BaseDialog extends JDialog
{

  public BaseDialog(JFrame parent, String title, boolean modal)
  {
    super(parent,title,modal);
  }

  public BaseDialog(Frame parent, String title, boolean modal)
  {
    super(parent,title,modal);
  }

  public BaseDialog(JDialog parent, String title, boolean modal)
  {
    super(parent,title,modal);
  }

  public BaseDialog(Dialog parent, String title, boolean modal)
  {
    super(parent,title,modal);
  }

  /**
   * No parent is given, so JDialog's no-argument constructor is used and the title is set
   * afterwards.
   */
  public BaseDialog(String title)
  {
    super();
    setTitle(title);
  }

  /**
   * Reads the current bounds, so it must run after the size is known, e.g. after pack(). Example:
   * a parent at x=100 with width 800 and a dialog of width 400 gives x=100+(800-400)/2=300. A
   * result past the right screen edge is pulled back to screen width minus dialog width, but never
   * below 0.
   */
  protected void center()
  {
    Rectangle thisBounds = getBounds();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    int x,y;
    // a hidden parent, such as Swing's shared owner frame of a dialog without one, counts as none
    if (getParent() != null && getParent().isShowing())
    {
      Rectangle frameBounds = getParent().getBounds();
      x = frameBounds.x+(frameBounds.width-thisBounds.width)/2;
      if (x < 0)
        x = 0;
      else if (x+thisBounds.width >= screenSize.width)
        x = Math.max(0,screenSize.width-thisBounds.width);
      y = frameBounds.y+(frameBounds.height-thisBounds.height)/2;
      if (y < 0)
        y = 0;
      else if (y+thisBounds.height >= screenSize.height)
        y = Math.max(0,screenSize.height-thisBounds.height);
    }
    else
    {
      // With no showing parent the dialog is centered on the whole screen without clamping, so a
      // dialog larger than the screen gets a negative origin.
      x = (screenSize.width-thisBounds.width)/2;
      y = (screenSize.height-thisBounds.height)/2;
    }
    setBounds(new Rectangle(x,y,thisBounds.width,thisBounds.height));
  }

  /**
   * The default weights of 100 give the child a share of spare space in both directions.
   */
  protected void addComponent(JPanel p, JComponent c, int x, int y, int w, int h)
  {
    addComponent(p,c,x,y,w,h,100,100);
  }

  /**
   * Another name for the eight-argument addComponent.
   */
  protected void addToGrid(JPanel p, JComponent c, int x, int y, int w, int h, int wx, int wy)
  {
    addComponent(p,c,x,y,w,h,wx,wy);
  }

  /**
   * The child sits at the left of its cell and stretches to the cell's width. p must use
   * GridBagLayout for these constraints to take effect.
   */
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

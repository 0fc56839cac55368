/*
 * Abstract dialog with Ok and an optional Cancel button around content from createContent().
 * buildLayout routes the window close box and Cancel to cancel(), and routes Ok and the Enter
 * default button to confirm(). It then packs, centers and shows the dialog. confirm() asks
 * canConfirm() and, when allowed, sets the confirmed flag before hiding and disposing; cancel()
 * clears the flag. isConfirmed() reports which way the dialog closed.
 */
package app.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class OkCancelDialog extends BaseDialog
{
  private JButton okButton;
  private JButton cancelButton;
  private boolean cancelEnabled = true;
  private boolean confirmed     = false;

  public OkCancelDialog(JFrame parent, String title, boolean modal)
  {
    this(parent,title,modal,true);
  }

  /**
   * With build false, a subclass can set its own fields first and call buildLayout itself, because
   * createContent may need those fields.
   */
  public OkCancelDialog(JFrame parent, String title, boolean modal, boolean build)
  {
    super(parent,title,modal);
    if (build)
      buildLayout();
  }

  public OkCancelDialog(Frame parent, String title, boolean modal)
  {
    this(parent,title,modal,true);
  }

  public OkCancelDialog(Frame parent, String title, boolean modal, boolean build)
  {
    super(parent,title,modal);
    if (build)
      buildLayout();
  }

  public OkCancelDialog(JDialog parent, String title, boolean modal)
  {
    this(parent,title,modal,true);
  }

  public OkCancelDialog(JDialog parent, String title, boolean modal, boolean build)
  {
    super(parent,title,modal);
    if (build)
      buildLayout();
  }

  public OkCancelDialog(String title, boolean build)
  {
    super(title);
    if (build)
      buildLayout();
  }

  /**
   * Takes effect only if called before buildLayout, since the Cancel button is created there; the
   * constructors with build false allow this.
   */
  public void disableCancel()
  {
    cancelEnabled = false;
  }

  /**
   * Ends with setVisible(true), so for a modal dialog this call blocks until the dialog is closed.
   * Any code after it in a subclass constructor runs only then.
   */
  protected void buildLayout()
  {
    this.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        requestClose();
      }
    });
    setResizable(true);
    Container contentPane = getContentPane();
    // With build true this runs inside the superclass constructor, before the subclass's own
    // fields are assigned.
    Component content = createContent();
    if (content != null)
      contentPane.add("Center",content);
    JPanel southPanel = new JPanel();
    okButton = new JButton("Ok");
    okButton.setMnemonic('o');
    okButton.setDefaultCapable(true);
    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        confirm();
      }
    });
    southPanel.add(okButton);
    if (cancelEnabled)
    {
      cancelButton = new JButton("Cancel");
      cancelButton.setMnemonic('c');
      cancelButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          cancel();
        }
      });
      southPanel.add(cancelButton);
    }
    contentPane.add("South",southPanel);
    // Makes Enter press Ok.
    getRootPane().setDefaultButton(okButton);
    pack();
    center();
    setVisible(true);
  }

  protected abstract Component createContent();

  /**
   * Only re-packs, centers and shows the dialog; it does not call buildLayout, so the content must
   * already exist.
   */
  public void display()
  {
    pack();
    center();
    setVisible(true);
  }

  public boolean isConfirmed()
  {
    return confirmed;
  }

  /**
   * The close box comes here; a subclass can override this to prompt instead of always canceling.
   */
  public void requestClose()
  {
    cancel();
  }

  /**
   * Override this to veto Ok, for example after validating input. Returning false leaves the
   * dialog open.
   */
  protected boolean canConfirm()
  {
    return true;
  }

  protected boolean confirm()
  {
    // Does nothing if cannot confirm at this time.
    if (!canConfirm())
      return false;
    confirmed = true;
    setVisible(false);
    dispose();
    return true;
  }

  /**
   * Hides and disposes without any check, and always returns true.
   */
  protected boolean cancel()
  {
    confirmed = false;
    setVisible(false);
    dispose();
    return true;
  }

  protected void showError(String message)
  {
    // The error title is the dialog title plus " Error".
    showError(message,getTitle()+" Error");
  }

  protected void showError(String message, String title)
  {
    JOptionPane.showMessageDialog(this,message,title,JOptionPane.ERROR_MESSAGE);
  }

  protected void showInfo(String message)
  {
    showInfo(message,getTitle());
  }

  protected void showInfo(String message, String title)
  {
    JOptionPane.showMessageDialog(this,message,title,JOptionPane.INFORMATION_MESSAGE);
  }

  protected int showConfirm(String message)
  {
    return showConfirm(message,getTitle());
  }

  /**
   * Returns JOptionPane's YES_OPTION, NO_OPTION, CANCEL_OPTION or CLOSED_OPTION.
   */
  protected int showConfirm(String message, String title)
  {
    return JOptionPane.showConfirmDialog(this,message,title,JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
  }

}

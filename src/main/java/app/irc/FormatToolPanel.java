/*
 * Wraps a StyledTextPane in a panel titled "Message", with a fixed (non-floating) toolbar of
 * formatting buttons above it. The constructor asks the editor which styles it allows and builds a
 * button only for each allowed one. Each button click calls the matching editor method, so the
 * toolbar holds no formatting state of its own. Callers reach the editor through getEditor to read
 * or change the text.
 */
package app.irc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class FormatToolPanel extends JPanel
{
    private JToolBar toolBar;
    private StyledTextPane editor;
    private JButton boldButton, italicButton, plainButton, underlineButton, colorButton;

    public FormatToolPanel (Job job, NickCompleter hostMapper, int mode, Color background)
    {
        super(new BorderLayout());

        this.editor = new StyledTextPane(job, hostMapper, mode);
        this.add("Center", this.editor);

        this.toolBar = new JToolBar();
        this.toolBar.setFloatable(false);
        // A null background leaves the toolbar with its look-and-feel default colour.
        if (background != null)
          this.toolBar.setBackground(background);
        this.add("North", this.toolBar);

        // A button whose style the editor disallows is never built and its field stays null, so
        // any code that reads the button fields must allow for null.
        if (this.editor.isBoldAllowed()) {
            // The icon is looked up relative to this class's package, so the gif files must sit
            // beside the class on the class path.
            this.boldButton = new JButton(new ImageIcon(this.getClass().getResource("Bold16.gif")));
            // Turning off focus requests keeps a mouse click on the button from taking keyboard
            // focus from the editor, so the style applies where the user was typing.
            this.boldButton.setRequestFocusEnabled(false);
            this.boldButton.setToolTipText("Bold");
            boldButton.addActionListener(new ActionListener() {
                public void actionPerformed (ActionEvent e) {
                    // The anonymous listener reads the editor field when it is clicked, so it acts
                    // on the editor built above.
                    editor.toggleBold();
                }
            });
            this.toolBar.add(this.boldButton);
        }

        if (this.editor.isItalicAllowed()) {
            this.italicButton = new JButton(new ImageIcon(this.getClass().getResource("Italic16.gif")));
            this.italicButton.setRequestFocusEnabled(false);
            this.italicButton.setToolTipText("Italic");
            italicButton.addActionListener(new ActionListener() {
                public void actionPerformed (ActionEvent e) {
                    editor.toggleItalic();
                }
            });
            this.toolBar.add(italicButton);
        }

        if (this.editor.isPlainAllowed()) {
            this.plainButton = new JButton(new ImageIcon(this.getClass().getResource("Normal16.gif")));
            this.plainButton.setRequestFocusEnabled(false);
            this.plainButton.setToolTipText("Plain");
            plainButton.addActionListener(new ActionListener() {
                public void actionPerformed (ActionEvent e) {
                    editor.applyPlain();
                }
            });
            this.toolBar.add(plainButton);
        }

        if (this.editor.isUnderlineAllowed()) {
            this.underlineButton = new JButton(new ImageIcon(this.getClass().getResource("Underline16.gif")));
            this.underlineButton.setRequestFocusEnabled(false);
            this.underlineButton.setToolTipText("Underline");
            underlineButton.addActionListener(new ActionListener() {
                public void actionPerformed (ActionEvent e) {
                    editor.toggleUnderline();
                }
            });
            this.toolBar.add(underlineButton);
        }

        if (this.editor.isColorAllowed()) {
            this.colorButton = new JButton(new ImageIcon(this.getClass().getResource("Color16.gif")));
            this.colorButton.setRequestFocusEnabled(false);
            this.colorButton.setToolTipText("Fore and background color");
            colorButton.addActionListener(new ActionListener() {
                public void actionPerformed (ActionEvent e) {
                    editor.chooseColor();
                }
            });
            this.toolBar.add(colorButton);
        }

        // The titled border goes around the whole panel, so it frames both the toolbar and the
        // editor.
        this.setBorder(BorderFactory.createTitledBorder("Message"));
    }

    /**
     * Returns the same editor instance the buttons act on, not a copy, so changes made through it
     * are what the toolbar formats.
     */
    public StyledTextPane getEditor ()
    {
        return this.editor;
    }
}

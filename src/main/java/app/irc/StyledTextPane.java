package app.irc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

import app.debug.Debug;
import app.value.MutableInt;
import app.value.XmlEscaper;

public class StyledTextPane extends JTextPane implements ActionListener {

	private Job handler;

	private NickCompleter completer;

	private int mode;

	private final String enterAction = "enter";
	private final String tabAction = "tab";
	private final String boldAction = "bold";
	private final String underlineAction = "underline";
	private final String italicAction = "italic";
	private final String strikeAction = "strike";
	private final String reverseAction = "reverse";
	private final String colorAction = "color";
	private final String linkAction = "link";
	private final String plainAction = "plain";
	private final String copyAction = "copy";
	private final String cutAction = "";
	private final String pasteAction = "paste";
	private final String pasteSelectedAction = "paste selected text";

	public final static int MODE_NONE = 0;
	public final static int MODE_BASIC = 1;
	public final static int MODE_STANDARD = 2;
	public final static int MODE_EXTENDED = 3;

	private KeyStroke copyKey;
	private KeyStroke cutKey;
	private KeyStroke pasteKey;

	private KeyStroke boldKey;
	private KeyStroke underlineKey;
	private KeyStroke italicKey;
	private KeyStroke strikeKey;
	private KeyStroke reverseKey;
	private KeyStroke colorKey;
	private KeyStroke linkKey;
	private KeyStroke plainKey;

	private DefaultStyledDocument document;
	private StyledEditorKit editorKit;

	public final static String LINK_ATTR = "link";
	public final static String LINK_ON = "link-on";
	public final static String LINK_OFF = "link-off";

	public final static String REVERSE_ATTR = "reverse";
	public final static String REVERSE_ON = "reverse-on";
	public final static String REVERSE_OFF = "reverse-off";

	public final static String FOREGROUND_ATTR = "foreground";
	public final static String BACKGROUND_ATTR = "background";

	public StyledTextPane(Job handler, int mode) {
		this(handler, null, mode);
	}

	public StyledTextPane(Job handler, NickCompleter completer, int mode) {
		super(new DefaultStyledDocument(ChatDocument.createStyles()));
		this.handler = handler;
		this.completer = completer;
		this.mode = mode;

		document = (DefaultStyledDocument) getDocument();
		editorKit = getStyledEditorKit();

		MutableAttributeSet a = editorKit.getInputAttributes();
		StyleConstants.setForeground(a, ChatDocument.foreground);
		StyleConstants.setBackground(a, ChatDocument.background);
		Style s = this.getStyle("default");
		StyleConstants.setForeground(s, ChatDocument.foreground);
		StyleConstants.setBackground(s, ChatDocument.background);

		bindKey(KeyStroke.getKeyStroke("ENTER"), enterAction);
		bindKey(KeyStroke.getKeyStroke("TAB"), tabAction);
		boldKey = bindKey(KeyEvent.VK_B, boldAction);
		underlineKey = bindKey(KeyEvent.VK_U, underlineAction);
		italicKey = bindKey(KeyEvent.VK_I, italicAction);
		strikeKey = bindKey(KeyEvent.VK_S, strikeAction);
		reverseKey = bindKey(KeyEvent.VK_R, reverseAction);
		colorKey = bindKey(KeyEvent.VK_K, colorAction);
		linkKey = bindKey(KeyEvent.VK_L, linkAction);
		plainKey = bindKey(KeyEvent.VK_O, plainAction);
		copyKey = bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,
			InputEvent.CTRL_MASK), copyAction);
		cutKey = bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
			InputEvent.SHIFT_MASK), cutAction);
		pasteKey = bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,
			InputEvent.SHIFT_MASK), pasteAction);

		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) { showContextMenu(e); }
			public void mousePressed(MouseEvent e) { showContextMenu(e); }
			public void mouseReleased(MouseEvent e) { showContextMenu(e); }
		});

	}

	private KeyStroke bindKey(KeyStroke ks, String command) {
		registerKeyboardAction(this, command, ks, JComponent.WHEN_FOCUSED);
		return ks;
	}

	private KeyStroke bindKey(int vk, String command) {
		KeyStroke ks = KeyStroke.getKeyStroke(vk, InputEvent.CTRL_MASK);
		bindKey(ks, command);
		return ks;
	}

	public Dimension getPreferredSize() {
		return getPreferredScrollableViewportSize();
	}

	public Dimension getPreferredScrollableViewportSize() {
		Dimension dim = super.getPreferredSize();
		if (dim == null) {
			dim = new Dimension(400, 400);
		}
		FontMetrics fm = getFontMetrics(getFont());
		int rh = fm.getHeight();
		dim.height = Math.max(dim.height, 3 * rh);
		return dim;
	}

	private void showContextMenu(MouseEvent e) {
		if (e.isPopupTrigger()) {
			JPopupMenu popup = new JPopupMenu();

			if (getSelectionStart() != getSelectionEnd()) {
				// has selection
				JMenuItem copyItem = new JMenuItem("Copy", 'c');
				copyItem.setAccelerator(copyKey);
				copyItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) { copySelection(); }
				});
				popup.add(copyItem);
				JMenuItem cutItem = new JMenuItem("", 'u');
				cutItem.setAccelerator(cutKey);
				cutItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) { cutSelection(); }
				});
				popup.add(cutItem);
			}

			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable t = clipboard.getContents(this);
			if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				// has paste text in buffer
				JMenuItem pasteItem = new JMenuItem("Paste", 'p');
				pasteItem.setAccelerator(pasteKey);
				pasteItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) { pasteClipboard(); }
				});
				popup.add(pasteItem);
			}

			if (handler != null && handler.hasSelectedText()) {
				JMenuItem pasteSelectedItem = new JMenuItem("Paste selected text", 'a');
				pasteSelectedItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) { pasteSelectedText(); }
				});
				popup.add(pasteSelectedItem);
			}

			JMenuItem selectAllItem = new JMenuItem("Select all", 's');
			selectAllItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) { selectAllText(); }
			});
			popup.add(selectAllItem);

			popup.addSeparator();

			JMenuItem clearAllItem = new JMenuItem("Clear", 'l');
			clearAllItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) { clearText(); }
			});
			popup.add(clearAllItem);

			popup.addSeparator();

			JMenuItem boldItem = new JMenuItem("Bold", 'b');
			boldItem.setAccelerator(boldKey);
			boldItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) { toggleBold(); }
			});
			popup.add(boldItem);

			JMenuItem underlineItem = new JMenuItem("Underline", 'u');
			underlineItem.setAccelerator(underlineKey);
			underlineItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) { toggleUnderline(); }
			});
			popup.add(underlineItem);

			JMenu extendedMenu = null;
			if (mode == MODE_EXTENDED || mode == MODE_STANDARD) {
				if (mode == MODE_EXTENDED) {
					extendedMenu = new JMenu("Extended");
					popup.add(extendedMenu);
				}
				JMenuItem italicItem = new JMenuItem("Italic", 'i');
				italicItem.setAccelerator(italicKey);
				italicItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) { toggleItalic(); }
				});
				if (extendedMenu != null) {
					extendedMenu.add(italicItem);
				} else {
					popup.add(italicItem);
				}
				JMenuItem strikeItem = new JMenuItem("Strike", 's');
				strikeItem.setAccelerator(strikeKey);
				strikeItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) { toggleStrike(); }
				});
				if (extendedMenu != null) {
					extendedMenu.add(strikeItem);
				} else {
					popup.add(strikeItem);
				}
				JMenuItem linkItem = new JMenuItem("Link", 'l');
				linkItem.setAccelerator(linkKey);
				linkItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) { toggleLink(); }
				});
				if (extendedMenu != null) {
					extendedMenu.add(linkItem);
				} else {
					popup.add(linkItem);
				}
			}
			JMenuItem reverseItem = new JMenuItem("Reverse", 'r');
			reverseItem.setAccelerator(reverseKey);
			reverseItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) { toggleReverse(); }
			});
			popup.add(reverseItem);

			JMenuItem colorItem = new JMenuItem("Color...", 'o');
			colorItem.setAccelerator(colorKey);
			colorItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) { chooseColor(); }
			});
			popup.add(colorItem);

			JMenuItem plainItem = new JMenuItem("Plain", 'p');
			plainItem.setAccelerator(plainKey);
			plainItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) { applyPlain(); }
			});
			popup.add(plainItem);

			JMenuItem clearStylesItem = new JMenuItem("Clear styles", 'e');
			clearStylesItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) { reloadText(); }
			});
			popup.add(clearStylesItem);

			popup.show(e.getComponent(), e.getX(), e.getY());

		}
	}

	private void copySelection() {
		super.copy();
	}

	private void cutSelection() {
		super.cut();
	}

	private void pasteClipboard() {
		super.paste();
	}

	private void pasteSelectedText() {
		if (handler == null) {
			return;
		}
		if (handler.hasSelectedText()) {
			String s = handler.getSelectedText();
			insertText(s);
		} else {
			XmlEscaper.beep();
		}
	}

	private void selectAllText() {
		super.selectAll();
	}

	private void clearText() {
		super.setText("");
	}

	private void reloadText() {
		setText(super.getText());
	}

	public void actionPerformed(ActionEvent e) {
		final String command = e.getActionCommand();
		if (command.equals(enterAction)) {
			if (handler != null) {
				handler.execute(this);
			}

		} else if (command.equals(tabAction)) {
			completeWord();

		} else if (command.equals(boldAction)) {
			toggleBold();

		} else if (command.equals(underlineAction)) {
			toggleUnderline();

		} else if (command.equals(italicAction)) {
			toggleItalic();

		} else if (command.equals(strikeAction)) {
			toggleStrike();

		} else if (command.equals(reverseAction)) {
			toggleReverse();

		} else if (command.equals(colorAction)) {
			chooseColor();

		} else if (command.equals(linkAction)) {
			toggleLink();

		} else if (command.equals(plainAction)) {
			applyPlain();

		} else if (command.equals(copyAction)) {
			copySelection();

		} else if (command.equals(cutAction)) {
			cutSelection();

		} else if (command.equals(pasteAction)) {
			pasteClipboard();
		}
	}

	private void completeWord() {
		if (completer == null) {
			return;
		}
		String txt = super.getText();

		int caret = this.getCaret().getMark();
		int left = caret;
		int right = caret;

		if (txt == null || txt.length() == 0) {
			// empty, nothing to do
		} else if (caret == txt.length()) {
			// caret is at right edge
			if (left > 0 && txt.charAt(left - 1) != ' ') {
				// find left edge
				left--;
				while (left > 0 && txt.charAt(left) != ' ') {
					left--;
				}
				if (txt.charAt(left) == ' ') {
					// don't include left space
					left++;
				}
			}
		} else if (txt.charAt(caret) == ' ') {
			// caret is between words
			if (caret > 0 && txt.charAt(caret - 1) != ' ') {
				// find left edge
				left = caret - 1;
				while (left > 0 && txt.charAt(left) != ' ') {
					left--;
				}
				if (txt.charAt(left) == ' ') {
					// don't include left space
					left++;
				}
			}
		} else {
			// caret is within word
			while (right < txt.length() && txt.charAt(right) != ' ') {
				right++;
			}
			while (left > 0 && txt.charAt(left) != ' ') {
				left--;
			}
			if (txt.charAt(left) == ' ') {
				// don't include space
				left++;
			}
		}

		String word = null;
		String from;
		if (left == right) {
			from = "";
		} else {
			from = txt.substring(left, right);
			word = from;
		}
		String context = txt.substring(0, left);
		String to = completer.completeNick(context, left, word);

		if (to != null) {
			if (!from.equals(to)) {
				// replace word
				setSelectionStart(left);
				setSelectionEnd(right);
				replaceSelection(to);

				// set caret at end
				int end = left + to.length();
				setSelectionStart(end);
				setSelectionEnd(end);
			}
		} else {
			XmlEscaper.beep();
		}
	}

	private ActionEvent createActionEvent() {
		return new ActionEvent(this, 0, "");
	}

	public boolean isBoldAllowed() {
		return mode == MODE_EXTENDED || mode == MODE_BASIC || mode == MODE_STANDARD;
	}

	public void toggleBold() {
		if (isBoldAllowed()) {
			new StyledEditorKit.BoldAction().actionPerformed(createActionEvent());
		}
	}

	public boolean isUnderlineAllowed() {
		return mode == MODE_EXTENDED || mode == MODE_BASIC || mode == MODE_STANDARD;
	}

	public void toggleUnderline() {
		if (isUnderlineAllowed()) {
			new StyledEditorKit.UnderlineAction().actionPerformed(createActionEvent());
		}
	}

	public boolean isItalicAllowed() {
		return mode == MODE_EXTENDED || mode == MODE_STANDARD;
	}

	public void toggleItalic() {
		if (isItalicAllowed()) {
			new StyledEditorKit.ItalicAction().actionPerformed(createActionEvent());
		}
	}

	public boolean isStrikeAllowed() {
		return mode == MODE_EXTENDED || mode == MODE_STANDARD;
	}

	public void toggleStrike() {
		if (isStrikeAllowed()) {
			new StrikeAction().actionPerformed(createActionEvent());
		}
	}

	public boolean isReverseAllowed() {
		return mode == MODE_EXTENDED || mode == MODE_BASIC || mode == MODE_STANDARD;
	}

	public void toggleReverse() {
		if (isReverseAllowed()) {
			new ReverseAction().actionPerformed(createActionEvent());
		}
	}

	public boolean isColorAllowed() {
		return true;
	}

	public void chooseColor() {
		if (!isColorAllowed()) {
			return;
		}

		MutableAttributeSet a = editorKit.getInputAttributes();
		Color fore = StyleConstants.getForeground(a);
		Color back = StyleConstants.getBackground(a);

		if (mode == MODE_EXTENDED || mode == MODE_BASIC) {
			int code = ColorChooser.indexOf(MessageRenderer.mircColors, fore);
			MutableInt foreground = new MutableInt(code == -1 ? 1 : code);
			code = ColorChooser.indexOf(MessageRenderer.mircColors, back);
			MutableInt background = new MutableInt(code == -1 ? 0 : code);
			ColorChooser colorChooser = new ColorChooser(XmlEscaper.getParentFrame(this), true, MessageRenderer.mircColors, foreground, background);
			if (colorChooser.isConfirmed()) {
				fore = MessageRenderer.mircColors[foreground.getValue()];
				back = MessageRenderer.mircColors[background.getValue()];
				new ColorAction(fore, back).actionPerformed(createActionEvent());
			}

		} else if (mode == MODE_STANDARD) {
			int code = ColorChooser.indexOf(MessageRenderer.ansiColors, fore);
			MutableInt foreground = new MutableInt(code == -1 ? 0 : code);
			code = ColorChooser.indexOf(MessageRenderer.ansiColors, back);
			MutableInt background = new MutableInt(code == -1 ? 15 : code);
			ColorChooser colorChooser = new ColorChooser(XmlEscaper.getParentFrame(this), true, MessageRenderer.ansiColors, foreground, background);
			if (colorChooser.isConfirmed()) {
				fore = MessageRenderer.ansiColors[foreground.getValue()];
				back = MessageRenderer.ansiColors[background.getValue()];
				new ColorAction(fore, back).actionPerformed(createActionEvent());
			}
		}
	}

	public boolean isLinkAllowed() {
		return mode == MODE_EXTENDED || mode == MODE_STANDARD;
	}

	public void toggleLink() {
		if (isLinkAllowed()) {
			new LinkAction().actionPerformed(createActionEvent());
		}
	}

	public boolean isPlainAllowed() {
		return mode == MODE_EXTENDED || mode == MODE_BASIC || mode == MODE_STANDARD;
	}

	public void applyPlain() {
		if (isPlainAllowed()) {
			new PlainAction().actionPerformed(createActionEvent());
		}
	}

	private void insertWrapped(String left, String right) {
		int start = this.getSelectionStart();
		int end = this.getSelectionEnd();

		if (start == end) {
			try {
				document.insertString(start, left, null);
			} catch (Exception e) {
			}
		} else {
			try {
				if (right != null) {
					document.insertString(end, right, null);
				}
				document.insertString(start, left, null);
			} catch (Exception e) {
			}
			int len = left.length();
			if (right != null) {
				len += right.length();
			}
			this.setSelectionStart(start);
			this.setSelectionEnd(end + len);
		}
	}

	public String getText() {
		StringBuffer raw = new StringBuffer();

		String txt = super.getText();

		int len = document.getLength();
		boolean wasBold = false;
		boolean wasUnderline = false;
		boolean wasItalic = false;
		boolean wasStrike = false;
		Color lastFore = ChatDocument.foreground;
		Color lastBack = ChatDocument.background;
		boolean wasLink = false;
		boolean wasReverse = false;

		boolean foreChanged;
		boolean backChanged;

		for (int i = 0; i < len; i++) {
			Element e = document.getCharacterElement(i);
			SimpleAttributeSet a = new SimpleAttributeSet(e.getAttributes());

			String linkAttr = (String) a.getAttribute(LINK_ATTR);
			boolean linked = linkAttr != null && linkAttr.equals(LINK_ON);
			if (wasLink != linked) {
				if (mode == MODE_EXTENDED || mode == MODE_STANDARD) {
					raw.append(linked ? "\u0006L\u0006" : "\u0006L-\u0006");
				}
				if (linked) {
					wasUnderline = true;
					lastFore = ChatDocument.BLUE;
				} else {
					wasUnderline = false;
					lastFore = ChatDocument.foreground;
				}
				wasLink = linked;
			}

			String reverseAttr = (String) a.getAttribute(REVERSE_ATTR);
			boolean reversed = reverseAttr != null && reverseAttr.equals(REVERSE_ON);
			if (wasReverse != reversed) {
				if (mode == MODE_EXTENDED || mode == MODE_BASIC) {
					raw.append("\u0016");
				} else if (mode == MODE_STANDARD) {
					raw.append(reversed ? "\u0006V\u0006" : "\u0006V-\u0006");
				}
				Color tmp = lastFore;
				lastFore = lastBack;
				lastBack = tmp;
				wasReverse = reversed;
			}

			boolean bold = StyleConstants.isBold(a);
			if (wasBold != bold) {
				if (mode == MODE_EXTENDED || mode == MODE_BASIC) {
					raw.append("\u0002");
				} else if (mode == MODE_STANDARD) {
					raw.append(bold ? "\u0006B\u0006" : "\u0006B-\u0006");
				}
				wasBold = bold;
			}
			boolean underline = StyleConstants.isUnderline(a);
			if (wasUnderline != underline) {
				if (mode == MODE_EXTENDED || mode == MODE_BASIC) {
					raw.append("\u001f");
				} else if (mode == MODE_STANDARD) {
					raw.append(underline ? "\u0006U\u0006" : "\u0006U-\u0006");
				}
				wasUnderline = underline;
			}
			boolean italic = StyleConstants.isItalic(a);
			if (wasItalic != italic) {
				if (mode == MODE_EXTENDED || mode == MODE_STANDARD) {
					raw.append(italic ? "\u0006I\u0006" : "\u0006I-\u0006");
				}
				wasItalic = italic;
			}
			boolean strike = StyleConstants.isStrikeThrough(a);
			if (wasStrike != strike) {
				if (mode == MODE_EXTENDED || mode == MODE_STANDARD) {
					raw.append(strike ? "\u0006S\u0006" : "\u0006S-\u0006");
				}
				wasStrike = strike;
			}

			Color fore = (Color) a.getAttribute(FOREGROUND_ATTR);
			Color back = (Color) a.getAttribute(BACKGROUND_ATTR);
			if (fore == null) {
				fore = ChatDocument.foreground;
			}
			if (back == null) {
				back = ChatDocument.background;
			}
			foreChanged = !fore.equals(lastFore);
			backChanged = !back.equals(lastBack);

			if (foreChanged || backChanged) {
				if (mode == MODE_EXTENDED || mode == MODE_BASIC) {
					int foreCode = ColorChooser.indexOf(MessageRenderer.mircColors, fore);
					int backCode = ColorChooser.indexOf(MessageRenderer.mircColors, back);
					if (backCode == -1) {
						backChanged = false;
					}
					if (foreCode == -1) {
						if (backChanged == false) {
							foreChanged = false;
						} else {
							// only the background is known, fall back to foreground 1
							foreCode = 1;
						}
					}
					if (foreChanged || backChanged) {
						raw.append("\u0003");
						// two digits each, so that a digit in the text after them is not read as one
						raw.append(foreCode < 10 ? "0" + foreCode : Integer.toString(foreCode));
						if (backChanged) {
							raw.append(",");
							raw.append(backCode < 10 ? "0" + backCode : Integer.toString(backCode));
						}
					}
				} else if (mode == MODE_STANDARD) {
					String foreHex = "-";
					if (foreChanged) {
						foreHex = MessageRenderer.toHex(fore);
					}
					String backHex = "";
					if (backChanged) {
						backHex += MessageRenderer.toHex(back);
					}
					raw.append("\u0006C");
					raw.append(foreHex + backHex);
					raw.append("\u0006");
				}
				lastFore = fore;
				lastBack = back;
			}

			raw.append(txt.charAt(i));
		}

		if (Debug.enabled) {
			System.out.println(raw);
		}

		return raw.toString();
	}

	public void prependText(String str) {
		try {
			document.insertString(0, str, this.getStyle("default"));
		} catch (Exception e) { }
	}

	public void insertText(String str) {
		insertText(str, false);
	}

	public void insertText(String str, boolean pad) {
		try {
			int caret = this.getCaretPosition();
			if (pad) {
				String txt = super.getText();
				if (caret > 0 && txt.charAt(caret - 1) != ' ') {
					// add leading space
					str = " " + str;
				}
				if (caret >= txt.length() || txt.charAt(caret) != ' ') {
					// add trailing space
					str = str + " ";
				}
			}
			document.insertString(caret, str, this.getStyle("default"));
		} catch (Exception e) {
		}
	}

	public static class PlainAction extends StyledEditorKit.StyledTextAction {

		public PlainAction() {
			super("font-plain");
		}

		public void actionPerformed(ActionEvent e) {
			JEditorPane editor = getEditor(e);
			if (editor != null) {
				StyledEditorKit kit = getStyledEditorKit(editor);
				kit.getInputAttributes();

				SimpleAttributeSet sas = new SimpleAttributeSet();

				StyleConstants.setForeground(sas, ChatDocument.foreground);
				StyleConstants.setBackground(sas, ChatDocument.background);

				setCharacterAttributes(editor, sas, true);
			}
		}

	}

	public static class LinkAction extends StyledEditorKit.StyledTextAction {

		public LinkAction() {
			super("font-link");
		}

		public void actionPerformed(ActionEvent e) {
			JEditorPane editor = getEditor(e);
			if (editor != null) {
				StyledEditorKit kit = getStyledEditorKit(editor);
				MutableAttributeSet attr = kit.getInputAttributes();

				SimpleAttributeSet sas = new SimpleAttributeSet();
				String linkAttr = (String) attr.getAttribute(LINK_ATTR);

				if (linkAttr == null || linkAttr.equals(LINK_OFF)) {
					sas.addAttribute(LINK_ATTR, LINK_ON);
					StyleConstants.setUnderline(sas, true);
					StyleConstants.setForeground(sas, ChatDocument.BLUE);
					sas.addAttribute(FOREGROUND_ATTR, ChatDocument.BLUE);
				} else {
					sas.addAttribute(LINK_ATTR, LINK_OFF);
					StyleConstants.setUnderline(sas, false);
					StyleConstants.setForeground(sas, ChatDocument.foreground);
					sas.addAttribute(FOREGROUND_ATTR, ChatDocument.foreground);
				}

				setCharacterAttributes(editor, sas, false);
			}
		}
	}

	public static class ColorAction extends StyledEditorKit.StyledTextAction {

		private Color foreground;
		private Color background;

		public ColorAction(Color foreground, Color background) {
			super("");
			this.foreground = foreground;
			this.background = background;
		}

		public void actionPerformed(ActionEvent e) {
			JEditorPane editor = getEditor(e);
			if (editor != null) {
				if (e != null && e.getSource() == editor) {
					SimpleAttributeSet sas = new SimpleAttributeSet();
					StyleConstants.setForeground(sas, this.foreground);
					StyleConstants.setBackground(sas, this.background);
					sas.addAttribute(FOREGROUND_ATTR, this.foreground);
					sas.addAttribute(BACKGROUND_ATTR, this.background);
					setCharacterAttributes(editor, sas, false);
				}
			}
		}

	}

	public static class ReverseAction extends StyledEditorKit.StyledTextAction {

		public ReverseAction() {
			super("font-reverse");
		}

		public void actionPerformed(ActionEvent e) {
			JEditorPane editor = getEditor(e);
			if (editor != null) {
				StyledEditorKit kit = getStyledEditorKit(editor);
				MutableAttributeSet attr = kit.getInputAttributes();

				SimpleAttributeSet sas = new SimpleAttributeSet();
				String reverseAttr = (String) attr.getAttribute(REVERSE_ATTR);

				if (reverseAttr == null || reverseAttr.equals(REVERSE_OFF)) {
					sas.addAttribute(REVERSE_ATTR, REVERSE_ON);
				} else {
					sas.addAttribute(REVERSE_ATTR, REVERSE_OFF);
				}

				Color fore = (Color) attr.getAttribute(FOREGROUND_ATTR);
				Color back = (Color) attr.getAttribute(BACKGROUND_ATTR);
				if (fore == null) {
					fore = ChatDocument.foreground;
				}
				if (back == null) {
					back = ChatDocument.background;
				}

				// swap foreground and background
				StyleConstants.setForeground(sas, back);
				StyleConstants.setBackground(sas, fore);
				sas.addAttribute(FOREGROUND_ATTR, back);
				sas.addAttribute(BACKGROUND_ATTR, fore);

				setCharacterAttributes(editor, sas, false);
			}
		}

	}

	public static class StrikeAction extends StyledEditorKit.StyledTextAction {

		public StrikeAction() {
			super("font-strikethrough");
		}

		public void actionPerformed(ActionEvent e) {
			JEditorPane editor = getEditor(e);
			if (editor != null) {
				StyledEditorKit kit = getStyledEditorKit(editor);
				MutableAttributeSet attr = kit.getInputAttributes();
				boolean strike = (StyleConstants.isStrikeThrough(attr)) ? false : true;

				SimpleAttributeSet sas = new SimpleAttributeSet();
				StyleConstants.setStrikeThrough(sas, strike);
				setCharacterAttributes(editor, sas, false);
			}
		}
	}

}

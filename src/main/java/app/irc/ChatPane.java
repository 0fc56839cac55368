/*
 * Read-only text pane that shows a ChatDocument and follows it: every insert event scrolls to the
 * end unless the user has selected text. Links are character runs whose attributes hold a
 * ReplyBuffer under ChatDocument.LINK; a single left click on one passes its text to the notifier,
 * hovering shows a hand cursor, and the context menu can open or copy it. The context menu also
 * offers copy, select all and clear, where clear empties the document itself.
 */
package app.irc;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultCaret;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;

import app.value.XmlEscaper;

public class ChatPane extends JTextPane implements DocumentListener {
	ChatDocument document;
	private Notifier notifier;
	private EditorKit editorKit;

	public ChatPane(ChatDocument document, Notifier notifier) {
		super(document);
		this.document = document;
		this.notifier = notifier;
		this.editorKit = getEditorKit();

		// The pane registers itself so insertUpdate can scroll on new text; finalize removes it
		// again.
		document.addDocumentListener(this);
		setEditable(false);
		setDisabledTextColor(Color.lightGray);

		// keep the selection when focus is lost
		setCaret(new DefaultCaret() {
			public void focusLost(FocusEvent e) {
			}
		});

		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A handled link click skips the popup check.
				if(tryOpenLink(e)) {
					return;
				}

				showPopup(e);
			}

			// The popup is checked on press, release and click because which event is the popup
			// trigger depends on the platform.
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
		});

		addMouseMotionListener(new MouseMotionListener() {
			public void mouseMoved(MouseEvent e) {
				updateCursor(e);
			}

			public void mouseDragged(MouseEvent e) {}
		});

		scrollToEnd();
	}

	final void showPopup(MouseEvent e) {
		if(e.isPopupTrigger()) {
			JPopupMenu popup = new JPopupMenu();
			JMenuItem item;

			// Copy is offered only with a non-empty selection.
			if(getSelectionStart() != getSelectionEnd()) {
				// selection present
				item = new JMenuItem("Copy", 'c');

				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						copySelection();
					}
				});

				popup.add(item);
			}

			// The link is read once at the click point, and the menu actions use that captured
			// value.
			final ReplyBuffer link = linkAt(new Point(e.getX(), e.getY()));

			if(link != null && link.hasText()) {
				item = new JMenuItem("Open link...", 'o');

				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						openLink(link);
					}
				});

				popup.add(item);

				item = new JMenuItem("Copy link location", 'p');

				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						copyLinkLocation(link);
					}
				});

				popup.add(item);
			}

			item = new JMenuItem("Select all", 's');

			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					selectAllText();
				}
			});

			popup.add(item);
			popup.addSeparator();
			item = new JMenuItem("Clear", 'l');

			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Clears the document's text and message history, not just this view.
					clearDocument();
				}
			});

			popup.add(item);

			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	private ReplyBuffer linkAt(Point position) {
		// viewToModel gives -1 when the point maps to no position; otherwise the LINK attribute of
		// the character there is read, which is null on plain text.
		int pos = viewToModel(position);

		if(pos >= 0) {
			Element e = document.getCharacterElement(pos);

			return (ReplyBuffer)e.getAttributes().
											 getAttribute(ChatDocument.LINK);
		}

		return null;
	}

	private void handleLink(ReplyBuffer link) {
		if(notifier != null) {
			// Without a notifier, link clicks do nothing.
			notifier.openLink(link.getText());
		}
	}

	final boolean tryOpenLink(MouseEvent e) {
		// only a single left click that is no popup
		// trigger opens a link
		if(e.getClickCount() > 1 || e.isPopupTrigger() ||
			(e.getModifiers() & MouseEvent.BUTTON1_MASK)
				!= MouseEvent.BUTTON1_MASK) {
			// Double clicks, popup triggers and clicks without the left button return false so the
			// caller goes on to the popup check.
			return false;
		}

		final ReplyBuffer link = linkAt(new Point(e.getX(), e.getY()));

		if(link != null && link.hasText()) {
			handleLink(link);
			return true;
		}
		else {
			return false;
		}
	}

	private void updateCursor(MouseEvent e) {
		// show a hand cursor over a hyperlink
		Cursor cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

		final ReplyBuffer link = linkAt(new Point(e.getX(), e.getY()));

		if(link != null && link.hasText()) {
			cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		}

		// Predefined cursors are shared instances, so comparing references skips redundant
		// setCursor calls.
		if(getCursor() != cursor) {
			setCursor(cursor);
		}
	}

	private void copySelection() {
		super.copy();
	}

	private void openLink(ReplyBuffer link) {
		handleLink(link);
	}

	private void copyLinkLocation(ReplyBuffer link) {
		if(link== null) {
			XmlEscaper.beep();
			return;
		}

		String location = link.getText();

		// Copy text
		StringSelection selection = new StringSelection(location);
		Toolkit toolkit = getToolkit();
		Clipboard clipboard = toolkit.getSystemClipboard();

		// The selection serves as both contents and owner.
		clipboard.setContents(selection, selection);
	}

	private void selectAllText() {
		super.selectAll();
	}

	private void clearDocument() {
		document.clear();
	}

	// scroll to the bottom later unless text is selected
	public void scrollToEnd() {
		if(getSelectionStart() == getSelectionEnd()) {
			// invokeLater runs after the current insert has finished, so the length read then
			// includes the new text.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setCaretPosition(document.getLength());
				}
			});
		}
	}

	// selection
	public boolean hasSelection() {
		return getSelectionStart() != getSelectionEnd();
	}

	public String selectionText() {
		return getSelectedText();
	}

	protected void finalize() throws Throwable {
		// Detaches the listener added in the constructor.
		document.removeDocumentListener(this);
	}

	public void changedUpdate(DocumentEvent e) {
	}

	/**
	 * Only inserts trigger scrolling; changed and removed events are ignored.
	 */
	public void insertUpdate(DocumentEvent e) {
		scrollToEnd();
	}

	public void removeUpdate(DocumentEvent e) {
	}
}

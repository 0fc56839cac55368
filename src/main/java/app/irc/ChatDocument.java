/*
 * Styled Swing document that holds a chat transcript: addMessage trims old messages so history
 * stays within maxLines, then lets a MessageRenderer write its text through appendText. Text
 * written between beginBatch and the matching endBatch is queued and inserted as one edit with one
 * insert event, instead of one event per piece. Styles are created once into a static StyleContext
 * that every instance shares, and named styles are looked up from it. The document also remembers
 * the latest flagged and unflagged strings and can save its content as RTF.
 */
package app.irc;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.GapContent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.rtf.RTFEditorKit;
import javax.swing.undo.UndoableEdit;

import app.debug.Debug;
import app.icons.IconCache;
import app.value.MutableInt;

public class ChatDocument extends DefaultStyledDocument {
	/**
	 * Most messages kept; UNLIMITED turns trimming off and NO_HISTORY makes addMessage drop every
	 * message.
	 */
	private int maxLines;
	/**
	 * Least number of messages removed in one trim, so trimming happens in steps rather than on
	 * every new message.
	 */
	private int minRemove;
	/**
	 * Monitor shared by addMessage and clear so trimming, appending and clearing don't interleave.
	 */
	private Object lock = new Object();

	public static final int UNLIMITED = -1;
	public static final int NO_HISTORY = 0;

	public static final int DEFAULT_MAX_LINES = 256;
	public static final int DEFAULT_MIN_REMOVE = 10;

	/**
	 * Each holds at most one string, the latest passed to setLast with the matching flag; null
	 * until first use.
	 */
	private Vector flagged = null;
	private Vector unflagged = null;

	public static final int ONE = 1;

	/**
	 * Static style state filled by the first createStyles call and shared by every document.
	 */
	public static StyleContext styleContext = null;
	public static Style defaultStyle = null;
	public static Font sansFont = null;
	public static Font monoFont = null;
	public static Color background = Color.white;
	public static Color foreground = Color.black;

	public static final String STYLE_FROM = "from";
	public static final String STYLE_FROM_ME = "fromme";
	public static final String STYLE_INFO = "infomark";
	public static final String STYLE_ERROR = "errormark";
	public static final String STYLE_MSG = "msgmark";
	public static final String STYLE_NOTICE = "noticemark";
	public static final String STYLE_ACTION = "actionmark";
	public static final String STYLE_TIME = "timemark";
	public static final String STYLE_UNKNOWN = "unknownmark";
	public static final String STYLE_IGNORED = "ignoredmark";
	public static final String STYLE_ERROR_PREFIX = "errorprefix";
	public static final String STYLE_ERROR_TEXT = "errortext";

	public static Style fromStyle;
	public static Style fromMeStyle;
	public static Style infoStyle;
	public static Style errorStyle;
	public static Style msgStyle;
	public static Style noticeStyle;
	public static Style actionStyle;
	public static Style timeStyle;
	public static Style unknownStyle;
	public static Style ignoredStyle;
	public static Style errorPrefixStyle;
	public static Style errorTextStyle;

	public static final Color FROM_ME_COLOR = Color.red;
	public static final Color NOTICE_COLOR = Color.blue;
	public static final Color BLUE = Color.blue;
	public static final String LINK = "link";

	public static IconCache iconCache = null;

	/**
	 * The document's own GapContent, kept so endBatch can insert text directly and build the event
	 * itself.
	 */
	private AbstractDocument.Content content;
	/**
	 * Zero outside a batch; each beginBatch lowers it by one and each endBatch raises it, so -2
	 * means two nested batches.
	 */
	private int batchDepth = 0;
	/**
	 * StyledText pieces queued while batchDepth is negative; created by the first beginBatch.
	 */
	private Vector pending = null;

	/**
	 * One MutableInt per message in insertion order, holding the document length right after that
	 * message was written, so entry i is the offset where message i+1 starts.
	 */
	private Vector messageEnds = new Vector();

	public ChatDocument(int maxLines, int minRemove) {
		// The shared context has to exist before the superclass is built, so createStyles is
		// called inline to supply it.
		super(new GapContent(), createStyles());
		this.maxLines = maxLines;
		this.minRemove = minRemove;
		this.content = getContent();
	}

	public ChatDocument() {
		this(DEFAULT_MAX_LINES, DEFAULT_MIN_REMOVE);
	}

	public static StyleContext createStyles() {
		// Later calls return the context made by the first one, so changing foreground or
		// background afterwards does not affect the styles.
		if(styleContext != null) {
			return styleContext;
		}

		styleContext = new StyleContext();
		// The library's default style is used only as the parent of a new unnamed style in this
		// context.
		defaultStyle = StyleContext.getDefaultStyleContext().getStyle("default");
		int size = 14;
		String sansName = "SansSerif";
		String monoName = "Monospaced";
		String family = monoName;

		defaultStyle = styleContext.addStyle(null, defaultStyle);
		StyleConstants.setForeground(defaultStyle, foreground);
		StyleConstants.setBackground(defaultStyle, background);
		StyleConstants.setFontFamily(defaultStyle, family);
		StyleConstants.setFontSize(defaultStyle, size);

		sansFont = new Font(sansName, Font.PLAIN, size);
		monoFont = new Font(monoName, Font.PLAIN, size);

		fromStyle = styleContext.addStyle(STYLE_FROM, defaultStyle);
		StyleConstants.setBold(fromStyle, true);
		StyleConstants.setForeground(fromStyle, new Color(0x00, 0x80, 0x00));
		StyleConstants.setFontFamily(fromStyle, sansName);
		// With size 14 this gives 12-point sender names.
		StyleConstants.setFontSize(fromStyle, StyleConstants.getFontSize(defaultStyle) - 2);

		fromMeStyle = styleContext.addStyle(STYLE_FROM_ME, defaultStyle);
		StyleConstants.setBold(fromMeStyle, true);
		StyleConstants.setForeground(fromMeStyle, FROM_ME_COLOR);
		StyleConstants.setFontFamily(fromMeStyle, sansName);
		StyleConstants.setFontSize(fromMeStyle, StyleConstants.getFontSize(defaultStyle) - 2);

		infoStyle = styleContext.addStyle(STYLE_INFO, defaultStyle);
		StyleConstants.setBold(infoStyle, true);
		StyleConstants.setForeground(infoStyle, new Color(0x00, 0x80, 0x00));

		errorStyle = styleContext.addStyle(STYLE_ERROR, defaultStyle);
		StyleConstants.setBold(errorStyle, true);
		StyleConstants.setForeground(errorStyle, Color.red);

		msgStyle = styleContext.addStyle(STYLE_MSG, defaultStyle);
		StyleConstants.setBold(msgStyle, true);
		StyleConstants.setForeground(msgStyle, Color.red);

		noticeStyle = styleContext.addStyle(STYLE_NOTICE, defaultStyle);
		StyleConstants.setBold(noticeStyle, true);
		StyleConstants.setForeground(noticeStyle, Color.blue);

		actionStyle = styleContext.addStyle(STYLE_ACTION, defaultStyle);
		StyleConstants.setBold(actionStyle, true);
		StyleConstants.setForeground(actionStyle, Color.red);

		timeStyle = styleContext.addStyle(STYLE_TIME, defaultStyle);
		StyleConstants.setFontFamily(timeStyle, monoFont.getFamily());

		unknownStyle = styleContext.addStyle(STYLE_UNKNOWN, defaultStyle);
		StyleConstants.setForeground(unknownStyle, Color.green);

		ignoredStyle = styleContext.addStyle(STYLE_IGNORED, defaultStyle);
		StyleConstants.setForeground(ignoredStyle, Color.green);

		errorPrefixStyle = styleContext.addStyle(STYLE_ERROR_PREFIX, defaultStyle);
		StyleConstants.setForeground(errorPrefixStyle, Color.blue);

		errorTextStyle = styleContext.addStyle(STYLE_ERROR_TEXT, defaultStyle);
		StyleConstants.setForeground(errorTextStyle, Color.red);

		return styleContext;
	}

	public int getMaxLines() {
		return maxLines;
	}

	// leave a batch; the outermost call inserts all pending
	// text into the document in a single edit
	public void endBatch() {
		// Leaving the outermost batch brings the depth back to zero; inner calls only count back
		// up.
		batchDepth++;
		if(batchDepth == 0) {
			int n = pending.size();

			// Nothing queued: return before taking the write lock.
			if(n == 0) {
				return;
			}

			try {
				// The write lock is held while content and element buffer change, and the finally
				// block releases it on every exit from the try, including the early return.
				super.writeLock();

				StringBuffer all = new StringBuffer();

				// create the new StyledText elements
				DefaultStyledDocument.ElementSpec spec[] = new DefaultStyledDocument.ElementSpec[n + 2];

				spec[0] = new DefaultStyledDocument.ElementSpec(defaultStyle,
						DefaultStyledDocument.ElementSpec.StartTagType);

				int a = 0;

				for(int i = 0; i < n; i++) {
					StyledText current = (StyledText)pending.elementAt(i);
					String text = current.getText();

					all.append(text);
					spec[a + 1] =
							new DefaultStyledDocument.ElementSpec(current.getStyle(),
																				DefaultStyledDocument.ElementSpec.ContentType,
																				text.toCharArray(), 0, text.length());
					a++;
				}

				spec[a + 1] = new DefaultStyledDocument.ElementSpec(
														defaultStyle, DefaultStyledDocument.ElementSpec.EndTagType);

				// append elements to the GapContent and fire an insertUpdate event
				int length = super.getLength();
				String str = all.toString();
				int strlen = str.length();

				// If every piece was an empty string nothing is added; the queue is cleared and no
				// event fires.
				if(str.length() == 0) {
					pending.removeAllElements();
					return;
				}

				// Text goes into the content first, then buffer.insert builds elements over that
				// range from the specs, and the single event carries both; e.g. length 100 and 11
				// new characters yield one event for offsets 100 to 111.
				UndoableEdit edit = content.insertString(length, str);
				AbstractDocument.DefaultDocumentEvent e =
					new AbstractDocument.DefaultDocumentEvent(length, strlen,
																										DocumentEvent.EventType.INSERT);

				e.addEdit(edit);
				buffer.insert(length, strlen, spec, e);

				// end() closes the compound edit before listeners see the event.
				e.end();
				super.fireInsertUpdate(e);
			}
			catch(Exception e) {
				if(Debug.enabled) {
					e.printStackTrace();
				}
			}
			finally {
				super.writeUnlock();
			}

			// Also runs after a caught exception, so a failed batch is dropped rather than kept
			// for the next one.
			pending.removeAllElements();
		}
	}

	public void beginBatch() {
		batchDepth--;
		if(batchDepth < 0) {
			// Only the first beginBatch creates the queue; nested calls just deepen the count.
			if(pending == null) {
				pending = new Vector();
			}
		}
	}

	public void addMessage(MessageRenderer r) {
		synchronized(lock) {
			// history disabled
			if(maxLines == NO_HISTORY) {
				return;
			}

			// handle overflow
			if((maxLines > UNLIMITED) && (maxLines >= messageEnds.size())) {
				// only render maxLines messages,
				// and remove at least minRemove lines at a time
				int overflow = messageEnds.size() - maxLines + 1;

				// correct action is always to remove at least 1 line
				if(overflow > 0) {
					// E.g. maxLines 256, minRemove 10 and 256 stored messages: overflow 1 is
					// raised to 10.
					overflow = Math.max(overflow, minRemove);
				}

				// When the step would reach every stored message, e.g. maxLines 5 with minRemove
				// 10, all text is removed instead of cutting at an offset.
				if(overflow >= messageEnds.size()) {
					try {
						super.remove(0, super.getLength());
					}
					catch(Exception e) {
						if(Debug.enabled) {
							e.printStackTrace();
						}
					}

					messageEnds.removeAllElements();
				}
				else if(overflow > 0) {
					// find the last line to remove
					MutableInt reference = (MutableInt)messageEnds.elementAt(overflow - 1);

					try {
						// remove from the start to the beginning of
						// the first line to keep
						super.remove(0, reference.getIntValue());
					}
					catch(Exception e) {
						if(Debug.enabled) {
							e.printStackTrace();
						}
					}

					// remove size of removed lines
					for(int i = 0; i < overflow; i++) {
						// Removing index 0 overflow times drops the oldest entries, e.g. 10 of 256
						// leave 246.
						messageEnds.removeElementAt(0);
					}

					// adjust existing messageEnds
					for(int i = 0; i < messageEnds.size(); i++) {
						MutableInt remaining = (MutableInt)messageEnds.elementAt(i);
						// Each kept end offset is passed the removed entry's offset so it can be
						// rebased onto the shortened text.
						remaining.subtractFrom(reference);
					}
				}
			}

			// insert the message
			r.writeBody(this);

			// record the offset where this message ends
			MutableInt end = new MutableInt(super.getLength());

			messageEnds.addElement(end);
		}
	}

	public void clear() {
		synchronized(lock) {
			try {
				// Removes all text, then forgets every message end so trimming starts again from
				// an empty history.
				super.remove(0, super.getLength());
			}
			catch(Exception e) {
				if(Debug.enabled) {
					e.printStackTrace();
				}
			}

			messageEnds.removeAllElements();
		}

		// The batch queue is cleared outside the lock; it exists only once beginBatch has run.
		if(pending!= null) {
			pending.removeAllElements();
		}
	}

	public void appendText(String text) {
		appendText(text, defaultStyle);
	}

	public void appendText(String text, String style) {
		// The name is looked up in the document's styles from the shared context, e.g. STYLE_FROM
		// yields the bold sender style.
		appendText(text, super.getStyle(style));
	}

	public void appendText(String text, Style style) {
		try {
			// Inside a batch the piece is queued for endBatch; otherwise it is inserted at once
			// and fires its own insert event.
			if(batchDepth < 0) {
				pending.addElement(new StyledText(text, style));
			}
			else {
				super.insertString(super.getLength(), text, style);
			}
		}
		catch(Exception e) {
			if(Debug.enabled) {
				e.printStackTrace();
			}
		}
	}

	public void appendWithIcon(String icon, String iconAlt, Style defaultStyle) {
		// The icon cache is static and created on first use, so all documents share it.
		if(iconCache == null) {
			iconCache = new IconCache();
		}

		ImageIcon scaledIcon = iconCache.loadIcon(icon);

		if(scaledIcon == null) {
			// Without an icon the alternate text is written in the given style.
			appendText(iconAlt, defaultStyle);
			return;
		}

		// A new unnamed child of the given style carries the icon, and the alternate text is the
		// content that holds it; the parameter hides the static defaultStyle.
		Style iconStyle = addStyle(null, defaultStyle);

		StyleConstants.setIcon(iconStyle, scaledIcon);
		appendText(iconAlt, iconStyle);
	}

	public void dump() {
		System.out.println("TIrcDocument dump:");
		System.out.println();
		// Prints the element tree depth first from the root, each line prefixed with its nesting
		// level.
		dumpElement(getDefaultRootElement(), 0);
	}

	private void dumpElement(Element element, int level) {
		String name = element.getName();

		System.out.println(""+level+" element: "+name);

		element.getAttributes().getAttributeNames();

		int count = element.getElementCount();

		for(int i = 0; i < count; i++) {
			Element child = element.getElement(i);

			dumpElement(child, level+1);
		}
	}

	public boolean saveRtf(File file) {
		RTFEditorKit editorKit = new RTFEditorKit();
		OutputStream os = null;
		int error = 1;

		try {
			os = new BufferedOutputStream(new FileOutputStream(file));
			// Writes from the start offset over the whole length; only a completed write clears
			// error, so any exception makes the result false.
			editorKit.write(os, this, getStartPosition().getOffset(),
											getLength());
			error = 0;
		}
		catch(Exception e) {
			if(Debug.enabled) {
				e.printStackTrace();
			}
		}
		finally {
			// Errors while closing are ignored and don't change the result.
			try {
				if(os != null) {
					os.close();
				}
			}
			catch(Exception e) {}
		}

		return error == 0;
	}

	public void setLast(String text, boolean mark) {
		if(mark) {
			if(flagged == null) {
				flagged = new Vector();
			}

			// Newest goes to index 0 and the rest is trimmed, so only the latest text per flag is
			// kept.
			flagged.insertElementAt(text, 0);

			// remove older entries
			while(flagged.size() > 1) {
				flagged.removeElementAt(flagged.size() - 1);
			}
		}
		else {
		 if(unflagged == null) {
			 unflagged = new Vector();
		 }

		 unflagged.insertElementAt(text, 0);

		 // remove older entries
		 while(unflagged.size() > 1) {
			 unflagged.removeElementAt(unflagged.size() - 1);
		 }
		}
	}

	public boolean hasFlagged() {
		return flagged != null && flagged.size() > 0;
	}

	public String getFlagged() {
		// Null when nothing was stored for that flag.
		return hasFlagged() ? (String)flagged.elementAt(0) : null;
	}

	public boolean hasUnflagged() {
		return unflagged != null && unflagged.size() > 0;
	}

	public String getUnflagged() {
		return hasUnflagged() ? (String)unflagged.elementAt(0) : null;
	}
}

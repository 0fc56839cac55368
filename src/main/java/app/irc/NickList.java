package app.irc;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
 * Non-focusable list of nicks whose width follows a character count, not its contents.
 */
public class NickList extends JList {
  private int f_visibleWidth;

  public NickList(DefaultListModel model, int visibleWidth) {
    super(model);
    f_visibleWidth = visibleWidth;
    setRequestFocusEnabled(false);
  }

  // Returns preferred size for this list's viewport. Width is measured in pixels -
  // w = (maxChars + 1.5)*digitWidth plus insets. Height covers the visible rows plus insets.
  public Dimension getPreferredScrollableViewportSize() {
    int maxChars = 15;  // Max number of characters to display in nick list
    int digitWidth = getFontMetrics(ChatDocument.monoFont).charWidth('1');
    // Width is capped at 15 characters, e.g. visible width 20 and digit width 7 give (15+1.5)*7 =
    // 115 pixels before insets.
    int w = (int) ((Math.min(f_visibleWidth, maxChars)+1.5)*digitWidth);
    Insets insets = getInsets();
    int insetsWidth = insets.left + insets.right;
    int insetsHeight = insets.top + insets.bottom;
    w += insetsWidth;
    int h;
    int rowCount = getVisibleRowCount();  // Number of rows
    int fixedCellWidth = getFixedCellWidth();
    int fixedCellHeight = getFixedCellHeight();

    if (fixedCellWidth > 0 && fixedCellHeight > 0)
      h = rowCount*fixedCellHeight + insetsHeight;

    else if (getModel().getSize() > 0) {
      // Without fixed cell sizes the first row's height is used for every visible row.
      Rectangle firstCellRect = getCellBounds(0, 0);
      if (firstCellRect != null)
        h = rowCount*firstCellRect.height + insetsHeight;
      else
        h = insetsHeight;
    }

    else {  // List is empty
      if (fixedCellHeight <= 0)
        fixedCellHeight = 0;
      h = insetsHeight + fixedCellHeight;
    }

    return new Dimension(w, h);
  }

  public boolean isFocusTraversable() {
    return false;
  }

  // Returns selected nickname without its leading prefix character
  public String getSelectedNick() {
    String nick = (String) getSelectedValue();
    // Drops the first character, which is the prefix; the list items must be at least one
    // character long.
    if (nick != null)
      nick = nick.substring(1, nick.length());
    return nick;
  }
}

package app.browser;

import java.util.Vector;

import app.ui.TransferListener;

/** 
 * Interface definition for classes which provide lists of items which
 * can be selected.
 */
public interface EntryProvider {

    /**
     * Returns the transfer listener which controls the document display.
     *
     * @return the display.
     */
    public TransferListener getDisplay();
    
    /**
     * Returns the items displayed in the UI.
     *
     * @return a vector containing the items.
     */
    public Vector getItems();

    /** 
     * Refreshes the displays showing the items.
     */
    public void refresh();
}

/*
 * Exercises Browser, BrowserView and BrowserDialog on a temporary folder. The tests cover
 * directory listings, loading a typed path, following a listed link, a failed load, going home and
 * closing. Each test polls the document text with Gui.waitFor rather than reading it right after a
 * load.
 */
package app.browser;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BrowserTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Disposes every window so that views from one test do not stay open into the next.
   */
  @After
  public void tearDown() throws Exception {
    Gui.disposeAll();
  }

  /**
   * The whole text content of the browser's current document.
   */
  static String text(Browser browser) throws Exception {
    Document doc = browser.getDocument();
    return doc.getText(0, doc.getLength());
  }

  @Test
  public void loadsLocalDirectoryAndHtmlFile() throws Exception {
    File page = folder.newFile("page.html");
    Files.writeString(page.toPath(), "<html><head><title>Test Page</title></head><body><p>Hello browser</p></body></html>");
    BrowserView view = new BrowserView(folder.getRoot().getPath());
    Browser browser = view.theFrame.page;

    // A directory location shows a listing headed with its canonical path and naming each file.
    Gui.waitFor(() -> text(browser).contains("Files in " + folder.getRoot().getCanonicalPath()) && text(browser).contains("page.html"));
    JTextField address = (JTextField) Gui.all(view.getContentPane(), JTextField.class).get(0);
    // Typing the file path into the first text field and firing its action loads the page, and the
    // head title becomes the browser title.
    Gui.onEdt(() -> { address.setText(page.getPath()); address.postActionEvent(); });
    Gui.waitFor(() -> "Test Page".equals(browser.getTitle()) && text(browser).contains("Hello browser"));
    assertTrue(browser.getCurrentLocation().endsWith("page.html"));
    // The listing shown before the page gives the browser a location to go back to.
    assertTrue(browser.canGoBack());
    view.dispose();
  }

  @Test
  public void failedLoadAfterClearingHistoryReturnsFalse() throws Exception {
    Browser browser = new Browser(null);
    // Loading a missing file with true as the second argument fails and leaves no history.
    assertFalse(browser.loadUrl(new File(folder.getRoot(), "missing.txt").toURI().toURL(), true));
    assertFalse(browser.hasHistory());
  }

  @Test
  public void listedDirectoryWithSpaceOpensOnClick() throws Exception {
    File dir = folder.newFolder("my dir");
    folder.newFile("my dir/a file.html");
    BrowserView view = new BrowserView(folder.getRoot().getPath());
    Browser browser = view.theFrame.page;
    Gui.waitFor(() -> text(browser).contains("my dir"));
    SwingUtilities.invokeLater(() -> { // later: a wrong link opens a modal save dialog
      try {
        // The click point is one character into "my dir", half a line down, found through
        // modelToView.
        Rectangle r = browser.modelToView(text(browser).indexOf("my dir") + 1);
        browser.dispatchEvent(new MouseEvent(browser, MouseEvent.MOUSE_CLICKED, 0, 0, r.x, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
      } catch (Exception e) { throw new RuntimeException(e); }
    });
    // The click must open the directory despite the space in its name, which shows that
    // directory's own listing.
    Gui.waitFor(() -> text(browser).contains("Files in " + dir.getCanonicalPath()) && text(browser).contains("a file.html"));
  }

  @Test
  public void viewAndDialogGoHomeAndClose() throws Exception {
    File page = folder.newFile("page.html");
    Files.writeString(page.toPath(), "<html><body><p>Hello browser</p></body></html>");
    BrowserView view = new BrowserView(folder.getRoot().getPath());
    BrowserDialog dialog = new BrowserDialog((JFrame) null, folder.getRoot().getPath());
    // The view and the dialog each first show the folder listing, then load the page by its path.
    for (Browser browser : new Browser[] { view.theFrame.page, dialog.theFrame.page }) {
      Gui.waitFor(() -> text(browser).contains("page.html"));
      browser.loadLocation(page.getPath());
      Gui.waitFor(() -> text(browser).contains("Hello browser"));
    }
    // goHome returns each one to the starting folder listing.
    view.goHome();
    dialog.goHome();
    Gui.waitFor(() -> text(view.theFrame.page).contains("Files in") && text(dialog.theFrame.page).contains("Files in"));
    assertFalse(view.isClosed() || dialog.isClosed());
    // dismiss runs on the event thread and must leave both windows closed and hidden.
    Gui.onEdt(() -> { view.dismiss(); dialog.dismiss(); });
    assertTrue(view.isClosed() && dialog.isClosed());
    assertFalse(view.isShowing() || dialog.isShowing());
  }
}

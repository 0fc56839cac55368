package app.browser;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextField;
import javax.swing.text.Document;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BrowserTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  static String text(Browser browser) throws Exception {
    Document doc = browser.getDocument();
    return doc.getText(0, doc.getLength());
  }

  @Test
  public void loadsLocalDirectoryAndHtmlFile() throws Exception {
    File page = folder.newFile("page.html");
    Files.writeString(page.toPath(), "<html><head><title>Test Page</title></head><body><p>Hello browser</p></body></html>");
    BrowserView view = new BrowserView(folder.getRoot().getPath());
    Browser browser = view.handler.page;

    Gui.waitFor(() -> text(browser).contains("Files in " + folder.getRoot().getCanonicalPath()) && text(browser).contains("page.html"));
    JTextField address = (JTextField) Gui.all(view.getContentPane(), JTextField.class).get(0);
    Gui.onEdt(() -> { address.setText(page.getPath()); address.postActionEvent(); });
    Gui.waitFor(() -> "Test Page".equals(browser.getTitle()) && text(browser).contains("Hello browser"));
    assertTrue(browser.getCurrentLocation().endsWith("page.html"));
    assertTrue(browser.canGoBack());
    view.dispose();
  }
}

/*
 * Receives the events Browser reports: navigation it may cancel, load start and result states,
 * history moves with render success, popup and hover events, custom scheme resolution, unsupported
 * content and errors.
 */
package app.browser;

import java.net.URL;
import java.net.URLConnection;

import javax.swing.event.HyperlinkEvent;

import app.value.MutableBoolean;
import app.value.MutableString;

public interface BrowserListener {
  /**
   * Browser passes the HyperlinkEvent first and then the URL; returning true cancels the load.
   */
  boolean onNavigate(Browser browser, Object request);
  void onBeforeLoad(Browser browser);
  void onState(Browser browser, int state);
  void onBack(Browser browser, boolean success);
  void onForward(Browser browser, boolean success);
  void onReload(Browser browser, boolean success);
  void onCleared(Browser browser);

  boolean canOpenNewWindow(Browser browser);
  void onOpenNewWindow(Browser browser, URL link);

  void onLinkEntered(Browser browser, HyperlinkEvent event);
  void onLinkExited(Browser browser, HyperlinkEvent event);

  boolean resolveLocation(String scheme, String schemePath, MutableString content, MutableString contentType, MutableBoolean hasContent, MutableString pageTitle);
  void onUnknownContent(Browser browser, URL url, URLConnection urlConnection);
  void onError(Browser browser, String path);
}

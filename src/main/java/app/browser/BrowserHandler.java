/*
 * Callbacks that take a BrowserView and extend EntryProvider: load start, state change, unknown
 * content, and resolving custom schemes into content, type, title and a has-content flag.
 */
package app.browser;

import java.net.URL;
import java.net.URLConnection;

import app.value.MutableBoolean;
import app.value.MutableString;

public interface BrowserHandler extends EntryProvider {
  void onBeforeLoad(BrowserView browserView);

  void onStateChanged(BrowserView browserView);

  boolean handleUnknownContent(BrowserView browserView, URL url, URLConnection urlConnection);

  boolean resolveLocation(BrowserView browserView, String scheme, String schemePath, MutableString content, MutableString contentType, MutableBoolean hasContent, MutableString pageTitle);
}

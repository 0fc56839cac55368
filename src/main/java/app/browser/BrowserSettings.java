/*
 * Hooks a browser window calls to hand off content it cannot show, to register and unregister
 * itself, and to resolve a scheme and path into content, type and title through the mutable
 * out-parameters.
 */
package app.browser;

import java.net.URL;
import java.net.URLConnection;

import app.value.MutableBoolean;
import app.value.MutableString;

public interface BrowserSettings extends EntryProvider {
  
  boolean handleUnknownContent(BrowserDialog browser, URL url, URLConnection connection);

  void register(BrowserDialog browser);

  void unregister(BrowserDialog browser);
  
  boolean resolveLocation(BrowserDialog browser, String scheme, String schemePath, MutableString content, MutableString contentType, MutableBoolean hasContent, MutableString pageTitle);    		
}

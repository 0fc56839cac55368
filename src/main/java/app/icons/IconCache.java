package app.icons;

import java.util.Hashtable;

import javax.swing.ImageIcon;

import app.debug.Debug;

/**
 * Caches icons by resource path so each image is loaded once; failed loads are not cached and are
 * retried on the next call.
 */
public class IconCache
{
  private Hashtable cache = new Hashtable();

  public ImageIcon loadIcon(String resourcePath)
  {
    // Check if already in cache.
    ImageIcon icon = (ImageIcon)cache.get(resourcePath);
    // If so, return cached icon.
    if (icon != null)
      return icon;

    // If not in cache, attempt to load from jar resource.
    icon = null;
    try { icon = new ImageIcon(getClass().getResource(resourcePath)); }
    catch (Exception ex)
    {
      if (Debug.enabled)
        ex.printStackTrace();
      // A missing resource or load error yields null, which callers must handle.
      icon = null;
    }

    // Save loaded icon in cache.
    if (icon != null)
      cache.put(resourcePath,icon);

    return icon;
  }
}

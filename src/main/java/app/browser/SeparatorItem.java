/*
 * A list item carrying no data: clone returns a fresh instance, writeXml prints an indented
 * self-closing separator element, and create ignores the reader and markup it receives.
 */
package app.browser;

import java.io.PrintWriter;
import java.io.Serializable;

import app.cache.AttributeReader;
import app.cache.Markup;

public class SeparatorItem extends Item implements Serializable, Cloneable {
  public static final String TYPE="separator";
  
  public Object clone() {
    return new SeparatorItem();
  }
  
  private void writeIndent(PrintWriter out, int indent) {
    for(int i=0; i<indent; i++)
      out.print(" ");
  }
  
  public void writeXml(PrintWriter out, int indent) {
    writeIndent(out, indent);
    out.println("<separator/>");
  }
  
  public static SeparatorItem create(AttributeReader reader, Markup markup) {
    return new SeparatorItem();
  }
}

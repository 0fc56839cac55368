/*
 * Models a named bookmark folder with an optional description, a creation date and a Vector of
 * child bookmarks and subfolders. writeXml and read mirror each other: a folder element with name,
 * description and creation (milliseconds) attributes, containing nested bookmark and folder
 * elements. clone makes a deep copy through Item.clone, while copy recurses only into Bookmark and
 * BookmarkFolder children.
 */
package app.browser;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import app.cache.AttributeReader;
import app.cache.Mode;
import app.cache.Markup;
import app.value.MutableLong;
import app.value.XmlEscaper;

public class BookmarkFolder extends Item implements Serializable, Cloneable {
  
  private String name;
  private String description;
  /**
   * May be null, which stands for no children; addBookmark creates the Vector on first use.
   */
  private Vector children;
  /**
   * Defaults to the moment of construction unless the four-argument constructor supplies a date.
   */
  private Date created = new Date();
  
  public final static String TYPE = "folder";
  
  public BookmarkFolder(String name, String description) {
    this.name = name;
    this.description = description;    
  }
  
  public BookmarkFolder(String name, Vector children) {
    this.name = name;
    this.children = children;
  }
  
  public BookmarkFolder(String name) {
    this.name = name;
  }
  
  public BookmarkFolder(String name, String description, Vector children, Date created) {
    this(name);
    this.description = description;
    this.children = children;
    this.created = created;
  }
  
  /**
   * Clones every child and the date, so the result shares neither the Vector, the children nor the
   * Date with the original.
   */
  public Object clone() {
    Vector newChildren = null;
    if (children != null) {
      newChildren = new Vector();
      for (int i = 0; i < children.size(); i++) {
        newChildren.addElement(((Item) children.elementAt(i)).clone());
      }
    }
    return new BookmarkFolder(name, description, newChildren, (Date) created.clone());
  }
    
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Vector getChildren() {
    return children;
  }

  public void setChildren(Vector children) {
    this.children = children;
  } 
  
  /**
   * Returns the stored Date object itself, so a caller changing it changes this folder.
   */
  public Date getCreated() {
    return created;
  } 
    
  public void addBookmark(Bookmark bookmark) {
    if (children == null) {
      children = new Vector();
    }
    children.addElement(bookmark);
  }
  
  /**
   * Unlike clone, this keeps the same Date instance and drops any child that is neither a Bookmark
   * nor a BookmarkFolder.
   */
  public BookmarkFolder copy() {
    Vector newChildren = null;
    if (children != null) {
      newChildren = new Vector();
      for (int i = 0; i < children.size(); i++) {
        Object child = children.elementAt(i);
        if (child instanceof Bookmark) {
          newChildren.addElement(((Bookmark) child).copy());
        } else if (child instanceof BookmarkFolder) {
          newChildren.addElement(((BookmarkFolder) child).copy());
        }
      }
    }
    return new BookmarkFolder(name, description, newChildren, created);
  }
  
  private void indent(PrintWriter wr, int indent) {
	  for (int i = 0; i < indent; i++) {
	    wr.print(" ");
	  }
	}
  
	/**
	 * A folder with null or no children is written as a single self-closing tag. Otherwise each
	 * child is written one space deeper, and the closing tag is placed at this folder's own
	 * indentation.
	 */
	public void writeXml(PrintWriter wr, int indent) {
	  indent(wr, indent);

	  wr.print("<folder name=\"" + XmlEscaper.escapeHtml(name) + "\"");   
	  if (description != null) {
	    wr.print(" description=\"" + XmlEscaper.escapeHtml(description) + "\"");
	  }
	  // Written as milliseconds from getTime, which read parses back with readLong.
	  wr.print(" creation=\"" + created.getTime() + "\"");
	  if ((children == null) || (children.size() == 0)) {
	    wr.println("/>");
	  } else {
	    wr.println(">");
	    for (int i = 0; i < children.size(); i++) {
	      Object child = children.elementAt(i);
	      if (child instanceof Bookmark) {
	        ((Bookmark) child).writeXml(wr, indent+1);
	      } else if (child instanceof BookmarkFolder) {
	        ((BookmarkFolder) child).writeXml(wr, indent+1);
	      }
	    }
	    indent(wr, indent);
	    wr.println("</folder>");
	  }
	}
	

  /**
   * When readLong reports failure for creation, the folder gets the current time instead.
   */
  public static BookmarkFolder read(AttributeReader ar, Markup folder) {
    
    String name = ar.getAttribute(folder, "name");
    String description = ar.getAttribute(folder, "description");  
    MutableLong mLong = new MutableLong();
    Date created;
    if (ar.readLong(folder, "creation", mLong) == false) { 
      created = new Date();
    } else {
      created = new Date(mLong.getValue());
    }
    
	  Vector children = null;

		Vector items = folder.getItems();
			    
	  // No items leaves children null. Items that contain no bookmark or folder elements give an
	  // empty Vector.
	  if (items != null) {
	    children = new Vector();
		  
      for (int j = 0; j < items.size(); j++) {
        Mode current = (Mode) items.elementAt(j);
                
        if (current.isElement()) { // only element nodes are read
          Markup element = (Markup) current;
          String tag = element.getTag();
          
          if (tag.equals(Bookmark.ELEMENT_NAME)) {
            Bookmark bookmark = Bookmark.read(ar, element);
            // A bookmark that read returns as null is skipped rather than stored.
            if (bookmark != null) {
              children.addElement(bookmark);
            }
          } else if (tag.equals(BookmarkFolder.TYPE)) {
            // Nested folders are read recursively; elements with any other tag are ignored.
            BookmarkFolder subFolder = BookmarkFolder.read(ar, element);
            if (subFolder != null) {
              children.addElement(subFolder);
            }            
          }
        }
      }
    }
	  
	  return new BookmarkFolder(name, description, children, created);  
  }
}

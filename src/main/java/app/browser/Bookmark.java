package app.browser;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;

import app.cache.AttributeReader;
import app.cache.Markup;
import app.value.MutableLong;
import app.value.XmlEscaper;

/**
 * A bookmark describes a URL which is identified by the bookmark's name.
 * Optionally, a description can be provided.
 */
public class Bookmark extends Item implements Serializable, Cloneable {

    /** The bookmark's title. */
    private String title;

    /** The bookmark's URL. */
    private String url;

    /** The bookmark's optional description. */
    private String description;

    /** The bookmark's creation date. */
    private Date creationDate = new Date();

    /** The bookmark's last access date. */
    private Date lastAccessDate = null;

    /**
     * Creates a new bookmark with a specific title, URL, and description.
     *
     * @param title  a title for the URL.
     * @param url    the bookmark's URL.
     * @param descr  an optional description of the document described by the URL.
     */
    public Bookmark(String title, String url, String descr) {
        this.title = title;
        this.url = url;
        this.description = descr;
    }

    /**
     * Creates a new bookmark with a specific title and URL
     *
     * @param title  a title for the URL.
     * @param url    the bookmark's URL.
     */
    public Bookmark(String title, String url) {
        this(title, url, null);
    }

    /**
     * Creates a new bookmark with a specific title, URL, and description.
     *
     * @param title   a title for the URL.
     * @param url     the bookmark's URL.
     * @param descr   an optional description of the document described by the URL.
     * @param created the bookmark's creation date.
     * @param lastAccessed the date when the bookmark was last accessed.
     */
    public Bookmark(String title, String url, String descr, 
                    Date created, Date lastAccessed) {
        this(title, url);
        this.description = descr;        
        this.creationDate = created;
        this.lastAccessDate = lastAccessed;
    }

    /** Invokes the clone operation. */
    public Object clone() {
        // Deep copy: the dates are cloned so that changes to the copy's Date objects cannot affect
        // this bookmark.
        return new Bookmark(title, 
                            url, 
                            description, 
                            (creationDate != null ? (Date)creationDate.clone() : null),
                            (lastAccessDate != null ? (Date)lastAccessDate.clone() : null));
    }

    /** Returns the bookmark's title. */
    public String getTitle() {
        return title;
    }

    /** Sets the bookmark's title. */
    public void setTitle(String title) {
        this.title = title;
    }
    
    /** Returns the bookmark's URL. */
    public String getUrl() {
        return url;
    }

    /** Sets the bookmark's URL. */
    public void setUrl(String url) {
        this.url = url;
    }

    /** Returns the bookmark's optional description. */
    public String getDescription() {
        return description;
    }

    /** Sets the bookmark's description. */
    public void setDescription(String description) {
        this.description = description;
    }

    /** Returns the creation date. */
    public Date getCreationDate() {
        return creationDate;
    }

    /** Returns the last access date. */
    public Date getLastAccessDate() {
        return lastAccessDate;
    }

    /** Sets the entry's last access date to the current time. */
    public void touch() {
        lastAccessDate = new Date(); // current time
    }

    /**
     * Creates a copy of the bookmark but does not clone the creation
     * date and the last access date.
     *
     * @return a copy of this bookmark.
     */
    public Bookmark copy() {
        // Shallow copy: both bookmarks share the same Date instances.
        return new Bookmark(title, url, description, creationDate, lastAccessDate);
    }

    private void writeIndent(PrintWriter out, int indent) {
        for (int i = 0; i < indent; i++) {
            out.print(" ");
        }
    }
    
    public static final String ELEMENT_NAME = "bookmark";
    
    /** Writes out the bookmark node as XML markup. */
    public void writeXml(PrintWriter out, int indent) {
        writeIndent(out, indent);
        out.print("<" + ELEMENT_NAME + " ");
        
        // The title and URL are always written, and escape receives them even when they are null.
        out.print("name=\"" + XmlEscaper.escape(title) + "\" ");
        out.print("url=\"" + XmlEscaper.escape(url) + "\" ");

        if (description != null) {
            out.print("description=\"" + XmlEscaper.escape(description) + "\" ");
        }
        // Dates are stored as epoch milliseconds; creationDate must not be null here, which the
        // copy constructors allow.
        out.print("creation=\"" + creationDate.getTime() + "\" ");
        if (lastAccessDate != null) {
            out.print("lastaccess=\"" + lastAccessDate.getTime() + "\" ");
        }
        
        out.println("/>");
    }

    /** Reads a bookmark markup from a cache. */
    public static Bookmark read(AttributeReader reader, Markup markup) {
        String name = reader.readAttribute(markup, "name");
        String url = reader.readAttribute(markup, "url");
        String description = reader.readAttribute(markup, "description");
        MutableLong value = new MutableLong();
        Date creationDate;
        
        // A missing creation attribute is replaced with the current time, while a missing
        // lastaccess attribute stays null.
        if (!reader.readAttribute(markup, "creation", value)) {
            creationDate = new Date();
        } else {
            creationDate = new Date(value.getValue());
        }
        Date lastAccessDate = null;
        
        // The same MutableLong is reused, which is safe because each value is read before the next
        // call overwrites it.
        if (reader.readAttribute(markup, "lastaccess", value)) {
            lastAccessDate = new Date(value.getValue());
        }
        
        return new Bookmark(name, url, description, creationDate, lastAccessDate);
    }
}

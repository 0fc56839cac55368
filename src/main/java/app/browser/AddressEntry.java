/*
 * A contact record with six optional fields that can be saved as one self-closing XML element and
 * rebuilt from that markup. writeXml writes an attribute only for a field that is non-null. read
 * looks up the same attribute names, so a saved entry loads back with the same values. The
 * homepage is stored as its URL string and parsed again on read. isValidEmail is a separate static
 * check that does not depend on any entry.
 */
package app.browser;

import java.io.PrintWriter;
import java.net.URL;

import app.debug.Debug;
import app.cache.AttributeReader;
import app.cache.Markup;
import app.value.XmlEscaper;

public class AddressEntry {

    private String firstName;
    private String name;
    private String address;
    private String shortName;

    private URL homepage;

    private String notes;

    public AddressEntry(String firstName, String name, String address, String shortName, URL homepage, String notes) {
        this.firstName = firstName;
        this.name = name;
        this.address = address;
        this.shortName = shortName;
        this.homepage = homepage;
        this.notes = notes;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public URL getHomepage() {
        return homepage;
    }

    public void setHomepage(URL homepage) {
        this.homepage = homepage;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * For example, "a@" passes, while "ab" and null fail.
     */
    public static boolean isValidEmail(String address) {
        if (address != null && address.indexOf('@') != -1) {
            // Easy way out even though this is not really correct
            return true;
        } else {
            return false;
        }
    }

    /**
     * An indent of zero or less prints nothing.
     */
    private void writeIndent(PrintWriter out, int indent) {
        for (int i = 0; i < indent; i++) {
            out.print(" ");
        }
    }

    public static final String ELEMENT_NAME = "address";

    /**
     * With indent 2, first name "Ann" and address "a@x", the output is two spaces followed by
     * <address firstname="Ann" address="a@x"/> and a line break. Every value goes through
     * XmlEscaper before it is placed inside the quotes.
     */
    public void writeXml(PrintWriter out, int indent) {
        writeIndent(out, indent);
        out.print("<" + ELEMENT_NAME);

        if (firstName != null) {
            out.print(" firstname=\"" + XmlEscaper.escape(firstName) + "\"");
        }
        if (name != null) {
            out.print(" name=\"" + XmlEscaper.escape(name) + "\"");
        }
        if (address != null) {
            out.print(" address=\"" + XmlEscaper.escape(address) + "\"");
        }
        if (shortName != null) {
            out.print(" shortname=\"" + XmlEscaper.escape(shortName) + "\"");
        }
        if (homepage != null) {
            out.print(" homepage=\"" + XmlEscaper.escape(homepage.toString()) + "\"");
        }
        if (notes != null) {
            out.print(" notes=\"" + XmlEscaper.escape(notes) + "\"");
        }
        out.println("/>");
    }

    /**
     * Reads the attribute names that writeXml produces, so the two methods must change together.
     */
    public static AddressEntry read(AttributeReader reader, Markup markup) {

        String firstName = reader.readAttribute(markup, "firstname");
        String name = reader.readAttribute(markup, "name");
        String address = reader.readAttribute(markup, "address");
        String shortName = reader.readAttribute(markup, "shortname");
        String homepage = reader.readAttribute(markup, "homepage");
        String notes = reader.readAttribute(markup, "notes");

        URL url = null;

        if (homepage != null) {
            try {
                url = new URL(homepage);
            } catch (Exception x) {
                if (Debug.enabled) {
                    x.printStackTrace();
                }
            }
        }

        return new AddressEntry(firstName, name, address, shortName, url, notes);
    }
}

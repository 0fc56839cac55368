package app.window;

import app.cache.AttributeReader;
import app.cache.Markup;
import app.value.MutableInt;
import app.value.XmlEscaper;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.PrintWriter;

/**
 * Holds a window's name, bounds, frame state and type so they can be saved to and restored from
 * the XML configuration.
 */
public class WindowState {
    private String name;
    private Rectangle bounds;
    private int state;

    private int type;
    private int subtype;
    private boolean hasSubtype;

    /**
     * Element name of a window entry in the XML configuration.
     * <p>
     * The following attributes are read:
     * <p>
     * <ul>
     *      <li><b>name</b>: required, non-empty string identifying the window;</li>
     *      <li><b>type</b> (Optional): integer type of the window, defaults to -1;</li>
     *      <li><b>subtype</b> (Optional): an additional integer further
     *          describing the window;</li>
     *      <li><b>x</b> (Optional): integer horizontal position, defaults to 0;</li>
     *      <li><b>y</b> (Optional): integer vertical position, defaults to 0;</li>
     *      <li><b>width</b> (Optional): integer window width, defaults to 640;</li>
     *      <li><b>height</b> (Optional): integer window height, defaults to 480;</li>
     *      <li><b>state</b> (Optional): integer AWT frame state, defaults to 0.</li>
     * </ul>
     */
    public static final String WINDOW_TAG = "window";

    /**
     * Constructs a new window state holder from window parameters. The
     * subtype attribute is disabled by default; results in writing XML
     * without it.
     * <p>
     *
     * @param name name associated with the window
     * @param bounds position and size of window
     * @param state state of window (minimized/maximized/normal) - AWT constant
     * @param type type of the window
     */
    public WindowState(String name, Rectangle bounds, int state, int type) {
        this.name = name;
        this.bounds = bounds;
        this.state = state;

        this.type = type;
        // Placeholder only; hasSubtype decides whether subtype is written, so -1 here is never
        // emitted.
        subtype = -1;
        hasSubtype = false;
    }

    /**
     * Constructs a new window state holder from window parameters.
     * <p>
     *
     * @param name name associated with the window
     * @param bounds position and size of window
     * @param state state of window (minimized/maximized/normal) - AWT constant
     * @param type type of the window
     * @param subtype subtype of the window
     */
    public WindowState(String name, Rectangle bounds, int state, int type, int subtype) {
        // Chains to the four-argument constructor first, which resets subtype, so the fields must
        // be set after it.
        this(name, bounds, state, type);
        this.subtype = subtype;
        hasSubtype = true;
    }

    /**
     * Returns the name associated with the window.
     * <p>
     *
     * @return the window name
     */
    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getSubtype() {
        return subtype;
    }

    public boolean hasSubtype() {
        return hasSubtype;
    }

    /**
     * Creates a new window state using provided parameters.
     * <p>
     *
     * @param frame Window to retrieve bounds
     * @param name name associated with the window
     * @return a new window state
     */
    public static WindowState create(Frame frame, String name) {
        // Type -1 matches the default that fromConfig uses when the attribute is absent.
        return create(frame, name, -1);
    }

    /**
     * Creates a new window state using provided parameters.
     * <p>
     *
     * @param frame Window to retrieve bounds
     * @param name name associated with the window
     * @param type type of the window
     * @return a new window state
     */
    public static WindowState create(Frame frame, String name, int type) {
        // The bounds object is stored as returned by the frame, and the frame's state is captured
        // at this moment.
        return new WindowState(name, frame.getBounds(), frame.getExtendedState(), type);
    }

    /**
     * Creates a new window state using provided parameters.
     * <p>
     *
     * @param frame Window to retrieve bounds
     * @param name name associated with the window
     * @param type type of the window
     * @param subtype subtype of the window
     * @return a new window state
     */
    public static WindowState create(Frame frame, String name, int type, int subtype) {
        return new WindowState(name, frame.getBounds(), frame.getExtendedState(), type, subtype);
    }

    /**
     * Applies the window state to specified window.
     * <p>
     *
     * @param frame Window to receive the changes
     */
    public void applyTo(Frame frame) {
        // Bounds are set before state, so a maximized or iconified state is applied on top of the
        // restored normal geometry.
        frame.setBounds(bounds);
        frame.setExtendedState(state);
    }

    /**
     * Writes an indent to the buffer
     * <p>
     *
     * @param buffer Buffer to append indent
     */
    private void writeIndent(PrintWriter buffer, int indent) {
        // A negative or zero indent writes nothing.
        for (int i = 0; i < indent; i++) {
            buffer.print(" ");
        }
    }

    /**
     * Writes window configuration to XML output buffer.
     * <p>
     *
     * @param buffer Buffer to write XML
     */
    public void writeXml(PrintWriter buffer, int indent) {
        writeIndent(buffer, indent);

        // Only the name is escaped; the remaining attributes are integers and need no escaping.
        buffer.print("<"+WINDOW_TAG+" name=\"" + XmlEscaper.escape(name)
                     + "\" type=\"" + type + "\"");

        // Subtype is omitted unless set, so reading the file back gives the same hasSubtype value.
        if (hasSubtype) {
            buffer.print(" subtype=\"" + subtype + "\"");
        }

        buffer.println(" x=\"" + bounds.x + "\" y=\"" + bounds.y
                       + "\" width=\"" + bounds.width + "\" height=\""
                       + bounds.height + "\" state=\"" + state + "\"/>");
    }

    /**
     * Reads a window from XML markup.
     * <p>
     *
     * @param reader to read values
     * @param markup markup where attributes are stored
     * @return a window from markup, or <code>null</code> if it has no name
     */
    public static WindowState fromConfig(AttributeReader reader, Markup markup) {
        // A missing or empty name makes the whole entry unusable, and null is returned instead of
        // a partial state.
        String name = reader.getString(markup, "name");

        // only name attribute is required
        if ((name == null) || (name.length() == 0)) {
            return null;
        }

        int type = reader.getInt(markup, "type", -1);
        int x = reader.getInt(markup, "x", 0);
        int y = reader.getInt(markup, "y", 0);
        // Missing size attributes fall back to 640 by 480, while position defaults to the origin.
        int width = reader.getInt(markup, "width", 640);
        int height = reader.getInt(markup, "height", 480);
        int state = reader.getInt(markup, "state", 0);

        MutableInt subtype = new MutableInt();
        // readInto tells presence apart from value, so an explicit subtype of -1 still yields
        // hasSubtype true.
        if (reader.readInto(markup, "subtype", subtype)) {
            return new WindowState(name, new Rectangle(x, y, width, height), state, type, subtype.getIntValue());
        } else {
            return new WindowState(name, new Rectangle(x, y, width, height), state, type);
        }
    }
}

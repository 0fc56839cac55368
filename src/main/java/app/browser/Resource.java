package app.browser;

import java.io.File;
import java.net.URL;

/**
 * A resource is a file name together with an associated type.
 */
public class Resource {

    /**
     * The type codes start at 1 and are not checked by the constructors, so any int is accepted.
     */
    public static final int TYPE_URL = 1;
    public static final int TYPE_DIRECTORY = 2;
    public static final int TYPE_CONTENT = 3;

    /** The resource's path. */
    private String path;

    /** The resource's type. */
    private int type;

    /** A file pointing to the resource on the local disk. */
    private File file;

    /** A flag which indicates whether to use key and value. */
    private boolean pairSet = false;

    /** The resource's key in case of using the pair. */
    private String key;

    /** The resource's value in case of using the pair. */
    private String value;

    /** Resource-specific data */
    private String extra;

    /**
     * Creates a new resource.
     */
    public Resource(String path, String extra, int type) {
        // file, key, and value start as null, and pairSet starts as false.
        this.path = path;
        this.type = type;
        this.extra = extra;
    }

    /**
     * Creates a new resource.
     *
     * @param path the resource's path.
     * @param type the resource's type.
     */
    public Resource(String path, int type) {
        this(path, null, type);
    }

    /**
     * Creates a new resource by providing an URL.
     *
     * @param url the resource's URL.
     * @param type the resource's type.
     */
    public Resource(URL url, int type) {
        // A null URL gives a null path, and toUrl will then return null.
        this((url != null ? url.toString() : (String)null), type);
    }

    /** Returns the resource's path. */
    public String getPath() {
        return path;
    }

    /** Converts the resource's path to an <code>URL</code> and returns it. */
    public URL toUrl() {
        try {
            // Any parse failure, including a null or relative path, gives null instead of an
            // exception, so callers must check the result.
            return new URL(path);
        } catch (Exception x) {
            return null;
        }
    }

    /** Returns the resource's type. */
    public int getType() {
        return type;
    }

    /** Returns a file referencing the resource on the local disk. */
    public File getFile() {
        return file;
    }

    /**
     * Sets a file on the local disk associated with the resource.
     *
     * @param f the file pointing to a local resource.
     */
    public void setFile(File f) {
        file = f;
    }

    /**
     * Sets a resource key associated with the resource.
     *
     * @param key the resource's key.
     * @param value the resource's value.
     */
    public void setKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
        // Once set, pairSet is never cleared; setValue alone does not set it.
        this.pairSet = true;
    }

    /**
     * Returns the resource's key.
     *
     * @return the resource's key.
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the resource's value.
     *
     * @return the resource's value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the resource's value in case of using the key-value pair.
     *
     * @param value the resource's value.
     */
    public void setValue(String value) {
         this.value = value;
     }

    /**
     * Returns the flag which indicates if the key-value pair is being used.
     *
     * @return <code>true</code> if key and value are to be used.
     */
    public boolean isPairSet() {
        return pairSet;
    }

    /** Returns the resource's extra data. */
    public String getExtra() {
        return extra;
    }

    /** Sets the resource's extra data. */
    public void setExtra(String extra) {
        this.extra = extra;
    }
}

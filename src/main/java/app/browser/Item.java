package app.browser;

/** Abstract superclass for cloneable entries such as bookmarks. */
abstract class Item implements Cloneable {

    /**
     * Redeclared as public and abstract so that every subclass must supply its own public copy.
     */
    public abstract Object clone();
}

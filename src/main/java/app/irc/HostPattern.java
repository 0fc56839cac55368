/*
 * Holds one pattern of one of two kinds: a name that must equal the input under the CaseMapping,
 * or a host mask matched by wildcard. The enabled flag is only stored; neither matches method
 * reads it, so callers that honour it must check isEnabled themselves. isValidHostMask is a
 * separate static check of whether a string looks like a host mask.
 */
package app.irc;

import java.net.InetAddress;

public class HostPattern
{
    private String pattern;
    private int type; // TYPE_NAME, TYPE_HOST
    public static final int TYPE_NAME = 1;
    public static final int TYPE_HOST = 2;
    private boolean enabled = true;

    public HostPattern (String pattern, int type)
    {
        this.pattern = pattern;
        this.type = type;
    }

    public String getPattern ()
    {
        return this.pattern;
    }

    public void setPattern (String pattern)
    {
        this.pattern = pattern;
    }

    public int getType ()
    {
        return this.type;
    }

    public boolean isEnabled ()
    {
        return this.enabled;
    }

    public void setEnabled (boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean matches (String input, int type, CaseMapping comparator)
    {
        // A pattern only matches input of its own kind, so a name pattern never matches a host
        // string.
        if (this.type != type) return false;

        // Names must compare equal as whole strings; hosts go to matchesWildcard with the input
        // first and this pattern second.
        if (type == TYPE_NAME)
          return (comparator.compareStrings(this.pattern, input) == 0);
        else if (type == TYPE_HOST)
          return comparator.matchesWildcard(input, this.pattern);
        else
          return false;
    }

    /**
     * Picks the name or the host by this pattern's own type; a null or empty value gives false
     * without calling the comparator.
     */
    public boolean matches (String name, String host, CaseMapping comparator)
    {
        if (this.type == TYPE_NAME)
          return (name != null && name.length() > 0 && this.matches(name, TYPE_NAME, comparator));
        else if (this.type == TYPE_HOST)
          return (host != null && host.length() > 0 && this.matches(host, TYPE_HOST, comparator));
        else
          return false;
    }

    public static boolean isValidHostMask (String hostMask)
    {
        // Any text containing "!" or "@", such as "nick!*@*", counts as a mask with no further
        // check.
        if (hostMask.indexOf("!") != -1 || hostMask.indexOf("@") != -1)
          return true;

        try {
            // Otherwise dotted text is accepted only if InetAddress resolves it, which may mean a
            // name-service lookup that blocks; any exception is swallowed and gives false.
            if (hostMask.indexOf(".") != -1 && InetAddress.getByName(hostMask) != null)
              return true;
        }
        catch (Exception ex) {
        }

        return false;
    }
}

/*
 * Describes one server: host, SSL flag, ports, location, description, password, connection count
 * and the networks it belongs to. Ports are kept in one Vector that mixes Integer single ports
 * with IntRange ranges; addPort and addRange keep it in ascending order, refuse duplicates and
 * merge overlapping ranges. Port strings such as "6667-6669,7000" are read by parsePorts and fed
 * through those two methods. writeTo writes an entry as one XML element, and fromElement builds an
 * entry back from such an element.
 */
package app.irc;

import java.io.PrintWriter;
import java.util.Vector;

import app.cache.AttributeReader;
import app.cache.Markup;
import app.value.XmlEscaper;

public class ServerEntry2
{
    private String host;
    private boolean ssl = false;
    /**
     * Most constructors fill this through addPort or addRange, but the full constructor stores the
     * caller's vector as given, sharing it and skipping any sorting or merging.
     */
    private Vector ports = new Vector();
    private String continent = null;
    private String country = null;
    private String city = null;
    private String description = null;
    private String password = null;
    private int connects = 0;
    /**
     * Stays null until addNetwork is first called; every reader treats null as belonging to no
     * network.
     */
    private Vector networks = null;

    /**
     * getPort prefers this port whenever the port list covers it.
     */
    public final static int DEFAULT_PORT = 6667;
    public final static String SERVER_TAG = "server";
    public final static String PREFPORT_ATTR = "prefport";

    /**
     * Used by copy; ports and connects are taken exactly as passed.
     */
    public ServerEntry2 (String host, boolean ssl, Vector ports, String continent,
                         String country, String city, String description,
                         String password, int connects)
    {
        this.host = host;
        this.ssl = ssl;
        this.ports = ports;
        this.continent = continent;
        this.country = country;
        this.city = city;
        this.description = description;
        this.password = password;
        this.connects = connects;
    }

    /**
     * The ports string goes through addPorts and its success result is dropped, so a malformed
     * string keeps whatever entries were parsed before the error.
     */
    public ServerEntry2 (String host, String ports, String continent,
                         String country, String city)
    {
        this.host = host;
        this.continent = continent;
        this.country = country;
        this.city = city;
        this.addPorts(ports);
    }

    /**
     * A null vector leaves the entry with no ports, so isValid is false.
     */
    public ServerEntry2 (String host, Vector ports)
    {
        this.host = host;
        this.addEntries(ports);
    }

    public ServerEntry2 (String host, int[] ports)
    {
        this.host = host;
        for (int i = 0; i < ports.length; i++)
          this.addPort(ports[i]);
    }

    public ServerEntry2 (String host, int port, boolean ssl)
    {
        // Java requires the delegating this(...) call first, so ssl is set after the port is
        // added.
        this(host, port);
        this.ssl = ssl;
    }

    public ServerEntry2 (String host, int port)
    {
        this.host = host;
        this.addPort(port);
    }

    public ServerEntry2 (String host)
    {
        this(host, DEFAULT_PORT);
    }

    /**
     * The copy gets the same host and fields but starts with no networks, since the full
     * constructor never sets them. Integer ports can be shared because they are immutable.
     */
    public ServerEntry2 copy ()
    {
        // ranges are copied so the new entry does not share them

        Vector portsCopy = new Vector();
        IntRange range;

        for (int i = 0; i < this.ports.size(); i++) {
            Object port = this.ports.elementAt(i);
            if (port instanceof IntRange) {
                range = (IntRange) port;
                portsCopy.addElement(range.copy());
            }
            else {
                portsCopy.addElement(port);
            }
        }

        return new ServerEntry2(this.host, this.ssl, portsCopy, this.continent,
                                this.country, this.city, this.description,
                                this.password, this.connects);
    }

    /**
     * Needs a non-empty host and at least one port entry.
     */
    public boolean isValid ()
    {
        return this.host != null && this.host.length() > 0
               && this.ports != null && this.ports.size() > 0;
    }

    /**
     * A null port adds nothing and returns false; otherwise the Integer is unboxed.
     */
    public boolean addPortBoxed (Integer port)
    {
        return (port == null ? false : this.addPort(port));
    }

    /**
     * Returns false when the port is already present, either as a single port or inside a range.
     * Otherwise it inserts the port before the first entry that starts above it, or appends it.
     * Example: with [6660, 6665-6670], 6662 goes in at index 1, 6667 gives false, and 7000 is
     * appended.
     */
    public boolean addPort (int port)
    {
        IntRange range;
        Object portObj;

        for (int i = 0; i < this.ports.size(); i++) {
            portObj = this.ports.elementAt(i);

            if (portObj instanceof IntRange) {
                range = (IntRange) portObj;

                // A port inside an existing range is already covered.
                if (port >= range.getStart() && port <= range.getEnd())
                  return false;

                // The first range starting above the port marks where to insert it to keep the
                // order.
                if (range.getStart() > port) {
                    this.ports.insertElementAt(new Integer(port), i);
                    return true;
                }
            }
            else {
                int intPort = ((Integer) portObj).intValue();
                if (intPort == port) return false;
                if (intPort > port) {
                    this.ports.insertElementAt(new Integer(port), i);
                    return true;
                }
            }
        }

        // Larger than every entry, so it goes at the end.
        this.ports.addElement(new Integer(port));

        return true;
    }

    /**
     * A one-port range is handled as a single port. Otherwise every range that overlaps and every
     * single port inside is collected into joins, widening start and end as they go. idx records
     * the first entry that overlaps or lies after the new start, and the joined entries are
     * replaced by one merged range. Example: [6660, 6665-6670, 7000] plus 6668-6680 gives [6660,
     * 6665-6680, 7000].
     */
    public boolean addRange (IntRange range1)
    {
        int start = range1.getStart();
        int end = range1.getEnd();

        if (start == end) return this.addPort(start);

        Vector joins = new Vector();
        int idx = -1;

        for (int i = 0; i < this.ports.size(); i++) {
            Object obj = this.ports.elementAt(i);

            if (obj instanceof IntRange) {
                IntRange range2 = (IntRange) obj;
                int start2 = range2.getStart();
                int end2 = range2.getEnd();

                // Only an identical range gives false; a range inside an existing one, such as
                // 6666-6668 in 6665-6670, merges back to the existing bounds and returns true.
                if (start == start2 && end == end2) return false;

                // An endpoint of the new range falls inside the existing one, or the existing one
                // lies wholly inside the new one, such as 6668-6669 inside 6660-6670.
                if ((start >= start2 && start <= end2)
                    || (end >= start2 && end <= end2)
                    || (start <= start2 && end >= end2)) {
                    joins.addElement(obj);
                    if (idx == -1)
                      idx = i;

                    start = Math.min(start, start2);
                    end = Math.max(end, end2);
                }
                else if (start2 >= start) {
                    if (idx == -1)
                      idx = i;
                }
            }
            else {
                int port = ((Integer) obj).intValue();
                // A single port inside the widened range is absorbed into it.
                if (port >= start && port <= end) {
                    joins.addElement(obj);
                    if (idx == -1)
                      idx = i;
                }
                else if (port > start) {
                    if (idx == -1)
                      idx = i;
                }
            }
        }

        IntRange mid = new IntRange(start, end);
        if (joins.size() > 0)
          this.ports.removeAll(joins);

        // idx was counted before the removals, so it can now point past the end. Example: [6660,
        // 6665-6670] plus 6668-6680 gives idx 1, but after removal only [6660] remains, so the
        // merged range is appended.
        if (idx == -1 || idx >= this.ports.size())
          this.ports.addElement(mid);
        else
          this.ports.insertElementAt(mid, idx);

        return true;
    }

    /**
     * Accepts ASCII digits only.
     */
    private static boolean isDigit (char ch)
    {
        return ch >= '0' && ch <= '9';
    }

    /**
     * Parses comma-separated ports and ranges, with spaces allowed around numbers, dashes and
     * commas. It appends Integer and IntRange objects to accum and returns false on malformed
     * input, leaving the entries parsed so far in accum. Null adds nothing and returns true.
     * Example: "6667-6669, 7000" appends IntRange(6667,6669) and then 7000.
     */
    public static boolean parsePorts (String ports, Vector accum)
    {
        if (ports == null) return true;

        int idx = 0;
        int len = ports.length();
        char ch;

        do
        {
            // skip spaces at start of field
            while (idx < len && ports.charAt(idx) == ' ')
              ++idx;

            // read numbers in port/range start
            int begin = idx;
            while (idx < len && isDigit(ports.charAt(idx)))
              ++idx;

            // A field with no leading digits ends the parse as a success, so both "" and a
            // trailing comma such as "6667," return true.
            if (begin == idx)
              break;

            int start = 0;
            try {
                // The text is all digits, so parsing can only fail on int overflow, such as
                // "99999999999", which returns false.
                start = (new Integer(ports.substring(begin, idx)));
            }
            catch (Exception ex) {
                return false;
            }

            // if no more characters, port set is done
            if (idx == len) {
                accum.addElement(new Integer(start));
                break;
            }

            // skip spaces before a range dash or separator
            while (idx < len && ports.charAt(idx) == ' ')
              ++idx;

            // trailing spaces after the last port
            if (idx == len) {
                accum.addElement(new Integer(start));
                break;
            }

            // detect range
            ch = ports.charAt(idx);
            if (ch == '-') {
                // skip spaces at start of range end
                ++idx;
                while (idx < len && ports.charAt(idx) == ' ')
                  ++idx;

                // read numbers in range end
                begin = idx;
                while (idx < len && isDigit(ports.charAt(idx)))
                  ++idx;

                // A dash with no number after it, such as "6667-", is malformed.
                if (begin == idx) return false;

                int end = 0;
                try {
                    end = (new Integer(ports.substring(begin, idx)));
                }
                catch (Exception ex) {
                    return false;
                }

                // add range to vector
                accum.addElement(new IntRange(start, end));

                // skip spaces before either end or separator
                while (idx < len && ports.charAt(idx) == ' ')
                  ++idx;

                // if end of field, range set is finished
                if (idx == len)
                  break;

                // a comma separates the next field
                ch = ports.charAt(idx);
                // After a range only a comma or the end of the text may follow, so "6667-6669
                // 7000" returns false.
                if (ch == ',')
                  ++idx;
                else
                  return false;
            }
            else if (ch == ',') {
                // a comma separates the next field
                ++idx;
                // A single port is only stored once its separating comma has been read; the
                // end-of-text cases above store the last one.
                accum.addElement(new Integer(start));
            }
            else
              return false;
        } while (true);

        return true;
    }

    /**
     * Entries parsed before an error are still added through addRange and addPortBoxed, so they
     * are sorted and merged. The return value only reports whether the whole string parsed.
     */
    public boolean addPorts (String ports)
    {
        Vector tmp = new Vector();
        boolean success = ServerEntry2.parsePorts(ports, tmp);

        for (int i = 0; i < tmp.size(); i++) {
            Object portObj = tmp.elementAt(i);

            if (portObj instanceof IntRange)
              this.addRange((IntRange) portObj);
            else
              this.addPortBoxed((Integer) portObj);
        }

        return success;
    }

    /**
     * Each element must be an IntRange or an Integer; anything else fails the cast with
     * ClassCastException.
     */
    public void addEntries (Vector entries)
    {
        if (entries == null) return;

        for (int i = 0; i < entries.size(); i++) {
            Object entry = entries.elementAt(i);

            if (entry instanceof IntRange)
              this.addRange((IntRange) entry);
            else
              this.addPortBoxed((Integer) entry);
        }
    }

    /**
     * Clears the current ports first, then adds the new ones one by one so they are sorted and
     * merged.
     */
    public void setPorts (Vector ports)
    {
        this.ports.removeAllElements();
        this.addEntries(ports);
    }

    public String getHost ()
    {
        return this.host;
    }

    public void setHost (String host)
    {
        this.host = host;
    }

    public boolean isSsl ()
    {
        return this.ssl;
    }

    public void setSsl (boolean ssl)
    {
        this.ssl = ssl;
    }

    /**
     * Returns the live vector; changes made through it skip the ordering and merging.
     */
    public Vector getPorts ()
    {
        return this.ports;
    }

    /**
     * Returns 6667 if any entry covers it; otherwise the first entry's port or range start;
     * otherwise -1 when there are no ports. Example: [6665-6670, 7000] gives 6667, and [7000,
     * 7001] gives 7000.
     */
    public int getPort ()
    {
        int port = -1;

        for (int i = 0; i < this.ports.size(); i++) {
            Object portObj = this.ports.elementAt(i);

            if (portObj instanceof IntRange) {
                IntRange range = (IntRange) portObj;
                if (range.contains(DEFAULT_PORT))
                  return DEFAULT_PORT;
                else if (i == 0)
                  port = range.getStart();
            }
            else {
                int intPort = ((Integer) portObj).intValue();
                if (intPort == DEFAULT_PORT)
                  return DEFAULT_PORT;
                else if (i == 0)
                  port = intPort;
            }
        }

        return port;
    }

    /**
     * Joins entries with bare commas, such as "6667-6669,7000", a form parsePorts reads back.
     */
    public String getPortsString ()
    {
        String ports = "";

        for (int i = 0; i < this.ports.size(); i++) {
            Object portObj = this.ports.elementAt(i);

            if (ports.length() != 0)
              ports += ',';

            if (portObj instanceof IntRange) {
                IntRange range = (IntRange) portObj;
                ports += (range.getStart() + "-" + range.getEnd());
            }
            else
              ports += portObj;
        }

        return ports;
    }

    public String getContinent ()
    {
        return this.continent;
    }

    public void setContinent (String continent)
    {
        this.continent = continent;
    }

    public String getCountry ()
    {
        return this.country;
    }

    public void setCountry (String country)
    {
        this.country = country;
    }

    public String getCity ()
    {
        return this.city;
    }

    public void setCity (String city)
    {
        this.city = city;
    }

    public String getDescription ()
    {
        return this.description;
    }

    public void setDescription (String description)
    {
        this.description = description;
    }

    public String getPassword ()
    {
        return this.password;
    }

    public void setPassword (String password)
    {
        this.password = password;
    }

    /**
     * The other entry's ports go through addRange and addPort so they merge into this list. Its
     * description is taken only when this one is null or empty, and the other fields are left
     * alone.
     */
    public void mergeFrom (ServerEntry2 other)
    {
        Vector otherPorts = other.getPorts();

        if (otherPorts != null) {
            Object port;

            for (int i = 0; i < otherPorts.size(); i++) {
                port = otherPorts.elementAt(i);
                if (port instanceof IntRange)
                  this.addRange((IntRange) port);
                else
                  this.addPort(((Integer) port).intValue());
            }
        }

        if (this.description == null || this.description.length() == 0) {
            this.description = other.getDescription();
        }
    }

    /**
     * Adds getLength of each range and one for each single port; a null port list counts as zero.
     */
    public int getPortCount ()
    {
        int count = 0;

        if (this.ports == null)
          return 0;

        for (int i = 0; i < this.ports.size(); i++) {
            Object port = this.ports.elementAt(i);
            if (port instanceof IntRange)
              count += ((IntRange) port).getLength();
            else
              ++count;
        }

        return count;
    }

    // Returns the port at the specified position.  For example, consider a
    // ports string of "6667-6669, 6700".  The provided position casts the
    // ports into a linear list, thus position 2 corresponds to port 6669,
    // as does position 3 to 6700.  Invalid positions, like -1 or 4, map to -1.
    public int getPortAt (int encodedPos)
    {
        // pos is the linear position of the first port of the current entry; a range covers
        // positions pos to pos+len-1, and the offset into it is added to its start.
        int pos = 0;

        for (int i = 0; i < this.ports.size(); i++) {
            Object port = this.ports.elementAt(i);

            if (port instanceof IntRange) {
                IntRange range = (IntRange) port;
                int len = range.getLength();
                if (encodedPos >= pos && encodedPos < pos + len)
                  return (range.getStart() + (encodedPos - pos));
                else
                  pos += len;
            }
            else if (pos == encodedPos) {
                return ((Integer) port).intValue();
            }
            else {
                ++pos;
            }
        }

        return -1;
    }

    public Vector getNetworks ()
    {
        return this.networks;
    }

    /**
     * Creates the list on first use and does not check for duplicates.
     */
    public void addNetwork (NetworkConfig network)
    {
        if (this.networks == null)
          this.networks = new Vector();

        this.networks.addElement(network);
    }

    /**
     * Compares by NetworkConfig.isNamed; no networks gives false.
     */
    public boolean isInNetwork (String name)
    {
        if (this.networks == null)
          return false;

        for (int i = 0; i < this.networks.size(); i++) {
            NetworkConfig network = (NetworkConfig) this.networks.elementAt(i);
            if (network.isNamed(name))
              return true;
        }

        return false;
    }

    /**
     * other must be non-null, since its networks are read directly.
     */
    public boolean isOnSameNetwork (ServerEntry2 other)
    {
        return this.sharesNetworkWith(other.getNetworks());
    }

    /**
     * Returns true when any network here has the same name as any network in otherNetworks. It is
     * false when either has no networks.
     */
    public boolean sharesNetworkWith (Vector otherNetworks)
    {
        if (this.networks == null || otherNetworks == null)
          return false;

        NetworkConfig network;

        for (int i = 0; i < this.networks.size(); i++) {
            network = (NetworkConfig) this.networks.elementAt(i);

            for (int j = 0; j < otherNetworks.size(); j++) {
                if (network.hasSameName((NetworkConfig) otherNetworks.elementAt(j)))
                  return true;
            }
        }

        return false;
    }

    public void incrementConnects ()
    {
        ++this.connects;
    }

    public int getConnects ()
    {
        return this.connects;
    }

    public void setConnects (int connects)
    {
        this.connects = connects;
    }

    /**
     * Case-insensitive; this entry's host must be non-null.
     */
    public boolean hostEquals (String otherHost)
    {
        return this.host.equalsIgnoreCase(otherHost);
    }

    private void indent (PrintWriter out, int space)
    {
        for (int i = 0; i < space; i++)
          out.print(" ");
    }

    /**
     * -1 as prefPort means the prefport attribute is left out.
     */
    public void writeTo (PrintWriter out, int space)
    {
        this.writeTo(out, SERVER_TAG, -1, space);
    }

    public void writeTo (PrintWriter out, int prefPort, int space)
    {
        this.writeTo(out, SERVER_TAG, prefPort, space);
    }

    public void writeTo (PrintWriter out, String tag, int space)
    {
        this.writeTo(out, tag, -1, space);
    }

    /**
     * Writes one self-closing element on a single line. String attributes go through XmlEscaper,
     * and null ones are left out; connects is written only when positive and ssl only when true.
     */
    public void writeTo (PrintWriter out, String tag, int prefPort, int space)
    {
        this.indent(out, space);

        out.print("<" + tag + " host=\""
            + XmlEscaper.escape(this.host) + "\"");

        if (prefPort != -1)
          out.print(" " + PREFPORT_ATTR + "=\"" + prefPort + "\"");

        out.print(" ports=\""
            + XmlEscaper.escape(this.getPortsString()) + "\"");

        if (this.description != null)
          out.print(" description=\""
              + XmlEscaper.escape(this.description) + "\"");

        if (this.continent != null)
          out.print(" continent=\""
              + XmlEscaper.escape(this.continent) + "\"");

        if (this.country != null)
          out.print(" country=\""
              + XmlEscaper.escape(this.country) + "\"");

        if (this.city != null)
          out.print(" city=\""
              + XmlEscaper.escape(this.city) + "\"");

        if (this.password != null)
          out.print(" password=\""
              + XmlEscaper.escape(this.password) + "\"");

        if (this.connects > 0)
          out.print(" connects=\"" + this.connects + "\"");

        if (this.ssl)
          out.print(" ssl=\"" + this.ssl + "\"");

        out.println("/>");
    }

    /**
     * Returns null when host or ports are missing or empty. Parse errors in ports are dropped by
     * the constructor, a missing connects becomes 0 and a missing ssl becomes false.
     */
    public static ServerEntry2 fromElement (AttributeReader reader, Markup element)
    {
        String host = reader.getAttribute(element, "host");
        String ports = reader.getAttribute(element, "ports");

        if (host == null || host.length() == 0 || ports == null || ports.length() == 0)
          return null;
        else {
            String description = reader.getAttribute(element, "description");
            String continent = reader.getAttribute(element, "continent");
            String country = reader.getAttribute(element, "country");
            String city = reader.getAttribute(element, "city");
            String password = reader.getAttribute(element, "password");
            int connects = reader.getIntAttribute(element, "connects", 0);
            boolean ssl = reader.getBooleanAttribute(element, "ssl", false);

            // The ports string is parsed here; the remaining fields are applied through setters
            // afterwards.
            ServerEntry2 entry =
                new ServerEntry2(host, ports, continent, country, city);

            entry.setDescription(description);
            entry.setPassword(password);
            entry.setConnects(connects);
            entry.setSsl(ssl);

            return entry;
        }
    }
}

/*
 * Holds an IRC server directory: a list of servers in no network plus a list of NetworkConfig
 * entries that each hold their own servers. Entries come from an INI-style "[servers]" section
 * read from a URL (loadIni), from XML through fromXml, or through the add and insert methods.
 * insertServer is the single path new servers take: it merges into an entry with the same host if
 * one exists, and otherwise places the server in the unassigned list or in the named network,
 * creating that network when needed. writeXml emits unassigned servers first, then networks,
 * inside a "serverlist" root that fromXml checks.
 */
package app.irc;

import app.debug.Debug;
import app.cache.AttributeReader;
import app.cache.Markup;
import app.cache.Mode;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Vector;

public class ServerList {

    // The data block.
    private Vector networks;
    /**
     * Both vectors stay null until the first entry is added; every reader checks for null first.
     */
    private Vector servers;

    // Constants
    public static final String TAG_NAME = "serverlist";
    /**
     * Written as the root's version attribute; fromXml does not check it.
     */
    public static final String VERSION = "1.0";

    public ServerList() {

        networks = null;
        servers = null;
    }

    public ServerList(Vector n, Vector s) {

        networks = n;
        servers = s;
    }

    /**
     * Deep copy through each entry's own copy(); null lists come back as empty vectors, not null.
     */
    public ServerList copy() {

        Vector n = new Vector();
        if (networks != null) {
            for (int i = 0; i < networks.size(); i++) {
                n.addElement(((NetworkConfig) networks.elementAt(i)).copy());
            }
        }

        Vector s = new Vector();
        if (servers != null) {
            for (int i = 0; i < servers.size(); i++) {
                s.addElement(((ServerEntry2) servers.elementAt(i)).copy());
            }
        }

        return new ServerList(n, s);
    }

    public Vector getNetworks() {
        return networks;
    }

    public void setNetworks(Vector n) {
        networks = n;
    }
    
    public Vector getServers() {
        return servers;
    }

    public void setServers(Vector s) {
        servers = s;
    }

    /**
     * Returns the first network whose isNamed accepts the name, or null if none does or no
     * networks exist.
     */
    public NetworkConfig findNetwork(String name) {

        if (networks == null) {
            return null;
        }

        NetworkConfig nr;
        for (int i = 0; i < networks.size(); i++) {

            nr = (NetworkConfig) networks.elementAt(i);
            if (nr.isNamed(name)) {
                return nr;
            }
        }

        return null;
    }

    /**
     * The index must be valid for the current networks vector.
     */
    public NetworkConfig getNetwork(int index) {

        return (NetworkConfig) networks.elementAt(index);
    }

    /**
     * A network with a new name is added as is; for an existing name, its servers are merged into
     * the stored network one by one, and the first rejected server stops the merge with false.
     */
    public boolean addNetwork(NetworkConfig nr) {

        if (nr == null || nr.isValid() == false)
            return false;

        // Already added?
        if (findNetwork(nr.getName()) == null) {

            if (networks == null)
                networks = new Vector();

            // The new network's servers are not checked against servers already stored elsewhere.
            networks.addElement(nr);

        } else {

            // Merge its servers into the existing network
            Vector s = nr.getServers();
            ServerEntry2 sa;
            if (s != null) {
                for (int i = 0; i < s.size(); i++) {
                    sa = (ServerEntry2) s.elementAt(i);
                    if (addServerTo(nr.getName(), sa) == false) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public boolean addUnassignedServer(ServerEntry2 sa) {

        return addServerTo(null, sa);
    }

    /**
     * Always replaces: an existing server with the same host absorbs the new entry's data.
     */
    public boolean addServerTo(String network, ServerEntry2 sa) {

        return insertServer(network, sa, true);
    }

    /**
     * Invalid entries are rejected first. A server whose host is already found, in either list, is
     * merged into that entry and never added twice. A null or empty network name puts the server
     * in the unassigned list.
     */
    public boolean insertServer(String network, ServerEntry2 sa, boolean replaceExisting) {

        // catch errors
        if (sa == null || sa.isValid() == false)
            return false;

        // The true flag makes the lookup search the networks too, so duplicates are caught across
        // both lists.
        ServerEntry2 tmp = findServer(sa.getHost(), true);
        if (tmp != null) {

            if (replaceExisting == false)
                return false;

            // With replaceExisting true the existing object is kept and updated, so callers
            // holding it see the merged data.
            tmp.mergeFrom(sa);

            return true;
        }

        if (network == null || network.length() == 0) {

            if (servers == null)
                servers = new Vector();

            servers.addElement(sa);

        } else {

            NetworkConfig nr = findNetwork(network);
            if (nr != null) {

                // network exists
                nr.addServerEntry(sa);
            } else {

                // network does not exist
                nr = new NetworkConfig(network);
                // A missing network is created on demand, holding just this server.
                nr.addServerEntry(sa);

                if (networks == null)
                    networks = new Vector();

                networks.addElement(nr);
            }
        }

        return true;
    }

    /**
     * Removes only from the unassigned list; servers inside networks are not searched.
     */
    public void removeServer(ServerEntry2 sa) {

        if (servers != null) {
            servers.removeElement(sa);
        }
    }

    public void removeNetwork(NetworkConfig nr) {

        if (networks != null) {
            networks.removeElement(nr);
        }
    }

    // Servers
    public ServerEntry2 findServer(String host, boolean wildcards) {

        // Unassigned servers are compared with hostEquals first; networks are searched only when
        // wildcards is true, through each NetworkConfig.findServer, in list order.
        ServerEntry2 sa;
        NetworkConfig nr;

        // first too look up the orhpan servers
        for (int i = 0; servers != null && i < servers.size(); i++) {
            sa = (ServerEntry2) servers.elementAt(i);

            if (sa.hostEquals(host))
                return sa;
        }

        // next try networks
        if ((wildcards == true) && (networks != null)) {

            // next try networks
            for (int i = 0; i < networks.size(); i++) {

                nr = (NetworkConfig) networks.elementAt(i);
                sa = nr.findServer(host);
                if (sa != null)
                    return sa;
            }
        }

        return null;
    }

    /**
     * Reads lines from the URL and parses only those in a "[servers]" section into servers grouped
     * by network through addServerTo. Malformed lines are skipped and logged when debugging is on.
     * Returns false if the stream cannot be opened.
     */
    public boolean loadIni(URL action_url) {

        BufferedReader in;
        try {
            in = new BufferedReader(new InputStreamReader(action_url.openStream()), 65536);
        } catch (Exception e) {
            return false;
        }

        boolean retVal = false;
        boolean serversFound = false;
        String line = null, name = null, host = null, ports = null, continent = null,
                country = null, city = null;
        int nameStart = 0, start = 0, end = 0, pos = 0;
        int textLen = 0;
        int tokenLen = 0;

        // Stops at end of input or on a read error.
        while (true) {

            // Read line.
            try {
                line = in.readLine();
            } catch (Exception e) {retVal = true;break;}
            if (line == null) {break;}

            // Verify line.
            textLen = line.length();
            if (textLen == 0) {continue;}
            // Lines starting with ';' are skipped; a line starting with '[' starts a new section
            // and is itself skipped.
            if (line.charAt(0) == ';') {continue;}
            else if (line.charAt(0) == '[') {
                // The section test compares only the first nine characters, ignoring case, so
                // "[Servers]" matches and "[other]" turns parsing off.
                if (textLen >= 9) {serversFound = (line.substring(0, 9).equalsIgnoreCase("[servers]"));}
                else {serversFound = false;}
                continue;
            } else if (serversFound == false) {continue;}

            // network = [RANDOM | name] [continent] [country] [city] [SERVER:] host:ports

            nameStart = line.indexOf('=');
            if (nameStart == -1) {
                if (Debug.enabled)
                    Debug.log("Wrong ini line: " + line);
                continue;
            }
            // Moves past '=' and any spaces, so "n0=  Net" starts the first token at "Net".
            nameStart++;

            // Skip whitespaces
            while (nameStart < textLen && line.charAt(nameStart) == ' ') {nameStart++;}
            start = end = nameStart;

            // The first token runs up to the next space and decides the format: "Random" or a
            // "name:" form.
            while (end < textLen && line.charAt(end) != ' ') {end++;}

            if (start == end) {continue;}
            name = line.substring(start, end);

            continent = country = city = null;
            // Random form: "Random", then a continent token, then the network name token; country
            // and city stay null.
            if (name.equalsIgnoreCase("Random")) {

                // Skip whitespaces
                end++;
                while (end < textLen && line.charAt(end) == ' ') {end++;}
                start = end;

                while (end < textLen && line.charAt(end) != ' ') {end++;}

                if (start == end) {
                    if (Debug.enabled) {
                        Debug.log("Wrong random line continent: " + line);
                    }
                    continue;
                }
                continent = line.substring(start, end);

                // Skip white spaces
                end++;
                while (end < textLen && line.charAt(end) == ' ') {end++;}
                start = end;

                while (end < textLen && line.charAt(end) != ' ') {end++;}

                if (start == end) {
                    if (Debug.enabled) {
                        Debug.log("Wrong random line network: " + line);
                    }
                    continue;
                }

                // network name
                name = line.substring(start, end);

            } else {

                // Named form: the network name is everything from after '=' to the first ':' in
                // the line, e.g. "n1=Net: EU, DE, Town SERVER:h1:6667GROUP:Net" gives "Net".
                start = line.indexOf(':');
                if (start == -1 || nameStart == start) {
                    if (Debug.enabled) {
                        Debug.log("Wrong line network: " + line);
                    }
                    continue;
                }
                name = line.substring(nameStart, start);

                // Skip whitespaces.
                pos = start + 1;
                while (pos < textLen && line.charAt(pos) == ' ') {pos++;}

                end = start = pos;

                while (end < textLen && line.charAt(end) != ' ') {end++;}

                if (start == end) {
                    if (Debug.enabled) {
                        Debug.log("Wrong line: " + line);
                    }
                    continue;
                }

                // The token after the name's colon; "Random" here leaves the location fields null.
                country = line.substring(start, end);

                if (country.equalsIgnoreCase("Random")) {
                    country = null;
                } else {
                    tokenLen = country.length();
                    // A trailing comma marks the token as a continent followed by more location
                    // data, e.g. "EU," gives continent "EU".
                    if (country.charAt(tokenLen - 1) == ',') {
                        continent = country.substring(0, tokenLen - 1);
                        end++;

                        // Again skip whitespaces.
                        pos = end;
                        while (pos < textLen && line.charAt(pos) == ' ') {pos++;}
                        start = end = pos;

                        while (end < textLen && line.charAt(end) != ' ') {end++;}

                        if (start == end) {
                            if (Debug.enabled) {
                                Debug.log("Wrong line: " + line);
                            }
                            continue;
                        }

                        country = line.substring(start, end);
                        // could be "SERVER:"
                        tokenLen = country.length();
                        // A second comma-ended token is the country ("DE," gives "DE"), and the
                        // city is the text from there up to the "SERVER" before the next ':'.
                        if (country.charAt(tokenLen - 1) == ',') {
                            country = country.substring(0, tokenLen - 1);
                            // here follows the city

                            pos = end;
                            while (pos < textLen && line.charAt(pos) == ' ') {pos++;}
                            start = pos;

                            end = line.indexOf(':', pos);
                            // The city must be followed by "SERVER:" with at least one character
                            // before it; otherwise the line is dropped.
                            if (end == -1 || end - 6 <= start || line.substring(end - 6, end).equalsIgnoreCase("SERVER") == false) {
                                if (Debug.enabled) {
                                    Debug.log("Wrong line host: " + line);
                                }
                                continue;
                            }

                            // Moves end back to the start of "SERVER" so the shared host parsing
                            // below finds this colon again.
                            end -= 6;
                            city = line.substring(start, end);

                            if (city.equalsIgnoreCase("Random")) {
                                city = null;
                            }

                        } else {
                            country = country.substring(0, tokenLen);
                        }
                    } else {
                        // A single token without a comma is the continent, and country is cleared.
                        continent = country.substring(0, tokenLen);
                        country = null;
                    }
                }
            }

            // line should continue with :SERVER:
            end = line.indexOf(':', end);
            // The next ':' after the location data ends the "SERVER" keyword; the host lies
            // between it and the following ':'.
            if (end == -1) {
                if (Debug.enabled) {
                    Debug.log("Wrong line host: " + line);
                }
                continue;
            }

            // In the example line this gives host "h1", which may not be empty.
            start = end + 1;
            end = line.indexOf(':', start);
            if (end == -1 || start == end) {
                if (Debug.enabled) {
                    Debug.log("Wrong line host: " + line);
                }
                continue;
            }
            host = line.substring(start, end);

            end++;

            pos = end;
            // Ports run from after the host's colon up to the first 'G' or 'g' or the end of line,
            // so "6667GROUP:Net" gives "6667".
            while (end < textLen && Character.toUpperCase(line.charAt(end)) != 'G') {
                end++;
            }

            if (pos == end) {
                if (Debug.enabled) {
                    Debug.log("Wrong line ports: " + line);
                }
                continue;
            }
            ports = line.substring(pos, end);

            // addServerTo merges a duplicate host instead of adding it; a rejected entry is only
            // logged.
            ServerEntry2 sad = new ServerEntry2(host, ports, continent, country, city);
            if (addServerTo(name, sad) == false) {
                if (Debug.enabled) {
                    Debug.log("Invalid data: " + line);
                }
            }
        }

        try {
            in.close();
        } catch (Exception e) {
        }

        return retVal;
    }

    public String getTagName() {

        return TAG_NAME;
    }

    /**
     * Emits the root tag with its version, then each unassigned server and then each network,
     * passing 1 as the second argument to each writer.
     */
    public void writeXml(PrintWriter out) {

        out.println("<" + TAG_NAME + " version=\"" + VERSION + "\">");

        // These go in front.
        if (servers != null) {
            for (int i = 0; i < servers.size(); i++) {
                ((ServerEntry2) servers.elementAt(i)).writeTo(out, 1);
            }
        }

        // And these are later.
        if (networks != null) {
            for (int i = 0; i < networks.size(); i++) {
                ((NetworkConfig) networks.elementAt(i)).write(out, 1);
            }
        }

        out.println("</" + TAG_NAME + '>');
    }

    /**
     * Returns null if the root tag is not "serverlist". Otherwise it collects "network" and
     * "server" elements, ignoring other tags and any entry whose parser returns null.
     */
    public static ServerList fromXml(AttributeReader reader) {

        // Check root.
        Markup root = reader.getRoot();
        if (root.getTag().equals(TAG_NAME) == false) {
            return null;
        }

        // Let's traverse the body.
        Vector items = reader.getBody().getItems();

        ServerList list = new ServerList();

        // Temp.
        Vector servers = new Vector();
        Vector networks = new Vector();

        for (int i = 0; i < items.size(); i++) {

            // Hits only.
            Mode mode = (Mode) items.elementAt(i);
            // Only items for which isElement() is true are treated as tags. Every other item is
            // skipped.
            if (mode.isElement() == false) {
                continue;
            }

            // Cast is valid because isElement() was checked just above.
            Markup tag = (Markup) mode;
            String s = tag.getTag();
            if (s.equals("network")) {
                NetworkConfig nr = NetworkConfig.parse(reader, tag);
                if (nr != null)
                    networks.addElement(nr);
            } else if (s.equals("server")) {
                ServerEntry2 sa = ServerEntry2.fromElement(reader, tag);
                if (sa != null)
                    servers.addElement(sa);
            }
        }

        // Return.
        if (servers.size() > 0)
            list.setServers(servers);

        // Empty results are not set, so the list's fields stay null, matching a newly built
        // ServerList.
        if (networks.size() > 0)
            list.setNetworks(networks);

        return list;
    }
}

/*
 * Checks ChannelState's mode flags and nick list on a channel built without a server connection.
 * Mode strings must follow setModeFlags, and nicks must stay sorted by rank through additions,
 * renames, op changes and removals.
 */
package app.irc;

import static org.junit.Assert.*;

import org.junit.Test;

public class ChannelStateTest {

    /**
     * Each test gets its own channel over a new, unconnected IrcConnection.
     */
    private static ChannelState channel() {
        return new ChannelState(new IrcConnection(new SettingsStore(false)), "#test");
    }

    @Test
    public void modeStringFollowsTheFlags() {
        ChannelState channel = channel();
        assertNull(channel.getModeString());
        // MODE_FLAGS and MODE_CHARS are parallel arrays, so a single flag yields "+" and its
        // letter.
        for (int i = 0; i < ChannelState.MODE_CHARS.length; i++) {
            channel.setModeFlags(ChannelState.MODE_FLAGS[i]);
            assertEquals("+" + ChannelState.MODE_CHARS[i], channel.getModeString());
        }
        channel.setModeFlags(ChannelState.MODE_BAN);
        assertEquals("+b", channel.getModeString());
        channel.setModeFlags(ChannelState.MODE_SECRET | ChannelState.MODE_KEY | ChannelState.MODE_INVITE_ONLY);
        // The letters come out in a fixed order, not in the order the flags were ORed.
        assertEquals("+iks", channel.getModeString());
        assertTrue(channel.hasMode(ChannelState.MODE_KEY | ChannelState.MODE_SECRET));
        assertFalse(channel.hasMode(ChannelState.MODE_KEY | ChannelState.MODE_LIMIT));
    }

    @Test
    public void nicksAreKeptInRankOrder() {
        ChannelState channel = channel();
        channel.addNicks(new String[] {"zed", "+vic", "@bob", "amy", "@Al"}, null);
        // Operators come first, then voiced nicks, then plain ones shown with a leading space;
        // within a rank the order ignores case.
        assertEquals("[@Al, @bob, +vic,  amy,  zed]", channel.getNickModel().toString());
        assertTrue(channel.setOp("zed", true));
        assertTrue(channel.renameNick("vic", "+vince", null));
        assertEquals("[@Al, @bob, @zed, +vince,  amy]", channel.getNickModel().toString());
        assertTrue(channel.hasNick("@BOB"));
        // The test expects false when op is asked for a nick that already has it.
        assertFalse(channel.setOp("Bob", true));
        assertTrue(channel.removeNick("amy"));
        // getNickNames drops the rank prefixes but keeps the rank order.
        assertEquals("[Al, bob, zed, vince]", channel.getNickNames().toString());
    }
}

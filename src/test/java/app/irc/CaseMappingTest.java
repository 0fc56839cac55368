/*
 * Checks CaseMapping's three modes through compare, matchScore and matchesWildcard, using the
 * public mode constants and the shared DEFAULT instance. Each test builds its input inline and
 * needs no setup.
 */
package app.irc;

import static org.junit.Assert.*;

import org.junit.Test;

public class CaseMappingTest {

    @Test
    public void compareFoldsCaseByMode() {
        CaseMapping rfc = new CaseMapping(CaseMapping.RFC1459_MODE);
        // In RFC 1459 mode, braces, bar and tilde fold to brackets, backslash and caret, so these
        // two strings compare equal.
        assertEquals(0, rfc.compare("Nick{}|~", "NICK[]\\^"));
        assertEquals(-1, rfc.compare("ab", "abc"));
        assertEquals(1, rfc.compare("b", "A"));
        // A null string compares equal to the empty one.
        assertEquals(0, rfc.compare(null, ""));

        CaseMapping strict = new CaseMapping(CaseMapping.STRICT_RFC1459_MODE);
        assertEquals(0, strict.compare("a{", "A["));
        // Strict mode folds braces but not tilde and caret, so these differ.
        assertTrue(strict.compare("a~", "a^") != 0);

        CaseMapping ascii = new CaseMapping(CaseMapping.ASCII_MODE);
        assertEquals(0, ascii.compare("NiCk", "nick"));
        // ASCII mode folds letters only.
        assertTrue(ascii.compare("{", "[") != 0);
    }

    @Test
    public void matchScoreIsTheCommonPrefixLength() {
        // The score counts the leading characters shared regardless of case: "Al" against "al"
        // gives 2.
        assertEquals(2, CaseMapping.DEFAULT.matchScore("Alice", "alfred"));
        assertEquals(3, CaseMapping.DEFAULT.matchScore("bob", "BOBBY"));
        assertEquals(0, CaseMapping.DEFAULT.matchScore("x", "bob"));
    }

    @Test
    public void wildcards() {
        CaseMapping m = CaseMapping.DEFAULT;
        assertTrue(m.matchesWildcard("Nick!user@host.example.com", "nick!*@*.example.com"));
        assertFalse(m.matchesWildcard("nick!user@host.example.org", "nick!*@*.example.com"));
        assertTrue(m.matchesWildcard("abc", "a?c"));
        assertFalse(m.matchesWildcard("ab", "a?c"));
        assertFalse(m.matchesWildcard("abcd", "abc"));
        // A pattern without stars must cover the whole string, and an empty pattern matches no
        // non-empty string.
        assertFalse(m.matchesWildcard("abc", ""));
        // a trailing '*' also matches once the string is used up
        assertTrue(m.matchesWildcard("a", "a*"));
        assertTrue(m.matchesWildcard("ab", "a*b*"));
        assertTrue(m.matchesWildcard("a", "a**"));
        assertTrue(m.matchesWildcard("abc", "*"));
    }

    @Test
    public void trailingStarRunMatchesTheRest() {
        assertTrue(CaseMapping.DEFAULT.matchesWildcard("abc", "a**"));
        // The star takes "b" and the question mark takes "c".
        assertTrue(CaseMapping.DEFAULT.matchesWildcard("abc", "a*?"));
    }
}

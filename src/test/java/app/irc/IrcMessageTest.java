/*
 * Checks that a lone colon ending an IRC line parses as an empty last parameter.
 */
package app.irc;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class IrcMessageTest {
	@Test
	public void loneColonAtTheEndIsAnEmptyParameter() {
		IrcMessage m = new IrcMessage(":nick!u@h TOPIC #c :");
		assertArrayEquals(new String[] { "#c", "" }, m.getParamArray(3));
	}
}

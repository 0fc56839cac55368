/*
 * Checks that MutableByte values sort by signed numeric value, and that XmlEscaper.evaluate
 * reports errors through a MutableString out-parameter.
 */
package app.value;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class ValueTest {

    @Test
    public void mutableBytesSortAscending() {
        MutableByte[] values={new MutableByte((byte)5),new MutableByte((byte)-3),new MutableByte((byte)0)};
        Arrays.sort(values);
        assertEquals("[-3, 0, 5]",Arrays.toString(values));
    }

    @Test
    public void unclosedBracketIsAnError() {
        MutableString error=new MutableString();
        // A null result marks failure, with the message written into the passed holder.
        assertNull(XmlEscaper.evaluate("(2 + 3",error));
        assertEquals("Wrong bracket!",error.getValue());
        // The same error holder is reused here, and only the numeric result is checked.
        assertEquals(5.0,XmlEscaper.evaluate("(2 + 3)",error).doubleValue(),0.0);
    }
}

/*
 * Checks CmdSplitter.split: quotes and backslashes group words, null gives an empty array, and an
 * unclosed quote throws ParseException.
 */
package os.tools.utils.cmdsplitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CmdSplitterTest {
    @Test
    public void splitsOnSpacesHonouringQuotesAndEscapes() throws Exception {
        assertArrayEquals(new String[] { "a", "b cd", "e f", "g h" },
                CmdSplitter.split("a 'b c'd  \"e f\" g\\ h"));
        assertArrayEquals(new String[0], CmdSplitter.split(null));
    }

    @Test
    public void unterminatedQuoteIsAnError() {
        try {
            CmdSplitter.split("echo 'open");
            fail("no ParseException");
        } catch (CmdSplitter.ParseException expected) {
        }
    }
}

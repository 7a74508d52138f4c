/*
 * Escapes a field holding a bar and a backslash, then checks the tokenizer splits only at the
 * unescaped bar and restores the original text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EscapingTest {
    @Test
    public void escapedBarsSurviveTokenizing() {
        String field = StringUtils.escape("a|b\\c", "|");
        assertEquals("a\\|b\\\\c", field);
        Tokenizer t = new Tokenizer(field + "|next");
        assertEquals("a|b\\c", t.nextToken());
        assertEquals("next", t.nextToken());
    }
}

/*
 * Checks one notation string against the six note names the parser must return for it, in order.
 */
package app.instrument;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class NotationParserTest {
    @Test
    public void octaveMarksAndRestsBecomeNoteNames() {
        assertEquals(Arrays.asList("B3", "C#4", "D5", "G6", "X4", "C#2"),
                new NotationParser().parseNotation(" ,n S r' M#'' - ,,S"));
    }
}

/*
 * Checks the text forms of level keys and records. A key reads as name@number and prints the same
 * way. A record parses from a dash-separated string under its key and prints back unchanged, and a
 * name holding the @ separator is refused with a RuntimeException.
 */
package net.alromex.engine.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelRecordTest {

    @Test
    public void keysAndRecordsReadTheirTextForms() {
        LevelKey key = new LevelKey("cg1-0@3");
        assertEquals(new LevelKey("cg1-0", 3), key);
        assertEquals("cg1-0@3", key.toString());

        LevelRecord record = LevelRecord.parse(key, "3-10-2");
        assertTrue(record.isActive());
        // The middle field of "3-10-2" is the second number.
        assertEquals(10, record.getSecondNumber());
        assertEquals("3-10-2", record.toString());
        assertEquals(key, record.toLevelKey());
    }

    @Test(expected = RuntimeException.class)
    public void nameWithSeparatorIsRejected() {
        new LevelKey("a@b", 1);
    }
}

/*
 * Checks the text and serialized forms of level keys and records. A key reads and prints as
 * name@number, and a record parses from a key plus a dashed string and prints that string back. A
 * key must survive Java serialization with equality intact, and a name containing the @ separator
 * is refused.
 */
package net.alromex.engine.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LevelRecordTest {

    @Test
    public void keysAndRecordsReadTheirTextForms() {
        LevelKey key = new LevelKey("cg1-0@3");
        assertEquals(new LevelKey("cg1-0", 3), key);
        assertEquals("cg1-0@3", key.toString());

        // The record text holds three dashed numbers; getSecondNumber gives the middle one, 10.
        LevelRecord record = LevelRecord.parse(key, "3-10-2");
        assertTrue(record.isActive());
        assertEquals(10, record.getSecondNumber());
        assertEquals("3-10-2", record.toString());
        assertEquals(key, record.toLevelKey());
    }

    @Test
    public void aKeyReadsBackFromItsSerializedForm() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new LevelKey("cg1-0", 3));
        }
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(new LevelKey("cg1-0", 3), read);
    }

    @Test(expected = RuntimeException.class)
    public void nameWithSeparatorIsRejected() {
        new LevelKey("a@b", 1);
    }
}

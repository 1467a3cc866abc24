/*
 * Starts the game with no TennisData4 store and reads the single record it writes: a flag byte,
 * the money as an int and the start time as a long, 13 bytes in all. The time taken just before
 * start gives a lower bound for the stored start time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** With no record store, the first run writes the default record. */
public class RecordTest {

    @Test
    public void firstRunWritesTheDefaults() throws Exception {
        long before = System.currentTimeMillis();
        GameHarness.startAtTitle("pt");
        RecordStore store = RecordStore.openRecordStore("TennisData4", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("flag byte, money, start time", 13, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        // read() returns one unsigned byte, here the flag byte.
        assertEquals("music and save on", 3, in.read());
        assertEquals(0, in.readInt());
        // The start time is stored in milliseconds, so it must lie between the two clock readings.
        long start = in.readLong();
        assertTrue(start >= before && start <= System.currentTimeMillis());
    }
}

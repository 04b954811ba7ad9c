/*
 * Tests EntryList's generated protobuf code: parsing through PARSER, writing back with
 * toByteArray, merging through a builder, and what a builder keeps when the input ends early. Each
 * test starts from fixed wire bytes and checks counts and exact bytes, so any change to field
 * order, unknown-field handling or builder copying shows up here.
 */
package app.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;

public class EntryListTest {
    // Two entries (field 1), then an unknown field 2 = 7.
    private static final byte[] TWO = {0x0A, 0x03, 0x0A, 0x01, 0x61, 0x0A, 0x02, 0x08, 0x05, 0x10, 0x07};

    @Test
    public void parsesAndWritesBackTheSameBytes() throws Exception {
        EntryList list = EntryList.PARSER.parseFrom(TWO);
        assertEquals(2, list.getEntriesCount());
        assertArrayEquals(new byte[] {0x0A, 0x01, 0x61}, list.getEntries().get(0).toByteArray());
        // Writing back must reproduce the input byte for byte, so the unknown field is kept and
        // written after the entries rather than dropped.
        assertArrayEquals(TWO, list.toByteArray());
    }

    @Test
    public void mergingAppendsWithoutChangingTheBuiltMessages() throws Exception {
        EntryList one = EntryList.PARSER.parseFrom(new byte[] {0x0A, 0x00});
        EntryList two = EntryList.PARSER.parseFrom(TWO);
        // newBuilder(one) starts from one's entries, and mergeFrom(two) appends two's entries
        // after them. The merged bytes are one's bytes followed by TWO, so the unknown field comes
        // along too.
        EntryList merged = EntryList.newBuilder(one).mergeFrom(two).build();
        assertEquals(3, merged.getEntriesCount());
        // The source messages keep their counts, so building the merged list must not have added
        // entries to the lists of one or two.
        assertEquals(1, one.getEntriesCount());
        assertEquals(2, two.getEntriesCount());
        assertArrayEquals(new byte[] {0x0A, 0x00, 0x0A, 0x03, 0x0A, 0x01, 0x61, 0x0A, 0x02, 0x08, 0x05, 0x10, 0x07},
                merged.toByteArray());
    }

    @Test
    public void truncatedInputKeepsTheEntriesReadBeforeIt() {
        EntryList.Builder builder = EntryList.newBuilder();
        try {
            // The first entry is complete, but the second declares a length the input does not
            // hold, so parsing fails partway through.
            builder.mergeFrom(new byte[] {0x0A, 0x00, 0x0A, 0x05, 0x08});
            fail();
        } catch (InvalidProtocolBufferException expected) {
        }
        // The builder still holds the entry it read before the failure and builds from it; the
        // failed parse does not roll it back.
        assertEquals(1, builder.build().getEntriesCount());
    }
}

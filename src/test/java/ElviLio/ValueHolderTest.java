/*
 * Tests that ValueHolder round-trips each typed value it offers: time, key id, bytes, string, bool
 * and seconds. Each case builds a holder through a helper that fixes tag 9 and a type code, writes
 * with a typed setter or raw setData, then reads back or checks toString. The last case checks
 * that reading or writing through a mismatched type throws ValueException.
 */
package ElviLio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import org.junit.jupiter.api.Test;

class ValueHolderTest {

    /**
     * The type code must be set before any data, because the getters and setters check it against
     * the declared type, as the last test shows.
     */
    private static ValueHolder holder(int type) {
        ValueHolder holder = new ValueHolder();
        holder.setType(9, type);
        return holder;
    }

    @Test
    void timeRoundTripsAndDefaultsWithoutData() {
        ValueHolder time = holder(2);
        // With no data written yet, the holder reads back ValueUtil.defaultTime() instead of
        // throwing.
        assertEquals(ValueUtil.defaultTime(), time.getTime());
        long millis = Instant.parse("2024-01-01T10:00:00Z").toEpochMilli();
        time.setTime(millis);
        assertEquals(millis, time.getTime());
        assertEquals(millis, time.getTime(), "a second read starts from the beginning again");
    }

    @Test
    void keyIdAndBytesRoundTrip() {
        byte[] data = { 1, 2, 3, 4, 5 };
        ValueHolder keyId = holder(3);
        // Only the first 3 of the 5 bytes are kept, so the length argument bounds what is stored.
        keyId.setKeyId(data, 3);
        assertArrayEquals(new byte[] { 1, 2, 3 }, keyId.getKeyId());
        ValueHolder bytes = holder(4);
        bytes.setBytes(data, 5);
        assertArrayEquals(data, bytes.getBytes());
        assertEquals(5, bytes.getBytesLength());
    }

    @Test
    void stringBoolAndSecondsReadTheHeldData() {
        ValueHolder string = holder(1);
        byte[] text = "héllo".getBytes(StandardCharsets.UTF_8);
        string.setData(text, text.length);
        assertEquals("héllo", string.getString());
        ValueHolder bool = holder(5);
        assertFalse(bool.getBool());
        bool.setData(new byte[] { 1 }, 1);
        assertTrue(bool.getBool());
        ValueHolder seconds = holder(6);
        // These bytes, high byte first, form 0xFFFFFFFE, which getSeconds returns as the signed
        // int -2.
        seconds.setData(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE }, 4);
        assertEquals(-2, seconds.getSeconds());
    }

    @Test
    void toStringRendersTheTagThenTheTypedLine() {
        ValueHolder time = holder(2);
        time.setTime(Instant.parse("2024-01-01T10:00:00Z").toEpochMilli());
        assertEquals("Tag: 9\r\n\tTime: 01-Jan-2024 10:00:00", time.toString());
        ValueHolder keyId = holder(3);
        keyId.setKeyId(new byte[] { 0x0A, (byte) 0xBC }, 2);
        assertEquals("Tag: 9\r\n\tKeyId: 0ABC", keyId.toString());
        ValueHolder seconds = holder(6);
        seconds.setData(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE }, 4);
        // toString shows the same bits as unsigned: 2^32 - 2 = 4294967294.
        assertTrue(seconds.toString().endsWith("Time(seconds): 4294967294"));
        ValueHolder bool = holder(5);
        // Retagging to 2 with the flag adds the "(flagged)" suffix, and a bool with no data prints
        // False.
        bool.setTypeFlagged(2, 5, true);
        assertEquals("Tag: 2 (flagged)\r\n\tBool: False", bool.toString());
    }

    @Test
    void accessOfAnotherTypeIsRefused() {
        ValueHolder time = holder(2);
        ValueException error = assertThrows(ValueException.class, time::getString);
        assertEquals(111, error.getCode());
        assertThrows(ValueException.class, () -> time.setBytes(new byte[1], 1));
    }
}

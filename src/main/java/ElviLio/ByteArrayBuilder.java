package ElviLio;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer; text is appended as UTF-8.
 */
public class ByteArrayBuilder {

    private byte[] buffer = new byte[64];
    private int length;

    public void reset() {
        length = 0;
    }

    public void append(byte[] data, int offset, int count) {
        if (length + count > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + count));
        }
        System.arraycopy(data, offset, buffer, length, count);
        length += count;
    }

    public void append(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        append(data, 0, data.length);
    }

    public void append(char value) {
        append(String.valueOf(value));
    }

    /**
     * Appends the decimal text of the value.
     */
    public void append(long value) {
        append(Long.toString(value));
    }

    /**
     * Returns the internal buffer; only its first {@link #getLength()} bytes are used.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public int getLength() {
        return length;
    }

    public String asString() {
        return new String(buffer, 0, length, StandardCharsets.UTF_8);
    }
}

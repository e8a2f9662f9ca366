package ElviLio;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A tagged value: its data and a big-endian read position.
 */
public class ValueBase {

    /**
     * Where {@link #toString()} renders the value.
     */
    protected ByteArrayBuilder out = new ByteArrayBuilder();

    private int tag;
    private boolean flagged;
    private byte[] data = Bytes.EMPTY;
    private int position;
    private boolean changed;

    public void setTag(int tag) {
        setTagFlagged(tag, false);
    }

    public void setTagFlagged(int tag, boolean flagged) {
        this.tag = tag;
        this.flagged = flagged;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return data.length;
    }

    /**
     * Sets the data to the first {@code length} bytes of the array.
     */
    public void setData(byte[] data, int length) {
        this.data = Arrays.copyOf(data, length);
        this.position = 0;
    }

    public void resetPosition() {
        position = 0;
    }

    public boolean canReadLong() {
        return data.length - position >= 8;
    }

    public long readLong() {
        return readNumber(8);
    }

    /**
     * Reads a big-endian number of {@code byteCount} bytes.
     */
    public int readInt(int byteCount) {
        return (int) readNumber(byteCount);
    }

    private long readNumber(int byteCount) {
        long value = 0;
        for (int i = 0; i < byteCount; i++) {
            value = (value << 8) | (data[position++] & 0xFF);
        }
        return value;
    }

    /**
     * Writes the time as the 8 bytes that {@link #readLong()} reads.
     */
    protected void encodeTime(ByteArrayBuilder builder, long time) {
        builder.append(ByteBuffer.allocate(8).putLong(time).array(), 0, 8);
    }

    public void markChanged() {
        changed = true;
    }

    @Override
    public String toString() {
        out.reset();
        out.append("Tag: ");
        out.append(tag);
        if (flagged) {
            out.append(" (flagged)");
        }
        return out.asString();
    }
}

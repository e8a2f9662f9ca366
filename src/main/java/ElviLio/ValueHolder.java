package ElviLio;

/**
 * The holder of the value of different types.
 *
 */
public class ValueHolder extends ValueBase {

    /**
     * Scratch buffer for decoding string values.
     */
    private ByteArrayBuilder buffer;

    /**
     * The type of current holder.
     */
    private int valueType;

    protected int indentLevel;

    /**
     * Default constructor.
     */
    public ValueHolder() {
        buffer = new ByteArrayBuilder();
        valueType = 0;
        indentLevel = 1;
    }

    /**
     * Set the value type.
     *
     * @param type types: <br>
     *             1 string<br>
     *             2 time<br>
     *             3 key id<br>
     *             4 bytes<br>
     *             5 bool<br>
     *             6 time in seconds<br>
     */
    public void setType(int tag, int type) {
        setTag(tag);
        valueType = type;
    }

    /**
     * Same as setType, but the tag is set together with a flag.
     */
    public void setTypeFlagged(int tag, int type, boolean flag) {
        this.setTagFlagged(tag, flag);
        valueType = type;
    }

    /**
     * Return the string value of the current holder.
     *
     * @return The string.
     */
    public String getString() {
        this.checkType(1);
        // The scratch buffer is shared by all calls, so it is reset before each decode.
        buffer.reset();
        ValueUtil.appendString(buffer, this.getData(), 0, this.getLength());

        return buffer.asString();
    }

    /**
     * Return the long(time) value of the current holder.
     *
     * @return The time value.
     */
    public long getTime() {
        this.checkType(2);
        this.resetPosition();
        // If no long can be read, the default time is returned instead of failing.
        return this.canReadLong()
                ? this.readLong()
                : ValueUtil.defaultTime();
    }

    public void setTime(long value) {
        ByteArrayBuilder buf = new ByteArrayBuilder();

        // A type mismatch throws here, before setData is reached.
        this.checkType(2);

        encodeTime(buf, value);

        setData(buf.getBuffer(), buf.getLength());
        markChanged();
    }

    /**
     * Return the int value of the current holder.
     *
     * @return The seconds.
     */
    public int getSeconds() {
        this.checkType(6);
        this.resetPosition();
        // Reads a 4-byte int. toString masks it to print it as unsigned, so -1 shows as
        // 4294967295.
        return readInt(4);
    }

    /**
     * Return the key id of the current holder.
     *
     * @return The byte array of the keyId value.
     */
    public byte[] getKeyId() {
        this.checkType(3);
        return getData();
    }
    public void setKeyId(byte[] data, int len) {
        checkType(3);
        setData(data, len);
        markChanged();
    }

    /**
     * Return the bytes value of current holder.
     *
     * @return The byte array of value.
     */
    public byte[] getBytes() {
        this.checkType(4);
        return this.getData();
    }

    /**
     * Return the Length of the bytes.
     *
     * @return The length of bytes.
     */
    public int getBytesLength() {
        this.checkType(4);
        return this.getLength();
    }

    public void setBytes(byte[] data, int len) {
        checkType(4);
        setData(data, len);
        markChanged();
    }

    /**
     * Return the boolean value of the holder.
     *
     * @return The boolean value.
     */
    public boolean getBool() {
        this.checkType(5);
        // Empty data is false. Bytes are signed, so 0x80 to 0xFF count as false too.
        return this.getLength() >= 1 && this.getData()[0] > 0;
    }

    /**
     * Check the buffer type is the type or not.
     *
     * @param type The type is checking.
     */
    private void checkType(int type) throws ValueException {
        // Every typed accessor goes through here and throws ValueException 111 when the stored
        // type differs.
        if (type != valueType) {
            throw new ValueException(
                    111, "The value type is not match.");
        }
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // super.toString() fills this.out, and this method appends to it. The line break is
        // followed by indentLevel tabs, one by default.
        super.toString();
        this.out.append("\r\n");
        int i = this.indentLevel;
        while (i-- > 0) {
            this.out.append('\t');
        }
        switch (valueType) {
            case 1:
                this.out.append("String: ");
                this.out.append(this.getString());
                break;
            case 2:
                this.out.append("Time: ");
                ValueUtil.formatDate(this.getTime(), "dd-MMM-yyyy HH:mm:ss", this.out);
                break;
            case 3:
                this.out.append("KeyId: ");
                // The key id is always printed with a length of 8.
                ValueUtil.appendHex(this.getKeyId(), 8, this.out);
                break;
            case 4:
                this.out.append("Bytes: ");
                ValueUtil.appendHex(this.getBytes(), this.getBytesLength(), this.out);
                break;
            case 5:
                this.out.append("Bool: ");
                this.out.append(this.getBool() ? "True" : "False");
                break;
            case 6:
                this.out.append("Time(seconds): ");
                this.out.append(this.getSeconds() & 0xFFFFFFFFL);
                break;
            default:
                this.out.append("Unknown value type");
                break;
        }
        return this.out.asString();
    }
}

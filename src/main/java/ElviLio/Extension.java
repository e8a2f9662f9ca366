package ElviLio;

/**
 * One TLS hello extension: its type and its data.
 */
class Extension {

    final int type;
    final byte[] data;

    Extension(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Reads the data as a one-byte length followed by 16-bit values.
     */
    int[] toIntArray() {
        ByteStream bs = new ByteStream(data);
        int[] values = new int[(bs.readByte() & 0xFF) / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = bs.readUInt16();
        }
        return values;
    }
}

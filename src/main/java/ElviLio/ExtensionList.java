package ElviLio;

import java.util.ArrayList;

/**
 * The extensions block of a TLS hello.
 */
class ExtensionList extends ArrayList<Extension> {

    /**
     * Reads the 16-bit block length and the (type, length, data) entries of the block.
     */
    void parse(ByteStream bs) {
        ByteStream block = new ByteStream(bs.readBytes(bs.readUInt16()));
        while (block.available() >= 4) {
            int type = block.readUInt16();
            add(new Extension(type, block.readBytes(block.readUInt16())));
        }
    }

    Extension find(int type) {
        for (Extension extension : this) {
            if (extension.type == type) {
                return extension;
            }
        }
        return null;
    }

    /**
     * Writes the block as {@link #parse} reads it; no bytes for an empty list.
     */
    byte[] serialize() {
        if (isEmpty()) {
            return Bytes.EMPTY;
        }
        ByteStream block = new ByteStream();
        for (Extension extension : this) {
            block.writeUInt16(extension.type);
            block.writeUInt16(extension.data.length);
            block.writeBytes(extension.data);
        }
        byte[] entries = block.toByteArray();
        ByteStream bs = new ByteStream();
        bs.writeUInt16(entries.length);
        bs.writeBytes(entries);
        return bs.toByteArray();
    }
}

/*
 * Holds the fields of a hello handshake message and converts them to and from bytes in one fixed
 * field order. parse reads from an offset held in position[0] and advances it past the consumed
 * bytes. serialize writes the same fields in the same order, recomputing each length prefix from
 * the arrays. The constructor fills every field with an empty value so a fresh instance serializes
 * without null checks. getSupportedVersions prefers extension 43 and otherwise derives a list from
 * protocolVersion.
 */
package ElviLio;

class HelloMessage {
    public int protocolVersion;
    public byte[] random;
    public byte[] sessionId;
    public int[] cipherSuites;
    public byte[] compressionMethods;
    public ExtensionList extensions;
    public byte[] extraBytes;


    public HelloMessage(){
        this.protocolVersion = 0;
        this.random = Bytes.EMPTY;
        this.sessionId = Bytes.EMPTY;
        this.cipherSuites = new int[] {};
        this.compressionMethods = new byte[] {};
        this.extensions = new ExtensionList();
        this.extraBytes = Bytes.EMPTY;
    }

    /**
     * position is a one-element in-out offset: reading starts at position[0], and on return the
     * value has grown by the number of bytes read.
     */
    public void parse(byte[] data, int[] position) {
        ByteStream bs = new ByteStream(data,position[0],data.length-position[0]);
        protocolVersion = bs.readUInt16();
        random = bs.readBytes(32);
        sessionId = bs.readBytes(bs.readByte());
        // The prefix counts bytes and each suite takes two, so a prefix of 6 yields three suites.
        cipherSuites = new int[bs.readUInt16()/2];
        for(int i=0;i<cipherSuites.length;i++){
            cipherSuites[i] = bs.readUInt16();
        }
        compressionMethods = new byte[bs.readByte()];
        for (int i = 0; i < compressionMethods.length; i++) {
            compressionMethods[i] = bs.readByte();
        }
        // Extensions are read only when at least two bytes remain; otherwise the list keeps its
        // current contents.
        if(bs.available()>=2){
            this.extensions.parse(bs);
        }
        // The stream position counts from the slice start, so it is added to the caller's offset.
        position[0] += bs.getPosition();
    }


    public byte[] serialize() {
        ByteStream bs = new ByteStream();
        bs.writeUInt16(protocolVersion);
        bs.writeBytes(random);
        // A null and an empty session id are both written as a single zero length byte.
        if (sessionId != null && sessionId.length > 0) {
            bs.writeUInt8(sessionId.length);
            bs.writeBytes(sessionId);
        } else {
            bs.writeUInt8(0);
        }
        // The prefix is a byte count, e.g. three suites write 6.
        bs.writeUInt16(cipherSuites.length * 2);
        for (int i = 0; i < cipherSuites.length; i++) {
            bs.writeUInt16(cipherSuites[i]);
        }
        bs.writeUInt8(compressionMethods.length);
        for (int i = 0; i < compressionMethods.length; i++) {
            bs.writeByte(compressionMethods[i]);
        }
        // The extension block is always appended, even when parse skipped it.
        bs.writeBytes(extensions.serialize());
        return bs.toByteArray();
    }

    // 771 = TLS 1.2, 770 = TLS 1.1, 769 = TLS 1.0, 768 = SSL 3.0; extension 43 lists supported versions
    public int[] getSupportedVersions() {
        Extension ext = this.extensions.find(43);
        if (ext != null) {
            return ext.toIntArray();
        }
        // Any value of 771 or above gets the full list; a value below 768 gives an empty array.
        if (protocolVersion >= 771) {
            return new int[] { 771, 770, 769, 768 };
        }
        if (protocolVersion == 770) {
            return new int[] { 770, 769, 768 };
        }
        if (protocolVersion == 769) {
            return new int[] { 769, 768 };
        }
        if (protocolVersion == 768) {
            return new int[] { 768 };
        }
        return new int[] {};
    }
}

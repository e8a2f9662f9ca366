/*
 * Tests four helpers: HelloMessage parsing and re-serializing a TLS ClientHello body,
 * EncodingWriter turning text into bytes in a chosen charset, OidMappings lookups between OIDs and
 * algorithm names, and UriWrapper normalizing URIs and resolving ports. The clientHello builder
 * supplies the message body for both hello tests, which parse it and check that serializing gives
 * the same bytes back.
 */
package ElviLio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ByteHelpersTest {

    /** A ClientHello body: version, random, session id, two suites, one compression method, then extensions. */
    private static byte[] clientHello(int version, byte[] extensions) {
        // The layout is a 2-byte version, a 32-byte zero random, a length-prefixed session id, the
        // suite list, the compression list, then the extension block.
        ByteStream hello = new ByteStream();
        hello.writeUInt16(version);
        hello.writeBytes(new byte[32]);
        hello.writeUInt8(3);
        hello.writeBytes(new byte[] { 7, 8, 9 });
        // The suite list length counts bytes, so 4 covers the two 16-bit suites that follow.
        hello.writeUInt16(4);
        hello.writeUInt16(0x1301);
        hello.writeUInt16(0xC02F);
        hello.writeUInt8(1);
        hello.writeByte(0);
        // Extensions are appended raw, so the caller's bytes must carry their own 2-byte total
        // length, or be empty to leave the block out.
        hello.writeBytes(extensions);
        return hello.toByteArray();
    }

    @Test
    void helloMessageParsesAndSerializesAClientHello() {
        // The total is 14 bytes: extension 43, the TLS supported_versions extension, is 9 bytes
        // (type, length 5, a list length of 4, then 0x0304 and 0x0303), and extension 0 is 5 bytes
        // with one data byte.
        byte[] extensions = { 0, 14, 0, 43, 0, 5, 4, 3, 4, 3, 3, 0, 0, 0, 1, 42 };
        byte[] body = clientHello(0x0303, extensions);
        // The body sits at offset 4 with 2 spare bytes after it, so the test checks that parsing
        // starts at the given position and stops at the body's end rather than at the array's end.
        byte[] data = new byte[body.length + 6];
        System.arraycopy(body, 0, data, 4, body.length);
        int[] position = { 4 };
        HelloMessage hello = new HelloMessage();
        hello.parse(data, position);
        // parse advances the one-element position array in place, past the body and not into the
        // trailing bytes.
        assertEquals(4 + body.length, position[0]);
        assertEquals(771, hello.protocolVersion);
        assertArrayEquals(new byte[] { 7, 8, 9 }, hello.sessionId);
        assertArrayEquals(new int[] { 0x1301, 0xC02F }, hello.cipherSuites);
        assertArrayEquals(new int[] { 772, 771 }, hello.getSupportedVersions());
        // serialize returns just the body, without the surrounding padding.
        assertArrayEquals(body, hello.serialize());
    }

    @Test
    void helloWithoutExtensionsDerivesVersionsFromTheProtocolVersion() {
        byte[] body = clientHello(771, new byte[0]);
        HelloMessage hello = new HelloMessage();
        int[] position = { 0 };
        hello.parse(body, position);
        assertEquals(body.length, position[0]);
        // With no supported_versions extension, the versions run down from protocolVersion to 768
        // (0x0300): 771 gives four entries and 769 gives two.
        assertArrayEquals(new int[] { 771, 770, 769, 768 }, hello.getSupportedVersions());
        assertArrayEquals(body, hello.serialize());
        hello.protocolVersion = 769;
        assertArrayEquals(new int[] { 769, 768 }, hello.getSupportedVersions());
        hello.protocolVersion = 0x0200;
        // A version of 0x0200 is below 768, so the list is empty.
        assertArrayEquals(new int[0], hello.getSupportedVersions());
    }

    private static byte[] encode(EncodingWriter writer, ByteArrayOutputStream sink, String text) throws Exception {
        // Resetting the sink makes each call return only this text's bytes, and the flush pushes
        // out anything the writer still holds.
        sink.reset();
        writer.write(text);
        writer.flush();
        return sink.toByteArray();
    }

    @Test
    void encodingWriterWritesInItsCharset() throws Exception {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        EncodingWriter utf8 = new EncodingWriter("UTF-8", sink::write);
        assertArrayEquals("grüß €".getBytes(StandardCharsets.UTF_8), encode(utf8, sink, "grüß €"));
        EncodingWriter latin1 = new EncodingWriter(16, "ISO-8859-1", sink::write);
        // 'é' is 0xE9 in ISO-8859-1, and '€' has no mapping there, so it comes out as '?'.
        assertArrayEquals(new byte[] { 'a', (byte) 0xE9, '?' }, encode(latin1, sink, "aé€"));
        char[] longText = new char[5000];
        Arrays.fill(longText, 'x');
        // The 5000-character text is far longer than the 16 passed above, and it must still come
        // out whole after the flush.
        assertEquals(new String(longText), new String(encode(latin1, sink, new String(longText)), StandardCharsets.ISO_8859_1));
    }

    @Test
    void oidMappingsMapBothWaysAndRefuseUnknownHashes() {
        // A signature OID (SHA-256 with RSA) maps to its hash name.
        assertEquals("sha256", OidMappings.hashNameFromOid("1.2.840.113549.1.1.11"));
        // Name lookups accept differing case and hyphens: "SHA-384" and "sha1" both resolve.
        assertEquals("2.16.840.1.101.3.4.2.2", OidMappings.oidFromHashName("SHA-384"));
        assertEquals("1.3.14.3.2.26", OidMappings.oidFromHashName("sha1"));
        assertEquals("RSAES-OAEP", OidMappings.keyEncryptionFromOid("1.2.840.113549.1.1.7"));
        assertEquals("RSAES-PKCS1-v1_5", OidMappings.keyEncryptionFromOid("1.2.840.113549.1.1.1"));
        assertEquals("RSASSA-PSS", OidMappings.signatureSchemeFromOid("1.2.840.113549.1.1.10"));
        assertEquals(256, OidMappings.cipherKeyBitsFromOid("2.16.840.1.101.3.4.1.42"));
        // An unknown cipher OID gives -1 instead of throwing.
        assertEquals(-1, OidMappings.cipherKeyBitsFromOid("1.2.3"));
        // Unknown hashes throw ValueException with code 508 in both directions, while the try
        // variant below returns an empty string instead.
        assertEquals(508, assertThrows(ValueException.class, () -> OidMappings.hashNameFromOid("1.2.3")).getCode());
        assertEquals(508, assertThrows(ValueException.class, () -> OidMappings.oidFromHashName("md4")).getCode());
        assertEquals("", OidMappings.tryHashNameFromOid("1.2.3"));
    }

    @Test
    void uriWrapperNormalizesAndKnowsDefaultPorts() throws URISyntaxException {
        UriWrapper uri = new UriWrapper("HTTPS://User@Example.COM/a/./b/../c?q=1#frag");
        // Dot segments are removed, while scheme, user and host keep their case.
        assertEquals("HTTPS://User@Example.COM/a/c?q=1#frag", uri.toUriString());
        assertEquals("HTTPS://User@Example.COM/a/c", uri.getStrippedUri());
        assertEquals("User@Example.COM", uri.getOriginalAuthority());
        // The scheme is matched without regard to case, so HTTPS still defaults to 443.
        assertEquals(443, uri.getEffectivePort(), "schemes are case-insensitive");
        // Percent escapes in the authority are kept as written, not decoded.
        assertEquals("Us%65r@Example.COM", new UriWrapper("http://Us%65r@Example.COM/").getOriginalAuthority());
        UriWrapper ssh = new UriWrapper("ssh://host/x");
        assertEquals(22, ssh.getEffectivePort());
        assertTrue(ssh.isDefaultPort());
        UriWrapper http = new UriWrapper("http://host:8080/x");
        assertEquals(8080, http.getEffectivePort());
        assertFalse(http.isDefaultPort());
        assertEquals("ftp://host/p", UriWrapper.normalizeUri("ftp://host/p?x#y"));
        // A host containing a space cannot be parsed, and normalizeUri gives an empty string
        // rather than throwing.
        assertEquals("", UriWrapper.normalizeUri("http://bad host/"));
    }
}

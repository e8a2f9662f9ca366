package ElviLio;

/**
 * Shared byte array constants.
 */
final class Bytes {

    static final byte[] EMPTY = new byte[0];

    private Bytes() {
    }
}

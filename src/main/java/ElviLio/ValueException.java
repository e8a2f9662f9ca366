package ElviLio;

/**
 * An error with a numeric code.
 */
public class ValueException extends RuntimeException {

    private final int code;

    public ValueException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Returns the error code.
     */
    public int getCode() {
        return code;
    }
}

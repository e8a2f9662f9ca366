package ElviLio;

/**
 * Shared constant values.
 */
public final class Defaults {

    /**
     * The value of a cell that holds nothing.
     */
    public static final Row EMPTY_VALUE = new RowBuffer("", null, null);

    private Defaults() {
    }
}

package ElviLio;

/**
 * A result that values can be added to.
 */
public interface ResultHandle extends Row {
    void addValue(Row value);
}

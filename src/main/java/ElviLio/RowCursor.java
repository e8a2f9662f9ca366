package ElviLio;

/**
 * A cursor over the rows of a source.
 */
public interface RowCursor {
    boolean next() throws Exception;

    int getColumnCount();

    void close() throws Exception;
}

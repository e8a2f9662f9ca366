package ElviLio;

/**
 * A source that gives one row per fetch.
 */
public interface RowSource {
    void prepare(ExecContext context) throws Exception;

    Row fetch(StatementRequest request) throws Exception;

    void release() throws Exception;

    Connection2[] getFields();

    ColumnInfo getColumnInfo(int flags, int index);
}

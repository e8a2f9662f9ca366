/*
 * Turns a subclass-supplied row cursor into rows for this result. prepare stores the context, runs
 * the base prepare, closes any earlier cursor and calls configure, then builds the column metadata
 * and a placeholder row once. Each fetch opens the cursor lazily, builds one row per cursor step,
 * and returns the placeholder when there is no cursor or it runs out. prepare must run before
 * fetch, getFields or getColumnInfo, because those read the columns and context it sets. release
 * closes the cursor before the base release.
 */
package ElviLio;

import java.sql.Types;

public abstract class AbstractColumnSource extends AbstractResult implements RowSource{
    private ResultHandle emptyResult;
    private RowCursor cursor;
    private ColumnInfo[] columns;
    private ExecContext context;

    protected AbstractColumnSource(String source, Connection2 connection2) {
        super(source, connection2);
    }

    private void reopen(ExecContext context) throws Exception {
        // Closing first drops any cursor left from an earlier prepare, so the next fetch creates a
        // new one under the new configuration.
        closeCursor();
        configure(context);
    }
    protected abstract void configure(ExecContext context) throws Exception;

    private void openCursor(StatementRequest request) throws Exception {
        // A cursor is created only when none is open, so repeated fetch calls keep reading the
        // same cursor; createCursor may return null, which fetch treats as no rows.
        if (this.cursor == null) {
            this.cursor = createCursor(request);
        }
    }
    protected abstract RowCursor createCursor(StatementRequest request) throws Exception;

    protected void closeCursor() throws Exception {
        if (this.cursor != null)
            this.cursor.close();
        // Clearing the field makes the next openCursor call createCursor again with that call's
        // request.
        this.cursor = null;
    }

    private void initColumns() throws Exception {
        // Built only once: later prepare calls reuse the first column array and placeholder row.
        if (this.columns == null)
            this.columns = buildColumns();
        if (this.emptyResult == null) {
            // The placeholder holds one Defaults.EMPTY_VALUE per column, e.g. three columns give
            // three empty values; it keeps the context from the first prepare.
            this.emptyResult = new ArrayResult(getName(), this.context);
            for (int i = 0; i < this.columns.length; i++)
                this.emptyResult.addValue(Defaults.EMPTY_VALUE);
        }
    }
    protected abstract ColumnInfo[] buildColumns() throws Exception;

    protected AbstractResult openResult(StatementRequest request) throws Exception {
        return (AbstractResult)super.fetch(request);
    }

    private RowBuffer buildRow() throws Exception {
        RowBuffer rowBuffer = new RowBuffer(getName(), null, this.context);
        // The row width follows the cursor's column count, not the length of the cached column
        // array.
        for (int i = 0; i < this.cursor.getColumnCount(); i++)
            rowBuffer.add(readRow(this.cursor, i));
        return rowBuffer;
    }
    protected abstract Row readRow(RowCursor cursor, int index) throws Exception;

    protected Connection2[] getFieldArray() { return super.getFields(); }

    protected Column[] getColumns() { return this.columns; }

    @Override
    public void prepare(ExecContext context) throws Exception {
        // The context is stored first because initColumns and buildRow both pass it to the objects
        // they create.
        this.context = context;
        super.prepare(context);
        reopen(context);
        initColumns();
    }

    @Override
    public Row fetch(StatementRequest request) throws Exception {
        openCursor(request);
        if (this.cursor == null)
            return this.emptyResult;
        // An exhausted cursor is closed and cleared, so the fetch after the placeholder opens a
        // fresh cursor.
        if (!this.cursor.next()) {
            closeCursor();
            return this.emptyResult;
        }
        return buildRow();
    }

    @Override
    public void release() throws Exception {
        closeCursor();
        super.release();
    }
    @Override
    public Connection2[] getFields() {
        // Every slot points back to this source, e.g. three columns give [this, this, this];
        // columns is null until prepare, so calling this earlier throws NullPointerException.
        int capacity = this.columns.length;
        Connection2[] fields = new Connection2[capacity];
        while (capacity > 0) {
            capacity--;
            fields[capacity] = this;
        }
        return fields;
    }

    @Override
    public ColumnInfo getColumnInfo(int flags, int index) {
        // Out-of-range index: describe a generic column
        if (index < 0 || index >= this.columns.length) {
            // Table name and alias both come from getSourceName(), or the empty string when it is
            // null; the type code is Types.JAVA_OBJECT.
            String sourceName = getSourceName();
            String tableName = (sourceName != null) ? sourceName : "";
            return new ColumnInfo(
                    flags, "", "", tableName, tableName, getName(), getTypeName(), Types.JAVA_OBJECT, 0, size(), 0, 0, false, false, false, true, true, false, false, null, null, null);
        }
        ColumnInfo info = this.columns[index];
        // The result comes from ColumnInfo.copyOf, with the caller's flags and the stored entry's
        // own catalog, schema, table and alias.
        return ColumnInfo.copyOf(flags, info.getCatalogName(), info.getSchemaName(), info.getTableName(), info.getTableAlias(), info);
    }
}

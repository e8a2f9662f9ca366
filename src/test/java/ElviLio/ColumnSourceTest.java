/*
 * Tests AbstractColumnSource through TableSource, a subclass that serves a fixed two-row,
 * two-column table. Each test calls prepare first. fetch opens a cursor through createCursor,
 * builds each row by calling readRow once per column, and, after the last row, returns a row of
 * Defaults.EMPTY_VALUE and closes the cursor. A second test checks getColumnInfo, which copies a
 * column built by buildColumns or, for an index outside them, describes a generic column named
 * after the source.
 */
package ElviLio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.List;
import org.junit.jupiter.api.Test;

class ColumnSourceTest {

    /**
     * Holds one cell's text so that the text helper can read back what readRow produced.
     */
    static final class Cell implements Row {
        final String text;

        Cell(String text) {
            this.text = text;
        }
    }

    /** A source over a small table of its own. */
    static final class TableSource extends AbstractColumnSource {
        final String[][] table = { { "1", "Ann" }, { "2", "Bob" } };
        /**
         * createCursor sets this and the cursor's close clears it, so the tests can see when the
         * base class opens and closes cursors.
         */
        boolean cursorOpen;

        TableSource(Connection2 parent) {
            super("people", parent);
        }

        @Override
        protected void configure(ExecContext context) {
        }

        @Override
        protected RowCursor createCursor(StatementRequest request) {
            cursorOpen = true;
            return new TableCursor();
        }

        /** A cursor over the rows of the table. */
        final class TableCursor implements RowCursor {
            /**
             * next pre-increments, so its first call moves to row 0, and it returns false once row
             * reaches 2.
             */
            int row = -1;

            @Override
            public boolean next() {
                return ++row < table.length;
            }

            @Override
            public int getColumnCount() {
                return table[row].length;
            }

            @Override
            public void close() {
                cursorOpen = false;
            }
        }

        @Override
        protected ColumnInfo[] buildColumns() {
            return new ColumnInfo[] { column("ID", Types.INTEGER), column("NAME", Types.VARCHAR) };
        }

        private ColumnInfo column(String name, int type) {
            return new ColumnInfo(0, "cat", "sch", "tab", "t", name, "T" + type, type, 10, 10, 0, 1,
                    false, false, false, true, true, false, true, null, name, "java.lang.Object");
        }

        @Override
        protected Row readRow(RowCursor cursor, int index) {
            // The row comes from the cursor's current position and the column from index, so the
            // cursor must be the TableCursor made by createCursor.
            return new Cell(table[((TableCursor) cursor).row][index]);
        }
    }

    private static String text(Row row, int column) {
        // This assumes fetch returns a RowBuffer whose cells are the Cells made by readRow.
        return ((Cell) ((RowBuffer) row).get(column)).text;
    }

    @Test
    void fetchGivesEachRowThenTheEmptyResult() throws Exception {
        TableSource source = new TableSource(null);
        source.prepare(new ExecContext());
        StatementRequest request = new StatementRequest();
        Row first = source.fetch(request);
        assertEquals("1", text(first, 0));
        assertEquals("Ann", text(first, 1));
        assertEquals("Bob", text(source.fetch(request), 1));
        Row end = source.fetch(request);
        // The third fetch finds no row and returns one EMPTY_VALUE per column, and that result
        // compares equal to a List.
        assertEquals(List.of(Defaults.EMPTY_VALUE, Defaults.EMPTY_VALUE), end);
        assertFalse(source.cursorOpen);

        // A fetch after the end starts over with a new cursor, which release then closes.
        source.fetch(request);
        assertTrue(source.cursorOpen);
        source.release();
        assertFalse(source.cursorOpen);
        // getFields holds the source itself once for each of its two columns.
        assertArrayEquals(new Connection2[] { source, source }, source.getFields());
    }

    @Test
    void columnInfoCopiesTheColumnOrDescribesAGenericOne() throws Exception {
        TableSource source = new TableSource(() -> "parent");
        source.prepare(new ExecContext());
        // The first argument comes back as the flags, and index 1 copies the NAME column with its
        // schema and alias.
        ColumnInfo name = source.getColumnInfo(7, 1);
        assertEquals(7, name.getFlags());
        assertEquals("NAME", name.getColumnName());
        assertEquals(Types.VARCHAR, name.getColumnType());
        assertEquals("sch", name.getSchemaName());
        assertEquals("t", name.getTableAlias());

        // Index 2 lies past both columns, so the info is generic: it is named after the source,
        // has type 2000 (java.sql.Types.JAVA_OBJECT), and takes its table name from the parent's
        // value.
        ColumnInfo generic = source.getColumnInfo(3, 2);
        assertEquals("people", generic.getColumnName());
        assertEquals(2000, generic.getColumnType());
        assertEquals("JAVA_OBJECT", generic.getColumnTypeName());
        assertEquals("parent", generic.getTableName());

        TableSource orphan = new TableSource(null);
        orphan.prepare(new ExecContext());
        // With no parent, the table name is empty and getSourceName is null.
        assertEquals("", orphan.getColumnInfo(0, -1).getTableName());
        assertSame(null, orphan.getSourceName());
    }
}

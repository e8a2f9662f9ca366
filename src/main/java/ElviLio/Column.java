package ElviLio;

/**
 * A column: its name and its type.
 */
public class Column {
    private final String columnName;
    private final String columnTypeName;
    private final int columnType;

    public Column(String columnName, String columnTypeName, int columnType) {
        this.columnName = columnName;
        this.columnTypeName = columnTypeName;
        this.columnType = columnType;
    }

    public String getColumnName() {
        return this.columnName;
    }

    public String getColumnTypeName() {
        return this.columnTypeName;
    }

    /**
     * Returns the SQL type, from {@link java.sql.Types}.
     */
    public int getColumnType() {
        return this.columnType;
    }
}

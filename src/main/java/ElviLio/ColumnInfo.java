/*
 * Holds one column's metadata immutably: the name and types from Column, plus its table location,
 * sizes and capability flags. The constructor fixes every value. copyOf is the only way to change
 * the flags and the table location; it builds a new instance that keeps every other property.
 */
package ElviLio;

/**
 * The description of a column, with the properties of
 * {@link java.sql.ResultSetMetaData}.
 */
public class ColumnInfo extends Column {
    private final int flags;
    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    /**
     * Kept apart from tableName; copyOf replaces both together.
     */
    private final String tableAlias;
    private final int precision;
    private final int columnDisplaySize;
    private final int scale;
    /**
     * An int rather than a boolean, so it can carry a third, unknown state, as JDBC nullability
     * does.
     */
    private final int nullable;
    private final boolean autoIncrement;
    private final boolean caseSensitive;
    private final boolean currency;
    private final boolean searchable;
    private final boolean signed;
    private final boolean readOnly;
    private final boolean writable;
    /**
     * Boxed, unlike writable, so it may be null; copyOf passes it through unchanged.
     */
    private final Boolean definitelyWritable;
    private final String columnLabel;
    private final String columnClassName;

    /**
     * Parameters are positional and many neighbours share a type, so swapped strings or booleans
     * still compile; keep the argument order in step with the field list.
     */
    public ColumnInfo(int flags, String catalogName, String schemaName, String tableName, String tableAlias,
            String columnName, String columnTypeName, int columnType, int precision, int columnDisplaySize,
            int scale, int nullable, boolean autoIncrement, boolean caseSensitive, boolean currency,
            boolean searchable, boolean signed, boolean readOnly, boolean writable, Boolean definitelyWritable,
            String columnLabel, String columnClassName) {
        super(columnName, columnTypeName, columnType);
        this.flags = flags;
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.tableAlias = tableAlias;
        this.precision = precision;
        this.columnDisplaySize = columnDisplaySize;
        this.scale = scale;
        this.nullable = nullable;
        this.autoIncrement = autoIncrement;
        this.caseSensitive = caseSensitive;
        this.currency = currency;
        this.searchable = searchable;
        this.signed = signed;
        this.readOnly = readOnly;
        this.writable = writable;
        this.definitelyWritable = definitelyWritable;
        this.columnLabel = columnLabel;
        this.columnClassName = columnClassName;
    }

    /**
     * Returns a copy of the column with the given flags, catalog, schema, table and alias.
     */
    public static ColumnInfo copyOf(int flags, String catalogName, String schemaName, String tableName,
            String tableAlias, ColumnInfo info) {
        // Reads the private fields of info directly, so a null info throws NullPointerException;
        // the name and types come from the Column getters.
        return new ColumnInfo(flags, catalogName, schemaName, tableName, tableAlias, info.getColumnName(),
                info.getColumnTypeName(), info.getColumnType(), info.precision, info.columnDisplaySize,
                info.scale, info.nullable, info.autoIncrement, info.caseSensitive, info.currency,
                info.searchable, info.signed, info.readOnly, info.writable, info.definitelyWritable,
                info.columnLabel, info.columnClassName);
    }

    /**
     * Stored as given; no method here interprets the bits.
     */
    public int getFlags() {
        return this.flags;
    }

    public String getCatalogName() {
        return this.catalogName;
    }

    public String getSchemaName() {
        return this.schemaName;
    }

    public String getTableName() {
        return this.tableName;
    }

    public String getTableAlias() {
        return this.tableAlias;
    }
}

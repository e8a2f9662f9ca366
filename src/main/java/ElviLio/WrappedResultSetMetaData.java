/*
 * Wraps a JDBC ResultSetMetaData and forwards every interface method to it with the same
 * arguments. Each forwarded call runs inside a try-with-resources on Scope.getScope(), so that
 * scope is closed when the call returns or throws. Results and SQLExceptions pass through
 * unchanged. getImpl and isProxyFor expose the wrapped object without opening a scope. The wrapper
 * keeps no state besides the delegate, so its behavior is entirely the delegate's.
 */
package ElviLio;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class WrappedResultSetMetaData implements ProxyWrapper,ResultSetMetaData{
    /**
     * Set once by the constructor; a null argument is stored as is, and every forwarded call then
     * throws NullPointerException.
     */
    private final ResultSetMetaData delegate;

    public WrappedResultSetMetaData(ResultSetMetaData resultSetMetaData) {
        this.delegate=resultSetMetaData;
    }

    @Override
    public <T> T getImpl() {
        // The cast is unchecked: the caller picks T, and a wrong choice shows up as
        // ClassCastException at the caller's assignment.
        return (T)delegate;
    }

    @Override
    public boolean isProxyFor(Class<?> cls) {
        // True for the delegate's own class and any superclass or interface it implements; a null
        // delegate gives false.
        return cls.isInstance(delegate);
    }

    @Override
    public int getColumnCount() throws SQLException {
        // The scope is opened before the delegate call and closed on exit, whether the call
        // returns or throws.
        try (Scope ignored = Scope.getScope()) {
            return delegate.getColumnCount();
        }
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            // Column numbers are passed unchanged, so the delegate's 1-based JDBC numbering
            // applies to every per-column method here.
            return delegate.isAutoIncrement(column);
        }
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            return delegate.isCaseSensitive(column);
        }
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            return delegate.isSearchable(column);
        }
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            return delegate.isCurrency(column);
        }
    }

    @Override
    public int isNullable(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            // The delegate's nullability code is returned as is, one of the ResultSetMetaData
            // column nullability constants.
            return delegate.isNullable(column);
        }
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            return delegate.isSigned(column);
        }
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            return delegate.getColumnDisplaySize(column);
        }
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            // Label and name are separate delegate calls; the label is the display title, which
            // can differ from the name.
            return delegate.getColumnLabel(column);
        }
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            return delegate.getColumnName(column);
        }
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            return delegate.getSchemaName(column);
        }
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            // Precision and scale come straight from the delegate for the given column; no
            // defaults are filled in here.
            return delegate.getPrecision(column);
        }
    }

    @Override
    public int getScale(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            return delegate.getScale(column);
        }
    }

    @Override
    public String getTableName(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            return delegate.getTableName(column);
        }
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            return delegate.getCatalogName(column);
        }
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            // The returned code is a java.sql.Types value chosen by the delegate.
            return delegate.getColumnType(column);
        }
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            return delegate.getColumnTypeName(column);
        }
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            return delegate.isReadOnly(column);
        }
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            return delegate.isWritable(column);
        }
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            return delegate.isDefinitelyWritable(column);
        }
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            // The class name is whatever the delegate reports; no class loading happens here.
            return delegate.getColumnClassName(column);
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            // Only the delegate is asked, so this wrapper's own type is never matched; getImpl
            // reaches the wrapped object directly.
            return delegate.unwrap(iface);
        }
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        try (Scope ignored = Scope.getScope()) {
            // Checks only the delegate's wrapper chain; isProxyFor answers for the wrapped object
            // without a scope.
            return delegate.isWrapperFor(iface);
        }
    }
}

/*
 * Wraps a JDBC Statement so that each call made through it is followed by closing whatever
 * ScopeHandle is current when the call starts. Every Statement method runs the same steps: read
 * ScopeHandle.current(), run the matching delegate call, then in a finally block close that handle
 * unless it is null. A failure from the delegate stays the exception the caller sees, and a
 * failure from closing the handle is attached to it as suppressed. On success a close failure
 * propagates in place of the result. getImpl and isProxyFor expose the delegate without touching
 * any scope.
 */
package ElviLio;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

// Delegates every call to the wrapped statement and closes the current scope handle afterwards.
public class ScopedStatement implements ProxyWrapper, Statement {

    /**
     * The wrapped statement, set once in the constructor and read by every method; no method
     * checks it for null.
     */
    private final Statement delegate;

    /**
     * A null delegate is accepted here; each Statement method then throws NullPointerException
     * from inside its try block, so the current handle is still closed and the exception still
     * reaches the caller.
     */
    public ScopedStatement(Statement delegate) {
        this.delegate = delegate;
    }

    /**
     * The cast to T is unchecked and erased, so it cannot fail here; a caller asking for the wrong
     * type gets ClassCastException at its own assignment. No scope handle is read or closed.
     */
    @Override
    public <T> T getImpl() {
        return (T) delegate;
    }

    /**
     * True when the delegate is an instance of type, e.g. Statement.class gives true while
     * ScopedStatement.class gives false unless the delegate is itself a ScopedStatement; a null
     * type throws NullPointerException.
     */
    @Override
    public boolean isProxyFor(Class<?> type) {
        return type.isInstance(delegate);
    }

    /**
     * The ResultSet is returned as the delegate produced it, not wrapped, so calls made on it
     * reach the delegate's result set directly and close no scope.
     */
    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // The handle is read into a local before the delegate runs, so finally closes the handle
        // that was current on entry even if the delegate call changes what ScopeHandle.current()
        // returns.
        ScopeHandle scope = ScopeHandle.current();
        // Stays null on the success path; finally uses it to choose between suppressing a close
        // failure and letting it escape.
        Throwable failure = null;
        try {
            return delegate.executeQuery(sql);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                // The delegate failure wins: if executeQuery throws SQLException A and
                // scope.close() then throws B, the caller receives A, and B is found in
                // A.getSuppressed().
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    // A close failure here is not caught, so the ResultSet already produced is
                    // dropped and the close exception reaches the caller instead; this method does
                    // not close that result set.
                    scope.close();
                }
            }
        }
    }

    /**
     * The count is computed before finally runs; e.g. a result of 3 rows reaches the caller only
     * if closing the handle succeeds, otherwise the close exception replaces it.
     */
    @Override
    public int executeUpdate(String sql) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.executeUpdate(sql);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * The handle is closed after the delegate's close, whether or not that close failed; calling
     * close twice while a handle is current closes that handle twice, once per call.
     */
    @Override
    public void close() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            delegate.close();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Even plain getters close the current handle, so reading a setting through this wrapper is
     * not free of scope effects.
     */
    @Override
    public int getMaxFieldSize() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.getMaxFieldSize();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * The value is passed through unchecked; rejecting out-of-range values such as negatives is
     * left to the delegate, and its SQLException still gets the handle closed first.
     */
    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            delegate.setMaxFieldSize(max);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Returns the delegate's limit unchanged; zero passes through as the delegate reports it.
     */
    @Override
    public int getMaxRows() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.getMaxRows();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Like setMaxFieldSize, the limit goes to the delegate unvalidated and the handle is closed
     * afterwards.
     */
    @Override
    public void setMaxRows(int max) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            delegate.setMaxRows(max);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * The flag only reaches the delegate; this wrapper does no escape processing of its own on the
     * SQL it forwards.
     */
    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            delegate.setEscapeProcessing(enable);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Reports the delegate's timeout; the wrapper adds no timing, so time spent closing the handle
     * is outside any query timeout.
     */
    @Override
    public int getQueryTimeout() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.getQueryTimeout();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * The seconds value is forwarded as given; whether zero or a negative number is accepted is
     * decided by the delegate.
     */
    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            delegate.setQueryTimeout(seconds);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Closes the handle current for the caller of cancel, like any other method; nothing here ties
     * it to the handle that was current when the cancelled statement was started.
     */
    @Override
    public void cancel() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            delegate.cancel();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * The warning chain is the delegate's own object and may be null; the wrapper neither copies
     * nor filters it.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.getWarnings();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Clearing warnings also closes the current handle, so calling it between operations has the
     * same scope effect as any other call.
     */
    @Override
    public void clearWarnings() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            delegate.clearWarnings();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * The name is forwarded unchanged, including null; any check on it is the delegate's.
     */
    @Override
    public void setCursorName(String name) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            delegate.setCursorName(name);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * The boolean passes straight through; reading the outcome then takes further calls such as
     * getResultSet or getUpdateCount, and each of those closes the current handle again.
     */
    @Override
    public boolean execute(String sql) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.execute(sql);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * A null from the delegate, meaning no result set is available, passes through as null; a
     * non-null result is returned unwrapped, as in executeQuery.
     */
    @Override
    public ResultSet getResultSet() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.getResultSet();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * The delegate's count passes through unchanged, including -1 when the current result is a
     * result set or there are no more results.
     */
    @Override
    public int getUpdateCount() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.getUpdateCount();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Moving to the next result also closes the current handle, so looping over several results
     * closes it once per step while it stays current.
     */
    @Override
    public boolean getMoreResults() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.getMoreResults();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * The direction constant is forwarded without validation; an unsupported value fails in the
     * delegate, after which the handle is still closed.
     */
    @Override
    public void setFetchDirection(int direction) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            delegate.setFetchDirection(direction);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Reports the delegate's direction as is; the wrapper keeps no fetch settings of its own, so
     * getters and setters always agree with the delegate.
     */
    @Override
    public int getFetchDirection() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.getFetchDirection();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * The row hint goes to the delegate unchanged; zero or negative values are for the delegate to
     * accept or reject.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            delegate.setFetchSize(rows);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Reads the delegate's current fetch size; no cached copy exists here.
     */
    @Override
    public int getFetchSize() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.getFetchSize();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Concurrency is fixed by the delegate when it was created; this only reports it, closing the
     * handle like any other call.
     */
    @Override
    public int getResultSetConcurrency() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.getResultSetConcurrency();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Reports the delegate's result set type; result sets obtained through this wrapper keep the
     * delegate's type because they are not rewrapped.
     */
    @Override
    public int getResultSetType() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.getResultSetType();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Each queued statement is one wrapper call, so with a handle current, three addBatch calls
     * followed by executeBatch close that handle four times.
     */
    @Override
    public void addBatch(String sql) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            delegate.addBatch(sql);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Empties only the delegate's batch; the wrapper holds no queued SQL, so there is nothing else
     * to reset.
     */
    @Override
    public void clearBatch() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            delegate.clearBatch();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * The delegate's array of update counts is returned as is; if the delegate throws partway
     * through, that exception stays primary with any close failure suppressed on it.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.executeBatch();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Returns the delegate's connection, not a wrapped one, so statements created from it are not
     * ScopedStatements and close no scope.
     */
    @Override
    public Connection getConnection() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.getConnection();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * The current flag is forwarded as given; how the open result set is treated is decided by the
     * delegate.
     */
    @Override
    public boolean getMoreResults(int current) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.getMoreResults(current);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * The generated-keys result set is returned unwrapped, like the result of executeQuery.
     */
    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.getGeneratedKeys();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.executeUpdate(sql, autoGeneratedKeys);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * The index array is passed by reference, not copied; changing it after the call has no effect
     * here because the wrapper does not keep it.
     */
    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.executeUpdate(sql, columnIndexes);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Column names are forwarded as the caller gave them, null included; the delegate decides how
     * to treat them.
     */
    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.executeUpdate(sql, columnNames);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Same step order as execute(String): the boolean passes through and the handle is closed
     * afterwards.
     */
    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.execute(sql, autoGeneratedKeys);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Like the executeUpdate overload with column indexes, the array goes straight to the
     * delegate.
     */
    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.execute(sql, columnIndexes);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Column names go straight to the delegate; the result and any failure are handled as in the
     * other execute overloads.
     */
    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.execute(sql, columnNames);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Holdability is reported as the delegate states it; nothing here changes it.
     */
    @Override
    public int getResultSetHoldability() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.getResultSetHoldability();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Even after close, this query still closes the current handle, so checking isClosed is not
     * free of scope effects.
     */
    @Override
    public boolean isClosed() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.isClosed();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * The hint only reaches the delegate; the wrapper itself is not pooled or tracked.
     */
    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            delegate.setPoolable(poolable);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Reports the delegate's poolable flag; the wrapper keeps none of its own.
     */
    @Override
    public boolean isPoolable() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.isPoolable();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * When the delegate later closes itself on completion, that close happens inside the delegate
     * and does not pass through this wrapper's close.
     */
    @Override
    public void closeOnCompletion() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            delegate.closeOnCompletion();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Reports the delegate's flag; as with the other getters, the current handle is closed
     * afterwards.
     */
    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.isCloseOnCompletion();
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * The answer comes only from the delegate; unlike getImpl, this passes through the scope steps
     * and can fail with SQLException.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.unwrap(iface);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

    /**
     * Decided only by the delegate, so this can differ from isProxyFor, which tests the delegate's
     * class directly.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        ScopeHandle scope = ScopeHandle.current();
        Throwable failure = null;
        try {
            return delegate.isWrapperFor(iface);
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            if (scope != null) {
                if (failure != null) {
                    try {
                        scope.close();
                    } catch (Throwable e) {
                        failure.addSuppressed(e);
                    }
                } else {
                    scope.close();
                }
            }
        }
    }

}

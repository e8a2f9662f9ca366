/*
 * Runs the JDBC wrapper classes against a fresh in-memory H2 database holding one person table.
 * Each test wraps a real driver object and checks that calls pass through with the driver's
 * results and errors. Most tests then check that no call left a Scope open on the test thread.
 */
package ElviLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JdbcWrappersTest {

    /**
     * Opened anew for each test; an unnamed H2 in-memory URL gives each connection its own
     * database, so no rows carry over between tests.
     */
    private Connection connection;

    @BeforeEach
    void openDatabase() throws SQLException {
        connection = DriverManager.getConnection("jdbc:h2:mem:");
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("create table person(id int primary key, name varchar(20))");
        }
    }

    @AfterEach
    void closeDatabase() throws SQLException {
        connection.close();
    }

    /**
     * A non-null probe is taken to mean no scope is open on this thread. Try-with-resources closes
     * the probe, and skips the close when it is null, so the check itself leaves nothing open.
     */
    private static void assertNoScopeOpen() {
        try (Scope probe = Scope.getScope()) {
            assertNotNull(probe, "a scope was left open on the thread");
        }
    }

    @Test
    void scopedStatementWritesAndReadsRows() throws SQLException {
        Statement driverStatement = connection.createStatement();
        ScopedStatement statement = new ScopedStatement(driverStatement);
        // The multi-row insert reports one update count for both rows, so the wrapper must pass
        // the driver's count of 2 straight through.
        assertEquals(2, statement.executeUpdate("insert into person values (1, 'Ann'), (2, 'Bob')"));
        try (ResultSet rows = statement.executeQuery("select name from person order by id")) {
            assertTrue(rows.next());
            assertEquals("Ann", rows.getString(1));
            assertTrue(rows.next());
            assertEquals("Bob", rows.getString(1));
            assertFalse(rows.next());
        }
        // The wrapper must expose the exact driver object it was built on. It must also report
        // itself a proxy for that driver's class, but not for an unrelated one.
        assertSame(driverStatement, statement.getImpl());
        assertTrue(statement.isProxyFor(driverStatement.getClass()));
        assertFalse(statement.isProxyFor(String.class));
        statement.close();
        // Closing the wrapper must close the driver statement as well.
        assertTrue(driverStatement.isClosed());
        assertNoScopeOpen();
    }

    @Test
    void parameterMetaDataReportsParameters() throws SQLException {
        try (PreparedStatement prepared = connection.prepareStatement("select * from person where id = ? and name = ?")) {
            ParameterMetaDataWrapper parameters = new ParameterMetaDataWrapper(prepared.getParameterMetaData());
            assertEquals(2, parameters.getParameterCount());
            assertEquals(Types.INTEGER, parameters.getParameterType(1));
            assertEquals(Types.VARCHAR, parameters.getParameterType(2));
            // Classes are compared rather than instances, because a second getParameterMetaData
            // call need not return the same object.
            assertSame(prepared.getParameterMetaData().getClass(), parameters.getImpl().getClass());
        }
        assertNoScopeOpen();
    }

    @Test
    void resultSetMetaDataReportsColumns() throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("select id, name from person")) {
            WrappedResultSetMetaData columns = new WrappedResultSetMetaData(rows.getMetaData());
            assertEquals(2, columns.getColumnCount());
            // H2 upper-cases unquoted identifiers, so the column declared as name comes back as
            // NAME.
            assertEquals("NAME", columns.getColumnName(2));
            assertEquals(Types.INTEGER, columns.getColumnType(1));
            assertTrue(columns.isProxyFor(rows.getMetaData().getClass()));
        }
        assertNoScopeOpen();
    }

    @Test
    void connectionAdapterQueriesAndClosesTheConnection() throws SQLException {
        ConnectionAdapter adapter = new ConnectionAdapter(connection);
        try (Statement statement = adapter.createStatement();
                ResultSet rows = statement.executeQuery("select count(*) from person")) {
            assertTrue(rows.next());
            assertEquals(0, rows.getInt(1));
        }
        // Closing the adapter must close the wrapped connection. The later closeDatabase call does
        // no harm, because closing an already closed JDBC connection has no effect.
        adapter.close();
        assertTrue(connection.isClosed());
    }

    @Test
    void scopesCloseAfterFailuresAndOnlyTheOutermostCloses() throws SQLException {
        Statement driverStatement = connection.createStatement();
        ScopedStatement statement = new ScopedStatement(driverStatement);
        // The same bad query runs on the driver and through the wrapper. The wrapper must rethrow
        // an SQLException with the same class and error code, and leave no scope open after the
        // failure.
        SQLException driverError = assertThrows(SQLException.class, () -> driverStatement.executeQuery("select * from missing"));
        SQLException wrapperError = assertThrows(SQLException.class, () -> statement.executeQuery("select * from missing"));
        assertEquals(driverError.getClass(), wrapperError.getClass());
        assertEquals(driverError.getErrorCode(), wrapperError.getErrorCode());
        assertNoScopeOpen();

        // With a scope already open, CallScope.enter must return null and the wrapped update must
        // leave ScopeHandle.current null. The outer try then closes the scope it opened, leaving
        // none open afterwards.
        try (Scope outer = Scope.getScope()) {
            assertNotNull(outer);
            assertNull(CallScope.enter());
            statement.executeUpdate("insert into person values (3, 'Cid')");
            assertNull(ScopeHandle.current(), "the wrapped call closed the outer scope");
        }
        assertNoScopeOpen();
        statement.close();
    }
}

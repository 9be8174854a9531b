/*
 * Builds one Oracle UCP pool per instance from the checked properties and hands out connections by
 * label. The pool name adds the helper's identity hash to the caller name, so two helpers in one
 * JVM get different pool names. A labeling callback scores any label mismatch at cost 1. It
 * reconfigures the borrowed connection by setting its transaction isolation from
 * TRANSACTION_ISOLATION, with READ_COMMITTED by default, and then replacing all its labels with
 * the requested ones.
 */
package obvatia.dal;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.jdbc.LabelableConnection;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

import obvatia.util.PropertiesChecked;

/**
 * Connection pool of Oracle UCP over the JDBC driver that the property DBDriver names
 * (DBThinURL, DBUser, DBPassword; at most DBMaxNumberofSessions connections).
 */
public class OracleUCPHelper implements IAbsConnectionHelper {
    private final PrintStream errorLog;
    private final PoolDataSource pool;

    public OracleUCPHelper(PrintStream errorLog, String callerName, PropertiesChecked props) throws SQLException {
        this.errorLog = errorLog;
        pool = PoolDataSourceFactory.getPoolDataSource();
        // For example caller "ReportServer" gives a name like "ReportServer-12345678".
        pool.setConnectionPoolName(callerName + "-" + System.identityHashCode(this));
        pool.setConnectionFactoryClassName(props.getProperty("DBDriver"));
        pool.setURL(props.getProperty("DBThinURL"));
        pool.setUser(props.getProperty("DBUser"));
        pool.setPassword(props.getProperty("DBPassword"));
        // The pool starts with one connection and keeps at least one.
        pool.setInitialPoolSize(1);
        pool.setMinPoolSize(1);
        // Integer.parseInt throws NumberFormatException when the configured value is not a whole
        // number.
        pool.setMaxPoolSize(Integer.parseInt(props.getProperty("DBMaxNumberofSessions", "10", true)));
        // Each borrowed connection is validated first, so a dead pooled connection is not handed
        // out.
        pool.setValidateConnectionOnBorrow(true);
        pool.registerConnectionLabelingCallback(new ConnectionLabelingCallback() {
            @Override
            public int cost(Properties requested, Properties current) {
                // Cost 0 is an exact label match. Any other connection costs 1, so UCP can still
                // reuse it after configure rewrites it.
                return requested.equals(current) ? 0 : 1;
            }

            @Override
            public boolean configure(Properties requested, Object conn) {
                // The isolation value is an int constant of Connection; for example "8" is
                // TRANSACTION_SERIALIZABLE, and a missing key gives 2, READ_COMMITTED.
                try {
                    ((Connection) conn).setTransactionIsolation(Integer.parseInt(requested.getProperty(
                            "TRANSACTION_ISOLATION", String.valueOf(Connection.TRANSACTION_READ_COMMITTED))));
                    LabelableConnection labelable = (LabelableConnection) conn;
                    Properties current = labelable.getConnectionLabels();
                    // Old labels are removed first so that none from a previous borrower stays
                    // beside the requested ones.
                    if (current != null) {
                        for (String key : current.stringPropertyNames()) {
                            labelable.removeConnectionLabel(key);
                        }
                    }
                    for (String key : requested.stringPropertyNames()) {
                        labelable.applyConnectionLabel(key, requested.getProperty(key));
                    }
                    return true;
                } catch (SQLException e) {
                    errorLog.println("Connection labels not applied: " + e.getMessage());
                    // Returning false tells UCP that the connection could not be configured for
                    // this request.
                    return false;
                }
            }
        });
    }

    @Override
    public Connection openTestConnection(boolean forRefreshOnly) throws SQLException {
        Connection conn = pool.getConnection();
        try (Statement st = conn.createStatement()) {
            st.execute("SELECT 1 FROM DUAL");
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
        return conn;
    }

    @Override
    public Connection openCon(Properties label) throws SQLException {
        return pool.getConnection(label);
    }

    @Override
    public void closeConn(Connection conn, boolean abort) throws SQLException {
        // A null connection is ignored, so callers may close unconditionally.
        if (conn == null) {
            return;
        }
        if (abort) {
            // Abort runs its work on the calling thread through Runnable::run instead of a
            // separate executor.
            conn.abort(Runnable::run);
        } else {
            conn.close();
        }
    }

    @Override
    public int getMaxNumberOfConnectionsInPool() {
        return pool.getMaxPoolSize();
    }

    @Override
    public int getNumberOfUsedConnections() {
        try {
            return pool.getBorrowedConnectionsCount();
        } catch (SQLException e) {
            // -1 means the count could not be read.
            return -1;
        }
    }

    @Override
    public void displayConnectionPoolInfo() throws SQLException {
        errorLog.println("Connection pool " + pool.getConnectionPoolName() + ": max " + pool.getMaxPoolSize()
                + ", borrowed " + pool.getBorrowedConnectionsCount() + ", available "
                + pool.getAvailableConnectionsCount());
    }
}

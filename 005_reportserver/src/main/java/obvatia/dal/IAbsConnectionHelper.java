package obvatia.dal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A database connection pool.
 */
public interface IAbsConnectionHelper {

    /** A connection checked with a test statement. */
    Connection openTestConnection(boolean forRefreshOnly) throws SQLException;

    /** A connection from the pool, with the labels (TRANSACTION_ISOLATION, scope, caller) applied. */
    Connection openCon(Properties label) throws SQLException;

    /**
     * With abort the connection is aborted instead of closed; the Oracle UCP implementation
     * returns on a null connection.
     */
    void closeConn(Connection conn, boolean abort) throws SQLException;

    int getMaxNumberOfConnectionsInPool();

    int getNumberOfUsedConnections();

    void displayConnectionPoolInfo() throws SQLException;
}

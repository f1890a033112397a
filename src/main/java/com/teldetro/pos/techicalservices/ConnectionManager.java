/*
 * Gives the rest of the app one static entry point for SQL Server access, passing every call to a
 * single shared ServerConnectionFactory. Call configure before opening connections; until then the
 * factory rejects opens because host, database or user is empty. Each thread carries its own
 * connection-mode label, which the no-argument open passes to the factory, where it only appears
 * in the connection log line. openConnection throws on failure, while getConnection logs the root
 * cause and returns null, so its callers must null-check.
 */
package com.teldetro.pos.techicalservices;

import android.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class ConnectionManager {
    private static final String TAG = "POS_SYNC";
    /**
     * Copied from the factory so callers can read the login and per-statement timeouts without
     * depending on it directly.
     */
    public static final int CONNECT_TIMEOUT_SECONDS = ServerConnectionFactory.CONNECT_TIMEOUT_SECONDS;
    public static final int COMMAND_TIMEOUT_SECONDS = ServerConnectionFactory.COMMAND_TIMEOUT_SECONDS;

    /**
     * One instance for the whole process, so configure from any thread changes the settings every
     * later connection uses; the factory synchronizes its configuration and URL methods.
     */
    private static final ServerConnectionFactory FACTORY = new ServerConnectionFactory();
    /**
     * Each thread first reads "unspecified" until it calls setConnectionMode.
     */
    private static final ThreadLocal<String> CONNECTION_MODE =
            new ThreadLocal<String>() {
                @Override
                protected String initialValue() {
                    return "unspecified";
                }
            };

    public static void configure(String sqlServer, String database, String user, String dbPassword) {
        FACTORY.configure(sqlServer, database, user, dbPassword);
    }

    /**
     * Same result as normalizeSqlServer, for callers that use this name.
     */
    public static String normalizeServerAddress(String value) {
        return normalizeSqlServer(value);
    }

    public static String normalizeSqlServer(String value) {
        return ServerConnectionFactory.normalizeSqlServer(value);
    }

    public static String serverHost(String value) {
        return ServerConnectionFactory.serverHost(value);
    }

    public static int serverPort(String value) {
        return ServerConnectionFactory.serverPort(value);
    }

    public static String configuredHost() {
        return FACTORY.configuredHost();
    }

    public static int configuredPort() {
        return FACTORY.configuredPort();
    }

    public static String buildJdbcUrl() {
        return FACTORY.buildJdbcUrl();
    }

    public static String buildDisplayConnectionString() {
        return FACTORY.buildMaskedConnectionString();
    }

    /**
     * Uses the calling thread's mode label, so a thread that never set one logs "unspecified".
     */
    public static Connection openConnection() throws SQLException {
        return FACTORY.openConnection(CONNECTION_MODE.get());
    }

    public static Connection openConnection(String mode) throws SQLException {
        return FACTORY.openConnection(mode);
    }

    /**
     * A null or blank label falls back to "unspecified"; otherwise it is trimmed, so "  sync " is
     * stored as "sync".
     */
    public static void setConnectionMode(String connectionMode) {
        CONNECTION_MODE.set(connectionMode == null || connectionMode.trim().length() == 0
                ? "unspecified"
                : connectionMode.trim());
    }

    /**
     * Removing the value makes the next get on this thread return "unspecified" again, so a reused
     * thread does not keep an earlier caller's label.
     */
    public static void clearConnectionMode() {
        CONNECTION_MODE.remove();
    }

    /**
     * Converts a failed open into null after logging, so callers see no exception; when the
     * factory is not yet configured, this also yields null.
     */
    public static Connection getConnection() {
        try {
            return openConnection();
        } catch (SQLException exception) {
            Log.e(TAG, "SQL connection failed: " + ServerConnectionFactory.describeRootCause(exception), exception);
            return null;
        }
    }

    public static Statement createStatement(Connection connection) throws SQLException {
        return FACTORY.createStatement(connection);
    }

    public static PreparedStatement prepareStatement(Connection connection, String sql) throws SQLException {
        return FACTORY.prepareStatement(connection, sql);
    }

    /**
     * Opens and closes its own connection on each call, independent of any connection the caller
     * holds.
     */
    public static boolean serverColumnExists(String tableName, String columnName) throws SQLException {
        return FACTORY.columnExists(tableName, columnName);
    }

    public static String describeRootCause(Throwable throwable) {
        return ServerConnectionFactory.describeRootCause(throwable);
    }
}

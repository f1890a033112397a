/*
 * Holds the SQL Server endpoint and credentials, parses user-entered server addresses, builds jTDS
 * JDBC URLs and opens connections with login and socket timeouts. configure parses and stores the
 * settings. openConnection checks them, loads the driver and connects through a URL that carries
 * the real password, while logs only ever get the masked form. Statements made here get a query
 * timeout. Static helpers parse "host:port" or "host,port" addresses and reduce exception chains
 * to one readable line for logs.
 */
package com.teldetro.pos.techicalservices;

import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ServerConnectionFactory {

    private static final String TAG = "POS_SYNC";
    /**
     * Used twice: as socketTimeout in the URL and as each statement's query timeout.
     */
    public static final int COMMAND_TIMEOUT_SECONDS = 30;
    /**
     * Used both for DriverManager's global login timeout and as loginTimeout in the URL.
     */
    public static final int CONNECT_TIMEOUT_SECONDS = 15;
    private static final String DRIVER_CLASS = "net.sourceforge.jtds.jdbc.Driver";

    private String host = "";
    /**
     * -1 means no port was given; the URL then omits the port, and logs show "default".
     */
    private int port = -1;
    private String database = "";
    private String user = "";
    private String password = "";

    public synchronized void configure(
            String serverAddress,
            String databaseName,
            String userName,
            String dbPassword
    ) {
        // Parsing runs before any field is assigned, so an invalid address throws
        // IllegalArgumentException and leaves the previous settings untouched.
        Endpoint endpoint = parseEndpoint(serverAddress);
        this.host = endpoint.host;
        this.port = endpoint.port;
        this.database = safeTrim(databaseName);
        this.user = safeTrim(userName);
        // Unlike the other fields, the password is not trimmed, so leading or trailing spaces are
        // kept.
        this.password = dbPassword == null ? "" : dbPassword;

        Log.d(TAG, "configure host=" + this.host
                + ", port=" + displayPort(this.port)
                + ", database=" + this.database
                + ", user=" + this.user
                + ", passwordSet=" + (this.password.length() > 0));
    }

    public synchronized Connection openConnection() throws SQLException {
        return openConnection("unspecified");
    }

    public synchronized Connection openConnection(String connectionMode) throws SQLException {
        // The port is not checked, because -1 (no port) is accepted.
        if (host.length() == 0 || database.length() == 0 || user.length() == 0) {
            throw new SQLException("SQL Server config is incomplete. host=" + host
                    + ", port=" + displayPort(port)
                    + ", database=" + database
                    + ", user=" + user);
        }
        try {
            // setLoginTimeout is process-wide on DriverManager, so it also affects other drivers'
            // logins.
            DriverManager.setLoginTimeout(CONNECT_TIMEOUT_SECONDS);
            // Loading the class registers the jTDS driver with DriverManager; if it is absent, the
            // ClassNotFoundException is wrapped as an SQLException with the original as its cause.
            Class.forName(DRIVER_CLASS);
            Log.d(TAG, "ConnectionOpen mode=" + safeTrim(connectionMode)
                    + ", host=" + host
                    + ", port=" + displayPort(port)
                    + ", database=" + database
                    + ", driver=" + DRIVER_CLASS
                    + ", connectTimeout=" + CONNECT_TIMEOUT_SECONDS
                    + ", socketTimeout=" + COMMAND_TIMEOUT_SECONDS
                    + ", url=" + buildMaskedConnectionString());
            // Only this call sees the unmasked password; the log line above uses the masked
            // string.
            return DriverManager.getConnection(buildJdbcUrlWithCredential());
        } catch (ClassNotFoundException e) {
            SQLException sqlException = new SQLException("JDBC driver not found: " + DRIVER_CLASS);
            sqlException.initCause(e);
            throw sqlException;
        }
    }

    public synchronized String buildJdbcUrl() {
        return "jdbc:jtds:sqlserver://" + endpointText(host, port) + "/" + database;
    }

    public synchronized String configuredHost() {
        return host;
    }

    public synchronized int configuredPort() {
        return port;
    }

    public synchronized String buildMaskedConnectionString() {
        return buildJdbcUrl() + ";user=" + user + ";password=***;loginTimeout="
                + CONNECT_TIMEOUT_SECONDS + ";socketTimeout=" + COMMAND_TIMEOUT_SECONDS + ";";
    }

    private synchronized String buildJdbcUrlWithCredential() {
        return buildJdbcUrl() + ";user=" + user + ";password=" + password + ";loginTimeout="
                + CONNECT_TIMEOUT_SECONDS + ";socketTimeout=" + COMMAND_TIMEOUT_SECONDS + ";";
    }

    /**
     * Not synchronized, because it only touches the caller's connection and constants.
     */
    public Statement createStatement(Connection connection) throws SQLException {
        Statement statement = connection.createStatement();
        statement.setQueryTimeout(COMMAND_TIMEOUT_SECONDS);
        return statement;
    }

    public PreparedStatement prepareStatement(Connection connection, String sql) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        statement.setQueryTimeout(COMMAND_TIMEOUT_SECONDS);
        return statement;
    }

    /**
     * Opens a connection with mode "unspecified". Single quotes are doubled, so a value such as
     * O'Brien is sent as 'O''Brien'. The match ignores schema, so the column in any schema counts.
     * Result set, statement and connection are closed in finally, even when the query throws.
     */
    public boolean columnExists(String tableName, String columnName) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet rset = null;
        try {
            connection = openConnection();
            statement = createStatement(connection);
            String sql = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='"
                    + tableName.replace("'", "''") + "' AND COLUMN_NAME='"
                    + columnName.replace("'", "''") + "'";
            rset = statement.executeQuery(sql);
            return rset.next();
        } finally {
            closeQuietly(rset);
            closeQuietly(statement);
            closeQuietly(connection);
        }
    }

    public static String normalizeSqlServer(String raw) {
        Endpoint endpoint = parseEndpoint(raw);
        return endpointText(endpoint.host, endpoint.port);
    }

    public static String serverHost(String raw) {
        return parseEndpoint(raw).host;
    }

    public static int serverPort(String raw) {
        return parseEndpoint(raw).port;
    }

    private static Endpoint parseEndpoint(String raw) {
        // Trims, drops all spaces and turns commas into colons, so " srv , 1433" becomes
        // "srv:1433".
        String value = raw == null ? "" : raw.trim().replace(" ", "").replace(",", ":");
        if (value.length() == 0) {
            return new Endpoint("", -1);
        }

        // Splits at the last colon; "a:b:1" gives host "a:b", which the check below rejects
        // because the host still contains a colon.
        int separator = value.lastIndexOf(':');
        if (separator < 0) {
            return new Endpoint(value, -1);
        }

        String parsedHost = value.substring(0, separator);
        String parsedPort = value.substring(separator + 1);
        if (parsedHost.length() == 0 || parsedPort.length() == 0 || parsedHost.indexOf(':') >= 0) {
            throw new IllegalArgumentException("SQL Server must use host:port format");
        }
        // Digit check first, so "14a3" gets a clear message; the catch below still handles digit
        // strings too large for an int, such as "99999999999".
        for (int i = 0; i < parsedPort.length(); i++) {
            if (!Character.isDigit(parsedPort.charAt(i))) {
                throw new IllegalArgumentException("SQL Server port must contain digits only");
            }
        }
        int port;
        try {
            port = Integer.parseInt(parsedPort);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("SQL Server port is invalid", e);
        }
        // "0" and "70000" pass the digit check but fail here.
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("SQL Server port must be between 1 and 65535");
        }
        return new Endpoint(parsedHost, port);
    }

    private static String endpointText(String host, int port) {
        // A negative port means none, so only the host is printed.
        return port < 0 ? host : host + ":" + port;
    }

    private static String displayPort(int port) {
        return port < 0 ? "default" : String.valueOf(port);
    }

    /**
     * Builds one line from the innermost cause: class name, message (empty if null), plus SQLState
     * and ErrorCode when that cause is an SQLException, e.g. "java.sql.SQLException: Login failed
     * SQLState=S0001 ErrorCode=18456".
     */
    public static String describeRootCause(Throwable throwable) {
        Throwable cause = rootCause(throwable);
        StringBuilder text = new StringBuilder();
        text.append(cause.getClass().getName());
        text.append(": ");
        text.append(cause.getMessage() == null ? "" : cause.getMessage());
        if (cause instanceof SQLException) {
            SQLException sqlException = (SQLException) cause;
            text.append(" SQLState=").append(sqlException.getSQLState());
            text.append(" ErrorCode=").append(sqlException.getErrorCode());
        }
        return text.toString();
    }

    /**
     * Follows getCause until it returns null; an exception with no cause is returned as is.
     */
    public static Throwable rootCause(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    /**
     * Accepts null and swallows close failures, so the other resources in columnExists still get
     * closed.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Treats null as empty, which makes the incomplete-config check in openConnection reject
     * missing values.
     */
    private static String safeTrim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Immutable result of parseEndpoint; port is -1 when the address had none.
     */
    private static final class Endpoint {
        final String host;
        final int port;

        Endpoint(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }
}

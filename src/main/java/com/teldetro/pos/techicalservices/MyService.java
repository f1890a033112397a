/*
 * Runs one-off SQL Server operations through ConnectionManager: a connectivity probe plus
 * single-statement update, delete and insert on asset tables. Each method opens its own connection
 * and closes it in finally. The probe opens with mode "test" and logs the root cause on failure.
 * The write methods use getConnection, which returns null on failure. They return 1 once
 * executeUpdate finishes without an exception and -1 otherwise.
 */
package com.teldetro.pos.techicalservices;

import android.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class MyService {
    private static final String TAG = "POS_SYNC";

    /**
     * Returns true only when "SELECT 1" yields at least one row; any exception while opening or
     * querying leaves the result false.
     */
    public Boolean testConnect() {
        boolean connected = false;
        Connection connInside = null;
        Statement st = null;
        ResultSet rs = null;
        try {

            // The "test" mode shows up in the factory's open log line, which tells probe
            // connections apart from sync connections.
            connInside = ConnectionManager.openConnection("test");

            if (connInside != null) {
                String sqlInside = "SELECT 1 AS c";
                st = ConnectionManager.createStatement(connInside);
                rs = st.executeQuery(sqlInside);
                // The row's value is never read; any row at all proves the round trip worked.
                while (rs.next()) {
                    connected = true;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "test connection failed: " + ConnectionManager.describeRootCause(ex), ex);

        } finally {
            try {
                if (rs != null) rs.close();
            } catch (Exception e) {
            }
            try {
                if (st != null) st.close();
            } catch (Exception e) {
            }
            try {
                if (connInside != null) connInside.close();
            } catch (Exception e) {
            }
        }
        return connected;
    }

    public int UpdateAsset(String _code, String _comcode, String _check, String _remark) {

        // -1 covers both "no connection" and "statement threw"; 1 does not mean a row matched,
        // because the affected-row count is ignored.
        int result = -1;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            // Test Connection
            if (conn != null) {
                String sql = "";
                // Bind order is check, remark, code, company, which is not the order of the
                // method's parameters.
                sql += "UPDATE SASSET SET SCHECK=?,SREMARK=? WHERE CODE=? and COMPANY=?";
                PreparedStatement statement = ConnectionManager.prepareStatement(conn, sql);
                statement.setString(1, _check);
                statement.setString(2, _remark);
                statement.setString(3, _code);
                statement.setString(4, _comcode);
                statement.executeUpdate();
                result = 1;
            }
        } catch (Exception ex) {
            // Failures are only printed to standard output, not to the Android log used elsewhere.
            System.out.println(ex.getMessage());
        } finally {
            try {
                if (conn != null)
                    conn.close();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    public int DeleteAsset(String _mid) {

        int result = -1;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            // Test Connection
            if (conn != null) {
                String sql = "";
                // Removes every TBTEMP row with this MID, not only one.
                sql += "DELETE TBTEMP WHERE MID=?";
                PreparedStatement statement = ConnectionManager.prepareStatement(conn, sql);
                statement.setString(1, _mid);
                statement.executeUpdate();
                result = 1;
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        } finally {
            try {
                if (conn != null)
                    conn.close();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    public int InsertAsset(String _code, String _comcode, String _check, String _remark, String _mid) {

        int result = -1;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            // Test Connection
            if (conn != null) {
                String sql = "";
                // Column order starts with COMPANY, so _comcode binds to position 1 and _code to
                // position 2, the reverse of the argument order.
                sql += " INSERT INTO TBTEMP (COMPANY,CODE,MCHECK,REMARK,MID) ";
                sql += " VALUES (?,?,?,?,?) ";
                PreparedStatement statement;
                statement = ConnectionManager.prepareStatement(conn, sql);
                statement.setString(1, _comcode);
                statement.setString(2, _code);
                statement.setString(3, _check);
                statement.setString(4, _remark);
                statement.setString(5, _mid);
                statement.executeUpdate();
                result = 1;
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        } finally {
            try {
                if (conn != null)
                    conn.close();
            } catch (Exception ex) {
            }
        }
        return result;
    }
}

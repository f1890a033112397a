/*
 * Brings the dbo tables of a SQL Server database into the shape background sync needs.
 * ensureSyncSchema creates the dbo.sync_schema_version table if absent and probes the server's
 * major version to choose between a shared dbo.SyncVersionSequence counter and a ROWVERSION
 * column. It then takes each table in SyncTableDefinition.SYNC_TABLES and treats it as ready,
 * migrates it in place, creates it from the client schema or skips it. Failures land in one
 * SchemaCheckResult rather than being thrown, and the stored version is rewritten only when
 * result.failedTableCount is zero. Helpers write the four migration* fields as they go, and
 * buildMigrationError reads them to describe the last step touched.
 */
package com.teldetro.pos.techicalservices.sync;

import android.util.Log;

import com.teldetro.pos.techicalservices.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds no connection of its own: each public method works on the Connection it is given, and only
 * the migration* fields carry state from one call to the next.
 */
public class ServerSyncSchemaManager {
    private static final String TAG = "POS_SYNC";
    /**
     * Every catalog lookup filters on this schema, and qTable puts it in front of table names.
     * Some statements, such as those naming dbo.SyncVersionSequence or the sale tables, write dbo
     * directly.
     */
    private static final String SQL_SCHEMA = "dbo";
    /**
     * ensureSyncSchema compares the probed major version with this bound. A version of 11 or
     * higher, for example 15, selects the SEQUENCE strategy with a server_version column. A
     * version of 10, or 0 when probing fails, selects ROWVERSION with a server_rowversion column.
     */
    private static final int SQL_SERVER_2012_MAJOR = 11;
    /**
     * Key of the single row this class reads and merges in dbo.sync_schema_version.
     */
    private static final String SCHEMA_NAME = "background_sync";
    /**
     * Error context: migrationTable and migrationColumn name the table and column being changed.
     * They are overwritten by the helpers that start work on a table or column, such as
     * setMigrationColumn, resetMigrationContext, ensureClientColumns and alterColumnSafely.
     */
    private String migrationTable = "";
    private String migrationColumn = "";
    /**
     * Set by exec just before each statement runs, so after a failure it holds the statement that
     * failed.
     */
    private String migrationSql = "";
    /**
     * Name of a default or primary key constraint being dropped or replaced, cleared whenever a
     * new column becomes current. buildMigrationError falls back to a catalog lookup when it is
     * empty.
     */
    private String migrationConstraint = "";

    /**
     * Runs the same check without client schemas. Tables missing on the server are then skipped
     * instead of created, and hasClientColumns and ensureClientColumns treat every table as
     * already matching the client.
     */
    public SchemaCheckResult ensureSyncSchema(Connection connection) {
        return ensureSyncSchema(connection, null);
    }

    /**
     * Each step catches its own exceptions and records them, so database errors come back in the
     * result rather than as a throw. The order matters: the version table must exist before its
     * row is read or merged, and the strategy must be known before the sequence is made. The
     * sequence must also exist before any table backfills server_version or gets a trigger that
     * draws from it. clientSchemas maps client table names to their schemas and may be null.
     */
    public SchemaCheckResult ensureSyncSchema(
            Connection connection,
            Map<String, ClientTableSchema> clientSchemas
    ) {
        SchemaCheckResult result = new SchemaCheckResult();
        log("SchemaCheckStarted", "");
        try {
            // A failure here is recorded, but the run continues; the read and the final merge that
            // follow both need this table to exist.
            ensureSchemaVersionTable(connection);
        } catch (Exception e) {
            result.addFailed(
                    SQL_SCHEMA + ".sync_schema_version",
                    "Step: ensureSchemaVersionTable"
                            + "\nReason: " + ConnectionManager.describeRootCause(e)
            );
            log("SchemaVersionTableFailed",
                    ConnectionManager.describeRootCause(e)
                            + "\n" + Log.getStackTraceString(e));
        }
        try {
            // Yields 0 when the table exists but has no row for SCHEMA_NAME. The value is only
            // logged and stored in the result; no later step depends on it.
            int serverVersion = getServerSchemaVersion(connection);
            result.schemaVersion = serverVersion;
            log("SchemaVersionChecked",
                    "server=" + serverVersion
                            + ", client=" + SyncTableDefinition.CURRENT_SYNC_SCHEMA_VERSION);
        } catch (Exception e) {
            result.addFailed(
                    SQL_SCHEMA + ".sync_schema_version",
                    "Step: getServerSchemaVersion"
                            + "\nReason: " + ConnectionManager.describeRootCause(e)
            );
            log("SchemaVersionReadFailed",
                    ConnectionManager.describeRootCause(e)
                            + "\n" + Log.getStackTraceString(e));
        }
        // These defaults stand if the probe below throws, so an unreadable version falls back to
        // the ROWVERSION strategy. That failure is only logged, not added to the result.
        int sqlMajor = 0;
        boolean sequenceAvailable = false;
        try {
            sqlMajor = getSqlServerMajorVersion(connection);
            sequenceAvailable = sqlMajor >= SQL_SERVER_2012_MAJOR;
            log("SqlServerVersionChecked",
                    "major=" + sqlMajor
                            + ", strategy="
                            + (sequenceAvailable ? "SEQUENCE" : "ROWVERSION"));
        } catch (Exception e) {
            log("SqlServerVersionCheckFailed",
                    ConnectionManager.describeRootCause(e)
                            + "\n" + Log.getStackTraceString(e));
        }
        if (sequenceAvailable) {
            try {
                // Creates dbo.SyncVersionSequence only when it is missing, starting above the
                // highest server_version already stored in any sync table.
                ensureSyncSequence(connection);
            } catch (Exception e) {
                result.addFailed(
                        SQL_SCHEMA + ".SyncVersionSequence",
                        buildDetailedError(
                                connection,
                                SQL_SCHEMA + ".SyncVersionSequence",
                                "ensureSyncSequence",
                                "CREATE SEQUENCE " + SQL_SCHEMA
                                        + ".SyncVersionSequence",
                                e
                        )
                );
                log("SequenceFailed",
                        ConnectionManager.describeRootCause(e)
                                + "\n" + Log.getStackTraceString(e));
                log("SchemaCheckCompleted", result.summary());
                // Returns before any table is touched. On this strategy every migrated table
                // backfills server_version and installs a trigger that uses NEXT VALUE FOR
                // dbo.SyncVersionSequence, and neither works without the sequence.
                return result;
            }
        } else {
            log("RowVersionStrategySelected",
                    "SQL Server version does not support CREATE SEQUENCE");
        }
        // Tables are handled in list order, and inspectOrMigrateTable contains each failure, so
        // one bad table does not stop the rest. The sale_lineitem migration checks the sale
        // table's multi-POS shape as it stands at that moment and throws if it is incomplete.
        for (SyncTableDefinition table : SyncTableDefinition.SYNC_TABLES) {
            inspectOrMigrateTable(
                    connection,
                    table,
                    clientSchemas,
                    result,
                    sequenceAvailable
            );
        }
        // With any failed table counted, the stored version is left unchanged. The stored number
        // therefore only advances after a run whose failedTableCount is zero.
        if (result.failedTableCount == 0) {
            try {
                updateServerSchemaVersion(
                        connection,
                        SyncTableDefinition.CURRENT_SYNC_SCHEMA_VERSION
                );
                // Overwrites the value read earlier, so the caller sees the version just stored.
                result.schemaVersion = SyncTableDefinition.CURRENT_SYNC_SCHEMA_VERSION;
                log("SchemaVersionUpdated",
                        String.valueOf(SyncTableDefinition.CURRENT_SYNC_SCHEMA_VERSION));
            } catch (Exception e) {
                result.addFailed(
                        SQL_SCHEMA + ".sync_schema_version",
                        "Step: updateServerSchemaVersion"
                                + "\nReason: "
                                + ConnectionManager.describeRootCause(e)
                );
                log("SchemaVersionUpdateFailed",
                        ConnectionManager.describeRootCause(e)
                                + "\n" + Log.getStackTraceString(e));
            }
        }
        log("SchemaCheckCompleted", result.summary());
        return result;
    }

    /**
     * Decides per table between a light pass and a full migration. The table counts as ready only
     * when all of these hold: it exists; it has sync_id, updated_at, is_deleted and a version
     * column; it matches every client column; and, for the sale tables, it has the multi-POS keys.
     * The && chain stops at the first failing check, so later catalog queries run only when
     * earlier ones pass. A ready table still gets missing sync columns, renumbered versions and a
     * refreshed trigger, without a transaction of its own. Anything else goes to migrateTable.
     */
    private void inspectOrMigrateTable(
            Connection connection,
            SyncTableDefinition table,
            Map<String, ClientTableSchema> clientSchemas,
            SchemaCheckResult result,
            boolean sequenceAvailable
    ) {
        try {
            log("ServerSchemaReadStarted", table.serverTableName);
            boolean tableExists = tableExists(connection, table.serverTableName);
            ClientTableSchema clientTableSchema = clientSchemas == null
                    ? null
                    : clientSchemas.get(table.clientTableName);
            // Logging only: for an existing product_catalog table, the planned action for every
            // client column is written to the log before anything is altered.
            if (tableExists && "product_catalog".equalsIgnoreCase(table.clientTableName)) {
                logProductCatalogMigrationPlan(
                        connection,
                        table,
                        clientTableSchema,
                        sequenceAvailable
                );
            }
            if (tableExists) {
                // Runs before the readiness checks. A table whose key column is still called ID or
                // id is renamed here to _id and can then pass hasClientColumns on this same run.
                migrateLegacyPrimaryKeyName(connection, table, clientTableSchema);
            }
            boolean ready = tableExists
                    && hasRequiredColumns(connection, table.serverTableName)
                    && hasClientColumns(
                    connection,
                    table,
                    clientTableSchema,
                    sequenceAvailable
            )
                    && hasMultiPosSaleSchema(connection, table);
            log("ServerSchemaReadCompleted",
                    table.serverTableName + " exists=" + tableExists
                            + ", ready=" + ready);
            if (ready) {
                List<String> recordKeyColumns = getRecordKeyColumns(connection, table);
                // Without a primary key, a unique non-null sync_id or a usable business key, there
                // are no columns on which to join the trigger's inserted rows back to the table.
                // No trigger is made, the table is reported ready with a warning, and nothing else
                // is changed.
                if (recordKeyColumns.size() == 0) {
                    String warning = "No primary key or unique sync_id/business key. "
                            + "Pull can use rowversion, updated_at trigger not created.";
                    result.addReadyWithWarning(table.serverTableName, warning);
                    log("TableStatus",
                            table.serverTableName
                                    + " READY_WITH_WARNING " + warning);
                } else {
                    if (sequenceAvailable) {
                        // A table readied under ROWVERSION may lack server_version, which the
                        // trigger below sets; this adds it. Only NULL or non-positive versions
                        // are renumbered; valid versions keep their values.
                        ensureSyncColumns(connection, table.serverTableName, true);
                        if (columnExists(connection, table.serverTableName,
                                "server_version")) {
                            backfillInvalidServerVersions(connection, table.serverTableName);
                        }
                    } else {
                        // Adds any missing sync column for the ROWVERSION strategy, such as
                        // server_rowversion. The server fills that column itself, so no backfill
                        // follows.
                        ensureSyncColumns(connection, table.serverTableName, false);
                    }
                    // Reissued on every run. ensureSyncTrigger uses ALTER when the trigger exists,
                    // so the body always matches the current strategy and key columns.
                    ensureSyncTrigger(connection, table.serverTableName, recordKeyColumns, sequenceAvailable);
                    result.addReady(table.serverTableName);
                    log("TableReady",
                            table.serverTableName
                                    + " recordKey="
                                    + join(recordKeyColumns, ","));
                }
                return;
            }
            // Reached when any readiness check failed, including when the table does not exist at
            // all.
            migrateTable(connection, table, clientSchemas, result, sequenceAvailable);
        } catch (Exception e) {
            // Catches failures from the readiness checks and the light pass. Statements that
            // already ran in the light pass are not rolled back here.
            result.addFailed(
                    table.serverTableName,
                    "Step: inspectOrMigrateTable"
                            + "\nReason: " + ConnectionManager.describeRootCause(e)
            );
            log("TableMigrationFailed",
                    table.serverTableName
                            + "\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Overload that migrates without client schemas and with the SEQUENCE strategy, so a missing
     * server table is skipped.
     */
    private void migrateTable(
            Connection connection,
            SyncTableDefinition table,
            SchemaCheckResult result
    ) {
        migrateTable(connection, table, null, result, true);
    }

    /**
     * Two paths. A missing server table is created from the client schema, or skipped when no
     * client schema is known. An existing table is migrated in one transaction: auto-commit is
     * switched off and every step from adding client columns to creating indexes runs. The work is
     * committed only at the end, rolled back on any exception, and auto-commit is restored in
     * every case. The create path runs under whatever auto-commit mode the connection already had.
     */
    private void migrateTable(
            Connection connection,
            SyncTableDefinition table,
            Map<String, ClientTableSchema> clientSchemas,
            SchemaCheckResult result,
            boolean sequenceAvailable
    ) {
        boolean oldAutoCommit = false;
        log("TableMigrationStarted", table.tableName);
        // Clears the column, statement and constraint left from the previous table, so this
        // table's error text cannot name them.
        resetMigrationContext(table.serverTableName);
        try {
            if (!tableExists(connection, table.serverTableName)) {
                ClientTableSchema clientTableSchema = clientSchemas == null
                        ? null
                        : clientSchemas.get(table.clientTableName);
                // A missing table without a client schema goes through addSkipped rather than
                // addFailed.
                if (clientTableSchema == null) {
                    result.addSkipped(
                            table.serverTableName,
                            "Server table does not exist and client schema was not found for "
                                    + table.clientTableName
                    );
                    log("TableMigrationSkipped",
                            table.serverTableName
                                    + " missing server table and client schema");
                    return;
                }
                // Any exception while creating the table reaches the outer catch and is recorded
                // with buildMigrationError.
                createTableFromClient(connection, table, clientTableSchema, sequenceAvailable);
                result.addMigrated(table.serverTableName);
                log("TableCreated", table.serverTableName);
                return;
            }
            // Remembers the caller's mode so the finally block can put it back.
            oldAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                ClientTableSchema clientTableSchema = clientSchemas == null
                        ? null
                        : clientSchemas.get(table.clientTableName);
                // Client columns come first. If a pos column is altered here,
                // dropPosBusinessIndexBeforeAlter removes its unique index, and
                // ensureMultiPosSaleSchema on the next line recreates it.
                ensureClientColumns(connection, table, clientTableSchema, sequenceAvailable);
                ensureMultiPosSaleSchema(connection, table);
                // New sync columns are added as NULL so existing rows are accepted. The two
                // backfills below fill them before makeColumnsNotNull tightens them; reversing
                // that order would make the NOT NULL changes fail on old rows.
                ensureSyncColumns(connection, table.serverTableName, sequenceAvailable);
                log("SyncColumnsAdded", table.serverTableName);
                backfillClientMetadataColumns(connection, table.serverTableName);
                makeClientMetadataColumnsNotNull(connection, table.serverTableName);
                backfillSyncColumns(connection, table.serverTableName, sequenceAvailable);
                log("DataBackfilled", table.serverTableName);
                List<String> pkColumns = getPrimaryKeyColumns(
                        connection,
                        table.serverTableName
                );
                // Duplicate sync_id values are renumbered only when a primary key exists, because
                // the key orders each duplicate group. In a group of rows with keys 4, 9 and 12,
                // the row with key 4 keeps its sync_id and the other two get fresh NEWID values.
                // Without this step, the unique sync_id index below would be skipped.
                if (pkColumns.size() > 0) {
                    fixDuplicateSyncIds(connection, table.serverTableName, pkColumns);
                }
                makeColumnsNotNull(connection, table.serverTableName, sequenceAvailable);
                log("ColumnsChangedToNotNull", table.serverTableName);
                // Defaults come after the NOT NULL changes, which already recreate the DF_
                // defaults passed to them. ensureDefaultConstraints adds those still missing,
                // including for columns whose type already matched and so were never altered.
                ensureDefaultConstraints(connection, table.serverTableName, sequenceAvailable);
                log("DefaultsCreated", table.serverTableName);
                // The record key is read after the multi-POS step, which can replace the sale
                // tables' primary key with server_id or server_lineitem_id. The trigger therefore
                // joins on the key that now exists.
                List<String> recordKeyColumns = getRecordKeyColumns(connection, table);
                if (recordKeyColumns.size() > 0) {
                    ensureSyncTrigger(connection, table.serverTableName, recordKeyColumns, sequenceAvailable);
                    log("TriggerCreated",
                            "TR_" + table.serverTableName
                                    + "_sync_version key="
                                    + join(recordKeyColumns, ","));
                } else {
                    log("TriggerSkipped",
                            table.serverTableName
                                    + " no primary key or unique business key");
                }
                ensureSyncIndexes(connection, table.serverTableName);
                log("IndexCreated", table.serverTableName);
                // Nothing from this table is committed until every step above has succeeded.
                connection.commit();
                result.addMigrated(table.serverTableName);
                // A table without a key is reported both as migrated and as ready with a warning,
                // because it received sync columns but no trigger.
                if (recordKeyColumns.size() == 0) {
                    result.addReadyWithWarning(
                            table.serverTableName,
                            "No primary key or unique business key. "
                                    + "Pull can use rowversion, updated_at trigger not created."
                    );
                }
                log("TableMigrationCompleted",
                        table.serverTableName
                                + " pk=" + join(pkColumns, ","));
            } catch (Exception e) {
                // SQL Server also rolls back schema changes made inside a transaction, so the
                // table returns to its state before this method. If the rollback itself throws,
                // the exception goes to the outer catch instead.
                connection.rollback();
                result.addFailed(
                        table.serverTableName,
                        buildMigrationError(
                                connection,
                                table.serverTableName,
                                e
                        )
                );
                log("TableMigrationFailed",
                        table.serverTableName
                                + "\n" + Log.getStackTraceString(e));
            } finally {
                // Runs after commit or rollback, so a shared connection is not left in
                // manual-commit mode for the next table.
                connection.setAutoCommit(oldAutoCommit);
            }
        } catch (Exception e) {
            // Catches failures outside the transaction: the existence check, reading or changing
            // auto-commit, the create path, and a failing rollback.
            result.addFailed(
                    table.serverTableName,
                    buildMigrationError(
                            connection,
                            table.serverTableName,
                            e
                    )
            );
            log("TableMigrationFailed",
                    table.serverTableName
                            + "\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * True when a dbo object of that name appears in INFORMATION_SCHEMA.TABLES. That view also
     * lists views, because the query does not filter on TABLE_TYPE. Name matching follows the
     * database collation.
     */
    public boolean tableExists(
            Connection connection,
            String tableName
    ) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.prepareStatement(
                    connection,
                    "SELECT 1 FROM INFORMATION_SCHEMA.TABLES "
                            + "WHERE TABLE_SCHEMA=? AND TABLE_NAME=?"
            );
            statement.setString(1, SQL_SCHEMA);
            statement.setString(2, tableName);
            rs = statement.executeQuery();
            return rs.next();
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * True when dbo.tableName has the column; a missing table simply gives false.
     */
    public boolean columnExists(
            Connection connection,
            String tableName,
            String columnName
    ) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.prepareStatement(
                    connection,
                    "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS "
                            + "WHERE TABLE_SCHEMA=? AND TABLE_NAME=? "
                            + "AND COLUMN_NAME=?"
            );
            statement.setString(1, SQL_SCHEMA);
            statement.setString(2, tableName);
            statement.setString(3, columnName);
            rs = statement.executeQuery();
            return rs.next();
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * Returns the primary key columns in key order, for example [pos, client_sale_id] for a
     * two-column key. It returns an empty list when the table has no primary key or does not
     * exist.
     */
    public List<String> getPrimaryKeyColumns(
            Connection connection,
            String tableName
    ) throws SQLException {
        List<String> columns = new ArrayList<>();
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.prepareStatement(
                    connection,
                    "SELECT c.name "
                            + "FROM sys.key_constraints kc "
                            + "JOIN sys.index_columns ic "
                            + "ON kc.parent_object_id = ic.object_id "
                            + "AND kc.unique_index_id = ic.index_id "
                            + "JOIN sys.columns c "
                            + "ON ic.object_id = c.object_id "
                            + "AND ic.column_id = c.column_id "
                            + "JOIN sys.tables t "
                            + "ON kc.parent_object_id = t.object_id "
                            + "JOIN sys.schemas s "
                            + "ON t.schema_id = s.schema_id "
                            + "WHERE kc.type = 'PK' "
                            + "AND s.name = ? AND t.name = ? "
                            + "ORDER BY ic.key_ordinal"
            );
            statement.setString(1, SQL_SCHEMA);
            statement.setString(2, tableName);
            rs = statement.executeQuery();
            while (rs.next()) {
                columns.add(rs.getString(1));
            }
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
        return columns;
    }

    /**
     * Counts sequences named SyncVersionSequence in dbo. The name is fixed and matches the one
     * used in every NEXT VALUE FOR expression.
     */
    public boolean sequenceExists(Connection connection) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.prepareStatement(
                    connection,
                    "SELECT COUNT(*) FROM sys.sequences seq "
                            + "INNER JOIN sys.schemas sch "
                            + "ON sch.schema_id = seq.schema_id "
                            + "WHERE sch.name = ? AND seq.name = ?"
            );
            statement.setString(1, SQL_SCHEMA);
            statement.setString(2, "SyncVersionSequence");
            rs = statement.executeQuery();
            return rs.next() && rs.getInt(1) > 0;
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * The start value is one more than the highest server_version across all sync tables, so later
     * versions exceed every stored one. With a maximum of 120 the sequence starts at 121; with no
     * such column or no rows it starts at 1.
     */
    public void ensureSyncSequence(
            Connection connection
    ) throws SQLException {
        if (sequenceExists(connection)) {
            log("SequenceAlreadyExists",
                    "dbo.SyncVersionSequence");
            return;
        }
        long startValue = getMaxServerVersion(connection) + 1L;
        createSyncSequence(connection, startValue);
    }

    /**
     * Builds the statement by concatenating a long, so no quoting is involved. CACHE 50 lets the
     * server hand out values from memory, which can leave gaps after an unexpected restart. With
     * NO CYCLE and INCREMENT BY 1, values still only grow.
     */
    private void createSyncSequence(
            Connection connection,
            long startValue
    ) throws SQLException {
        String sql = "CREATE SEQUENCE dbo.SyncVersionSequence"
                + " AS BIGINT"
                + " START WITH " + startValue
                + " INCREMENT BY 1"
                + " MINVALUE 1"
                + " NO MAXVALUE"
                + " NO CYCLE"
                + " CACHE 50";
        exec(connection, sql);
        log("SequenceCreated",
                "dbo.SyncVersionSequence"
                        + " start=" + startValue);
    }

    /**
     * Tries SERVERPROPERTY('ProductMajorVersion') first and accepts it only when positive, since a
     * NULL result reads as 0; any SQLException there is swallowed. Otherwise it parses the text
     * before the first dot of ProductVersion, so "10.50.6000.34" gives 10. A NULL value or no row
     * gives 0. Non-numeric text throws NumberFormatException, which ensureSyncSchema catches and
     * logs.
     */
    private int getSqlServerMajorVersion(
            Connection connection
    ) throws SQLException {
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.createStatement(connection);
            rs = statement.executeQuery(
                    "SELECT CAST(SERVERPROPERTY('ProductMajorVersion') AS INT)"
            );
            if (rs.next()) {
                int major = rs.getInt(1);
                if (major > 0) {
                    return major;
                }
            }
        } catch (SQLException ignored) {
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
            // Cleared so that if the second createStatement throws, the finally below does not
            // close the already closed objects again.
            statement = null;
            rs = null;
        }
        // Older servers lack ProductMajorVersion; parse the leading part of ProductVersion instead
        try {
            statement = ConnectionManager.createStatement(connection);
            rs = statement.executeQuery(
                    "SELECT CAST(SERVERPROPERTY('ProductVersion') "
                            + "AS NVARCHAR(100))"
            );
            if (rs.next()) {
                String version = rs.getString(1);
                if (version == null) {
                    return 0;
                }
                int dotIndex = version.indexOf('.');
                // dotIndex > 0 keeps a version with no dot whole, so "11" parses as 11.
                if (dotIndex > 0) {
                    version = version.substring(0, dotIndex);
                }
                return Integer.parseInt(version);
            }
            return 0;
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * Builds a multi-line failure text for the sequence step. It holds the object, step and SQL,
     * the display connection string, and the current database and login read live through
     * readScalar. It adds the ConnectionManager reason and the class and message of the deepest
     * cause. SQLState and the vendor error code are included only when that deepest cause is an
     * SQLException.
     */
    private String buildDetailedError(
            Connection connection,
            String objectName,
            String step,
            String sql,
            Throwable error
    ) {
        StringBuilder builder = new StringBuilder();
        builder.append("Object: ").append(objectName);
        builder.append("\nStep: ").append(step);
        builder.append("\nSQL: ").append(sql);
        builder.append("\nConnection: ")
                .append(ConnectionManager.buildDisplayConnectionString());
        builder.append("\nCurrentDatabase: ")
                .append(readScalar(connection, "SELECT DB_NAME()"));
        builder.append("\nCurrentUser: ")
                .append(readScalar(connection, "SELECT SUSER_SNAME()"));
        builder.append("\nReason: ")
                .append(ConnectionManager.describeRootCause(error));
        // Walks getCause to the end of the chain, so a wrapped SQLException is still recognised
        // below.
        Throwable root = error;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        builder.append("\nRootCauseClass: ")
                .append(root.getClass().getName());
        builder.append("\nRootCauseMessage: ")
                .append(root.getMessage());
        if (root instanceof SQLException) {
            SQLException sqlException = (SQLException) root;
            builder.append("\nSQLState: ")
                    .append(sqlException.getSQLState());
            builder.append("\nErrorCode: ")
                    .append(sqlException.getErrorCode());
        }
        return builder.toString();
    }

    /**
     * Never throws. A query error becomes the text from ConnectionManager.describeRootCause, no
     * row gives an empty string, and a SQL NULL becomes "null" through String.valueOf. A broken
     * connection therefore still yields an error report.
     */
    private String readScalar(
            Connection connection,
            String sql
    ) {
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.createStatement(connection);
            rs = statement.executeQuery(sql);
            if (rs.next()) {
                return String.valueOf(rs.getObject(1));
            }
            return "";
        } catch (Exception e) {
            return ConnectionManager.describeRootCause(e);
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * Creates the server table from the client schema, then runs the same follow-up steps as an
     * in-place migration except the duplicate sync_id pass, which a new table does not need. Take
     * a table without special type rules whose client columns are id INTEGER as primary key and
     * label TEXT, where id is not the renamed client key. The statement is then CREATE TABLE
     * [dbo].[t] ([id] INT NOT NULL, [label] NVARCHAR(255) NULL, CONSTRAINT [PK_t] PRIMARY KEY
     * ([id])).
     */
    private void createTableFromClient(
            Connection connection,
            SyncTableDefinition table,
            ClientTableSchema clientTableSchema,
            boolean sequenceAvailable
    ) throws SQLException {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(qTable(table.serverTableName)).append(" (");
        int written = 0;
        for (int i = 0; i < clientTableSchema.columns.size(); i++) {
            ClientTableSchema.Column column = clientTableSchema.columns.get(i);
            // server_version and server_rowversion are left to ensureSyncColumns, which adds the
            // one matching the strategy.
            if (isSyncColumn(column.name)) {
                continue;
            }
            if (written > 0) {
                sql.append(", ");
            }
            // Primary key columns are always NOT NULL, whatever the client schema says about
            // notNull.
            sql.append(q(serverColumnName(table, column.name)))
                    .append(" ")
                    .append(sqlServerType(table, column, sequenceAvailable))
                    .append(column.isPrimaryKey() || column.notNull ? " NOT NULL" : " NULL");
            written++;
        }
        // The key constraint uses the client's primary key list mapped through serverColumnName.
        // With no client key the table gets no primary key, and getRecordKeyColumns later falls
        // back to sync_id.
        if (clientTableSchema.primaryKeyColumns.size() > 0) {
            sql.append(", CONSTRAINT ").append(q("PK_" + table.serverTableName))
                    .append(" PRIMARY KEY (");
            for (int i = 0; i < clientTableSchema.primaryKeyColumns.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(q(serverColumnName(table, clientTableSchema.primaryKeyColumns.get(i))));
            }
            sql.append(")");
        }
        sql.append(")");
        exec(connection, sql.toString());
        // For sale and sale_lineitem this adds the identity column and swaps the primary key
        // created above for a clustered key on server_id or server_lineitem_id.
        ensureMultiPosSaleSchema(connection, table);
        ensureSyncColumns(connection, table.serverTableName, sequenceAvailable);
        backfillClientMetadataColumns(connection, table.serverTableName);
        makeClientMetadataColumnsNotNull(connection, table.serverTableName);
        backfillSyncColumns(connection, table.serverTableName, sequenceAvailable);
        makeColumnsNotNull(connection, table.serverTableName, sequenceAvailable);
        ensureDefaultConstraints(connection, table.serverTableName, sequenceAvailable);
        List<String> recordKeyColumns = getRecordKeyColumns(connection, table);
        if (recordKeyColumns.size() > 0) {
            ensureSyncTrigger(connection, table.serverTableName, recordKeyColumns, sequenceAvailable);
        }
        ensureSyncIndexes(connection, table.serverTableName);
    }

    /**
     * Compares each client column with the server table. A missing column is added as NULL
     * whatever the client's notNull says, so existing rows stay valid. An existing column is
     * passed to ensureCompatibleColumn, which may alter it or throw. A null client schema is only
     * logged.
     */
    private void ensureClientColumns(
            Connection connection,
            SyncTableDefinition table,
            ClientTableSchema clientTableSchema,
            boolean sequenceAvailable
    ) throws SQLException {
        if (clientTableSchema == null) {
            log("ClientSchemaReadCompleted", table.clientTableName + " missing");
            return;
        }
        log("SchemaCompareStarted",
                table.clientTableName + " -> " + table.serverTableName);
        for (ClientTableSchema.Column column : clientTableSchema.columns) {
            if (isSyncColumn(column.name)) {
                continue;
            }
            String serverName = serverColumnName(table, column.name);
            // Set per column so an error during the ALTER names this column. The constraint is
            // cleared so a previous column's default is not reported.
            migrationTable = table.serverTableName;
            migrationColumn = serverName;
            migrationConstraint = "";
            if (!columnExists(connection, table.serverTableName, serverName)) {
                String sql = "ALTER TABLE "
                        + qTable(table.serverTableName)
                        + " ADD "
                        + q(serverName)
                        + " "
                        + sqlServerType(table, column, sequenceAvailable)
                        + " NULL";
                exec(connection, sql);
                log("ColumnAdded", table.serverTableName + "." + serverName);
            } else {
                ensureCompatibleColumn(connection, table, column, serverName, sequenceAvailable);
                log("ColumnCompatible",
                        table.serverTableName + "." + serverName);
            }
        }
        log("SchemaCompareCompleted", table.serverTableName);
    }

    /**
     * Fills NULLs in whichever client metadata columns exist, before
     * makeClientMetadataColumnsNotNull tightens them. sync_status becomes SYNCED, and is_deleted
     * and row_version become 0.
     */
    private void backfillClientMetadataColumns(
            Connection connection,
            String tableName
    ) throws SQLException {
        // updated_by is filled with an empty string, but unlike the three columns below it is not
        // made NOT NULL by makeClientMetadataColumnsNotNull.
        if (columnExists(connection, tableName, "updated_by")) {
            exec(connection,
                    "UPDATE " + qTable(tableName)
                            + " SET [updated_by] = N''"
                            + " WHERE [updated_by] IS NULL");
        }
        if (columnExists(connection, tableName, "sync_status")) {
            exec(connection,
                    "UPDATE " + qTable(tableName)
                            + " SET [sync_status] = N'SYNCED'"
                            + " WHERE [sync_status] IS NULL");
        }
        if (columnExists(connection, tableName, "is_deleted")) {
            exec(connection,
                    "UPDATE " + qTable(tableName)
                            + " SET [is_deleted] = 0"
                            + " WHERE [is_deleted] IS NULL");
        }
        if (columnExists(connection, tableName, "row_version")) {
            exec(connection,
                    "UPDATE " + qTable(tableName)
                            + " SET [row_version] = 0"
                            + " WHERE [row_version] IS NULL");
        }
    }

    /**
     * Runs after backfillClientMetadataColumns, which clears NULLs from sync_status, is_deleted
     * and row_version. Each call also restores the column's DF_ default.
     */
    private void makeClientMetadataColumnsNotNull(
            Connection connection,
            String tableName
    ) throws SQLException {
        if (columnExists(connection, tableName, "sync_status")) {
            alterColumnSafely(connection, tableName, "sync_status",
                    "NVARCHAR(50)", true, "DF_" + tableName + "_sync_status", "N'SYNCED'");
        }
        if (columnExists(connection, tableName, "is_deleted")) {
            alterColumnSafely(connection, tableName, "is_deleted",
                    "BIT", true, "DF_" + tableName + "_is_deleted", "0");
        }
        if (columnExists(connection, tableName, "row_version")) {
            alterColumnSafely(connection, tableName, "row_version",
                    "BIGINT", true, "DF_" + tableName + "_row_version", "0");
        }
    }

    /**
     * Renames a legacy key column ID or id to _id, but only when the client schema has _id and the
     * server table does not. ID is tried first; on a case-insensitive collation columnExists
     * matches either spelling, so the first branch handles both.
     */
    private void migrateLegacyPrimaryKeyName(
            Connection connection,
            SyncTableDefinition table,
            ClientTableSchema clientTableSchema
    ) throws SQLException {
        if (clientTableSchema == null || clientTableSchema.getColumn("_id") == null
                || columnExists(connection, table.serverTableName, "_id")) {
            return;
        }
        if (columnExists(connection, table.serverTableName, "ID")) {
            exec(connection,
                    "EXEC sp_rename 'dbo." + table.serverTableName + ".ID', '_id', 'COLUMN'");
            log("ColumnRenamed", table.serverTableName + ".ID -> _id");
        } else if (columnExists(connection, table.serverTableName, "id")) {
            exec(connection,
                    "EXEC sp_rename 'dbo." + table.serverTableName + ".id', '_id', 'COLUMN'");
            log("ColumnRenamed", table.serverTableName + ".id -> _id");
        }
    }

    /**
     * Read-only counterpart of ensureClientColumns. It returns false as soon as a client column is
     * missing on the server or has an incompatible type, which sends the table to migrateTable.
     * The pic column of product_catalog and IDENTITY columns only need to exist, and a null client
     * schema counts as matching.
     */
    private boolean hasClientColumns(
            Connection connection,
            SyncTableDefinition table,
            ClientTableSchema clientTableSchema,
            boolean sequenceAvailable
    ) throws SQLException {
        if (clientTableSchema == null) {
            return true;
        }
        for (ClientTableSchema.Column column : clientTableSchema.columns) {
            if (isSyncColumn(column.name)) {
                continue;
            }
            String serverName = serverColumnName(table, column.name);
            if (!columnExists(connection, table.serverTableName, serverName)) {
                return false;
            }
            if (isProductPictureColumn(table, column.name)) {
                logProductPictureSchema(
                        connection,
                        table.serverTableName,
                        serverName,
                        sqlServerType(table, column, sequenceAvailable),
                        "skip-existing"
                );
                continue;
            }
            if (!isIdentityColumn(connection, table.serverTableName, serverName)
                    && !isColumnTypeCompatible(
                    connection, table.serverTableName, serverName,
                    sqlServerType(table, column, sequenceAvailable), column
            )) {
                return false;
            }
        }
        return true;
    }

    /**
     * Leaves a column alone when it is IDENTITY, is the product_catalog pic column, or already
     * matches; otherwise it alters the column to the expected type. product_catalog columns are
     * never altered automatically: an incompatible one throws, and migrateTable rolls back and
     * records the table as failed.
     */
    private void ensureCompatibleColumn(
            Connection connection,
            SyncTableDefinition table,
            ClientTableSchema.Column column,
            String serverName,
            boolean sequenceAvailable
    ) throws SQLException {
        if (isIdentityColumn(connection, table.serverTableName, serverName)) {
            log("ColumnAlterSkipped",
                    table.serverTableName + "." + serverName + " is IDENTITY");
            return;
        }
        String expected = sqlServerType(table, column, sequenceAvailable);
        if (isProductPictureColumn(table, column.name)) {
            String action = isColumnTypeCompatible(connection, table.serverTableName,
                    serverName, expected, column)
                    ? "skip-compatible" : "skip-no-automatic-conversion";
            logProductPictureSchema(connection, table.serverTableName, serverName,
                    expected, action);
            return;
        }
        if (isColumnTypeCompatible(connection, table.serverTableName, serverName, expected, column)) {
            return;
        }
        // SQL Server refuses ALTER COLUMN on a column that an index uses, so the pos index of a
        // sale table is dropped first. ensureMultiPosSaleSchema recreates it later in the same
        // migration.
        dropPosBusinessIndexBeforeAlter(connection, table, serverName);
        if ("product_catalog".equalsIgnoreCase(table.clientTableName)) {
            String current = serverColumnTypeDescription(connection,
                    table.serverTableName, serverName);
            log("ProductMigrationBlocked",
                    serverName + " current=" + current + ", expected=" + expected
                            + ", action=REVIEW_NO_AUTO_ALTER");
            throw new SQLException("Unsafe automatic ALTER blocked for product_catalog."
                    + serverName + " current=" + current + " expected=" + expected);
        }
        // The three client metadata columns keep their DF_ defaults across the ALTER. For any
        // other column, alterColumnSafely restores whatever default it found, if any.
        String preferredDefaultName = null;
        String preferredDefaultExpression = null;
        if ("sync_status".equalsIgnoreCase(serverName)) {
            preferredDefaultName = "DF_" + table.serverTableName + "_sync_status";
            preferredDefaultExpression = "N'SYNCED'";
        } else if ("is_deleted".equalsIgnoreCase(serverName)) {
            preferredDefaultName = "DF_" + table.serverTableName + "_is_deleted";
            preferredDefaultExpression = "0";
        } else if ("row_version".equalsIgnoreCase(serverName)) {
            preferredDefaultName = "DF_" + table.serverTableName + "_row_version";
            preferredDefaultExpression = "0";
        }
        // NOT NULL is requested when the column is a primary key or the client marks it notNull.
        alterColumnSafely(connection, table.serverTableName, serverName,
                expected, column.isPrimaryKey() || column.notNull,
                preferredDefaultName, preferredDefaultExpression);
        log("ColumnAltered",
                table.serverTableName + "." + serverName + " " + expected);
    }

    /**
     * Acts only on a column named pos in sale or sale_lineitem, and only when the unique business
     * index exists. Other columns return without querying.
     */
    private void dropPosBusinessIndexBeforeAlter(
            Connection connection,
            SyncTableDefinition table,
            String serverName
    ) throws SQLException {
        if (!"pos".equalsIgnoreCase(serverName)) {
            return;
        }
        String indexName = null;
        if ("sale".equalsIgnoreCase(table.clientTableName)) {
            indexName = "UX_sale_pos_client_sale_id";
        } else if ("sale_lineitem".equalsIgnoreCase(table.clientTableName)) {
            indexName = "UX_sale_lineitem_pos_client_lineitem_id";
        }
        if (indexName != null && indexExists(connection, table.serverTableName, indexName)) {
            exec(connection, "DROP INDEX " + q(indexName)
                    + " ON " + qTable(table.serverTableName));
            log("PosIndexDroppedForAlter", table.serverTableName + "." + indexName);
        }
    }

    /**
     * Overload for the SEQUENCE strategy.
     */
    public void ensureSyncColumns(
            Connection connection,
            String tableName
    ) throws SQLException {
        ensureSyncColumns(connection, tableName, true);
    }

    /**
     * Adds whichever sync columns are missing; all are nullable except ROWVERSION, which the
     * server fills itself. The strategy decides both the updated_at type, DATETIME2(3) or
     * DATETIME, and the version column, server_version or server_rowversion. Existing columns are
     * never changed here, so a table handled under both strategies keeps both version columns.
     */
    public void ensureSyncColumns(
            Connection connection,
            String tableName,
            boolean sequenceAvailable
    ) throws SQLException {
        if (!columnExists(connection, tableName, "sync_id")) {
            // Each add names its column first, so a failure is reported against it.
            setMigrationColumn(tableName, "sync_id");
            exec(connection, "ALTER TABLE "
                    + qTable(tableName)
                    + " ADD [sync_id] UNIQUEIDENTIFIER NULL");
        }
        if (!columnExists(connection, tableName, "updated_at")) {
            setMigrationColumn(tableName, "updated_at");
            exec(connection, "ALTER TABLE "
                    + qTable(tableName)
                    + " ADD [updated_at] "
                    + (sequenceAvailable ? "DATETIME2(3)" : "DATETIME")
                    + " NULL");
        }
        if (sequenceAvailable
                && !columnExists(connection, tableName, "server_version")) {
            setMigrationColumn(tableName, "server_version");
            exec(connection, "ALTER TABLE "
                    + qTable(tableName)
                    + " ADD [server_version] BIGINT NULL");
        }
        if (!sequenceAvailable
                && !columnExists(connection, tableName, "server_rowversion")) {
            setMigrationColumn(tableName, "server_rowversion");
            exec(connection, "ALTER TABLE "
                    + qTable(tableName)
                    + " ADD [server_rowversion] ROWVERSION");
        }
        if (!columnExists(connection, tableName, "is_deleted")) {
            setMigrationColumn(tableName, "is_deleted");
            exec(connection, "ALTER TABLE "
                    + qTable(tableName)
                    + " ADD [is_deleted] BIT NULL");
        }
    }

    /**
     * Overload for the SEQUENCE strategy.
     */
    public void backfillSyncColumns(
            Connection connection,
            String tableName
    ) throws SQLException {
        backfillSyncColumns(connection, tableName, true);
    }

    /**
     * Fills the sync columns that ensureSyncColumns left NULL, and assumes they exist, so the
     * order between those two calls matters. Each row gets its own NEWID() value, and the
     * timestamp follows the strategy's type. On the SEQUENCE path server_version is also numbered,
     * which needs the sequence.
     */
    public void backfillSyncColumns(
            Connection connection,
            String tableName,
            boolean sequenceAvailable
    ) throws SQLException {
        exec(connection, "UPDATE "
                + qTable(tableName)
                + " SET [sync_id] = NEWID()"
                + " WHERE [sync_id] IS NULL");
        exec(connection, "UPDATE "
                + qTable(tableName)
                + " SET [updated_at] = "
                + (sequenceAvailable ? "SYSDATETIME()" : "GETDATE()")
                + " WHERE [updated_at] IS NULL");
        exec(connection, "UPDATE "
                + qTable(tableName)
                + " SET [is_deleted] = 0"
                + " WHERE [is_deleted] IS NULL");
        if (sequenceAvailable) {
            backfillInvalidServerVersions(connection, tableName);
        }
    }

    /**
     * Each matching row draws its own value from the sequence, in no defined order. If the next
     * value is 121, rows holding NULL, 0 and -3 get 121, 122 and 123, while a row holding 57 keeps
     * 57.
     */
    private void backfillInvalidServerVersions(
            Connection connection,
            String tableName
    ) throws SQLException {
        exec(connection, "UPDATE "
                + qTable(tableName)
                + " SET [server_version] = NEXT VALUE FOR dbo.SyncVersionSequence"
                + " WHERE [server_version] IS NULL OR [server_version] <= 0");
    }

    /**
     * Overload for the SEQUENCE strategy.
     */
    public void makeColumnsNotNull(
            Connection connection,
            String tableName
    ) throws SQLException {
        makeColumnsNotNull(connection, tableName, true);
    }

    /**
     * Makes the sync columns NOT NULL with their DF_ defaults. alterColumnSafely skips columns
     * that already match, and DATETIME and DATETIME2 count as interchangeable, so an existing
     * DATETIME updated_at stays DATETIME on the SEQUENCE path. server_version is left out on the
     * ROWVERSION path because ensureSyncColumns does not add it there.
     */
    public void makeColumnsNotNull(
            Connection connection,
            String tableName,
            boolean sequenceAvailable
    ) throws SQLException {
        alterColumnSafely(connection, tableName, "sync_id",
                "UNIQUEIDENTIFIER", true, "DF_" + tableName + "_sync_id", "NEWID()");
        alterColumnSafely(connection, tableName, "updated_at",
                sequenceAvailable ? "DATETIME2(3)" : "DATETIME", true,
                "DF_" + tableName + "_updated_at",
                sequenceAvailable ? "SYSDATETIME()" : "GETDATE()");
        if (sequenceAvailable) {
            alterColumnSafely(connection, tableName, "server_version",
                    "BIGINT", true, "DF_" + tableName + "_server_version",
                    "NEXT VALUE FOR dbo.SyncVersionSequence");
        }
        alterColumnSafely(connection, tableName, "is_deleted",
                "BIT", true, "DF_" + tableName + "_is_deleted", "0");
    }

    /**
     * Overload for the SEQUENCE strategy.
     */
    public void ensureDefaultConstraints(
            Connection connection,
            String tableName
    ) throws SQLException {
        ensureDefaultConstraints(connection, tableName, true);
    }

    /**
     * Adds a DF_ default for each sync column that has none. A column that already has a default,
     * of any name or expression, keeps it unchanged. sync_status and row_version are handled only
     * when those client metadata columns exist.
     */
    public void ensureDefaultConstraints(
            Connection connection,
            String tableName,
            boolean sequenceAvailable
    ) throws SQLException {
        ensureDefault(connection, tableName,
                "sync_id",
                "DF_" + tableName + "_sync_id",
                "NEWID()");
        ensureDefault(connection, tableName,
                "updated_at",
                "DF_" + tableName + "_updated_at",
                sequenceAvailable ? "SYSDATETIME()" : "GETDATE()");
        if (sequenceAvailable) {
            ensureDefault(connection, tableName,
                    "server_version",
                    "DF_" + tableName + "_server_version",
                    "NEXT VALUE FOR dbo.SyncVersionSequence");
        }
        ensureDefault(connection, tableName,
                "is_deleted",
                "DF_" + tableName + "_is_deleted",
                "0");
        if (columnExists(connection, tableName, "sync_status")) {
            ensureDefault(connection, tableName,
                    "sync_status",
                    "DF_" + tableName + "_sync_status",
                    "N'SYNCED'");
        }
        if (columnExists(connection, tableName, "row_version")) {
            ensureDefault(connection, tableName, "row_version",
                    "DF_" + tableName + "_row_version", "0");
        }
    }

    /**
     * Overload for the SEQUENCE strategy.
     */
    public void ensureSyncTrigger(
            Connection connection,
            String tableName,
            List<String> primaryKeyColumns
    ) throws SQLException {
        ensureSyncTrigger(connection, tableName, primaryKeyColumns, true);
    }

    /**
     * Installs an AFTER INSERT, UPDATE trigger that stamps every touched row with the current time
     * and, on the SEQUENCE path, a new server_version. On the ROWVERSION path the server changes
     * server_rowversion itself when the trigger's UPDATE runs. Rows are matched to inserted by the
     * key columns, and the callers here pass a non-empty list. A key of [_id] gives i.[_id] =
     * t.[_id], and two key columns are joined with AND. Any updated_at written by a client is
     * overwritten.
     */
    public void ensureSyncTrigger(
            Connection connection,
            String tableName,
            List<String> primaryKeyColumns,
            boolean sequenceAvailable
    ) throws SQLException {
        String triggerName = "TR_" + tableName + "_sync_version";
        StringBuilder joinCondition = new StringBuilder();
        for (int i = 0; i < primaryKeyColumns.size(); i++) {
            if (i > 0) {
                joinCondition.append(" AND ");
            }
            joinCondition.append("i.")
                    .append(q(primaryKeyColumns.get(i)))
                    .append(" = t.")
                    .append(q(primaryKeyColumns.get(i)));
        }
        // ALTER replaces the body of an existing trigger, so rerunning this after a change of
        // strategy or key updates it in place.
        String command = triggerExists(connection, triggerName)
                ? "ALTER"
                : "CREATE";
        // The TRIGGER_NESTLEVEL() > 1 guard stops the trigger's own UPDATE from firing it again
        // when recursive triggers are enabled. It also skips the stamping when the write comes
        // from inside another trigger.
        String sql = command + " TRIGGER "
                + qSchema()
                + "."
                + q(triggerName)
                + " ON "
                + qTable(tableName)
                + " AFTER INSERT, UPDATE AS BEGIN SET NOCOUNT ON; "
                + "IF TRIGGER_NESTLEVEL() > 1 RETURN; "
                + "UPDATE t SET [updated_at] = "
                + (sequenceAvailable ? "SYSDATETIME()" : "GETDATE()")
                + (sequenceAvailable
                ? ", [server_version] = NEXT VALUE FOR dbo.SyncVersionSequence "
                : " ")
                + "FROM "
                + qTable(tableName)
                + " t JOIN inserted i ON "
                + joinCondition
                + "; END";
        exec(connection, sql);
    }

    /**
     * Creates up to three indexes, each only when missing: a plain index on whichever version
     * column exists, and a unique index on sync_id. The unique index is created only when sync_id
     * has no NULL and no duplicate, since creating it would otherwise fail. That case is logged,
     * and the table still counts as migrated.
     */
    public void ensureSyncIndexes(
            Connection connection,
            String tableName
    ) throws SQLException {
        String versionIndex = "IX_" + tableName + "_server_version";
        if (columnExists(connection, tableName, "server_version")
                && !indexExists(connection, tableName, versionIndex)) {
            exec(connection, "CREATE INDEX "
                    + q(versionIndex)
                    + " ON "
                    + qTable(tableName)
                    + "([server_version])");
        }
        String rowVersionIndex = "IX_" + tableName + "_server_rowversion";
        if (columnExists(connection, tableName, "server_rowversion")
                && !indexExists(connection, tableName, rowVersionIndex)) {
            exec(connection, "CREATE INDEX "
                    + q(rowVersionIndex)
                    + " ON "
                    + qTable(tableName)
                    + "([server_rowversion])");
        }
        String syncIdIndex = "UX_" + tableName + "_sync_id";
        if (!hasNullOrDuplicateColumnValues(connection, tableName,
                "sync_id")
                && !indexExists(connection, tableName, syncIdIndex)) {
            exec(connection, "CREATE UNIQUE INDEX "
                    + q(syncIdIndex)
                    + " ON "
                    + qTable(tableName)
                    + "([sync_id])");
        } else {
            // Logged only when the data blocks the index; an index that already exists needs no
            // message.
            if (hasNullOrDuplicateColumnValues(connection, tableName,
                    "sync_id")) {
                log("IndexSkipped", tableName + ".sync_id has null or duplicate values");
            }
        }
    }

    /**
     * Creates the version table only when it is absent; an existing table's columns are never
     * checked.
     */
    public void ensureSchemaVersionTable(
            Connection connection
    ) throws SQLException {
        if (!tableExists(connection, "sync_schema_version")) {
            String sql = "CREATE TABLE dbo.sync_schema_version ("
                    + "schema_name NVARCHAR(100) NOT NULL PRIMARY KEY,"
                    + "schema_version INT NOT NULL,"
                    + "updated_at DATETIME NOT NULL"
                    + ")";
            exec(connection, sql);
        }
    }

    /**
     * Returns the stored version for SCHEMA_NAME, or 0 when there is no such row.
     */
    public int getServerSchemaVersion(Connection connection) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.prepareStatement(connection,
                    "SELECT schema_version FROM dbo.sync_schema_version WHERE schema_name=?");
            statement.setString(1, SCHEMA_NAME);
            rs = statement.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * Upserts the row for SCHEMA_NAME with the given version and the current time: MERGE updates
     * the row when present and inserts it otherwise. SQL Server requires the closing semicolon on
     * a MERGE statement.
     */
    public void updateServerSchemaVersion(
            Connection connection,
            int version
    ) throws SQLException {
        PreparedStatement statement = null;
        try {
            statement = ConnectionManager.prepareStatement(connection,
                    "MERGE dbo.sync_schema_version AS target USING "
                            + "(SELECT ? AS schema_name, ? AS schema_version) AS source "
                            + "ON target.schema_name = source.schema_name "
                            + "WHEN MATCHED THEN UPDATE SET "
                            + "schema_version = source.schema_version, "
                            + "updated_at = GETDATE() "
                            + "WHEN NOT MATCHED THEN INSERT "
                            + "(schema_name, schema_version, updated_at) VALUES "
                            + "(source.schema_name, source.schema_version, GETDATE());"
            );
            statement.setString(1, SCHEMA_NAME);
            statement.setInt(2, version);
            statement.executeUpdate();
        } finally {
            closeQuietly(statement);
        }
    }

    /**
     * True for every table other than sale and sale_lineitem. For those two it checks four things:
     * the server and client key columns exist, the server key is an IDENTITY column, that key is
     * the only primary key column, and the unique pos index exists. sale_lineitem also needs
     * server_sale_id and the foreign key to sale. Any missing part returns false, which sends the
     * table to migrateTable.
     */
    private boolean hasMultiPosSaleSchema(
            Connection connection,
            SyncTableDefinition table
    ) throws SQLException {
        if (!"sale".equalsIgnoreCase(table.clientTableName)
                && !"sale_lineitem".equalsIgnoreCase(table.clientTableName)) {
            return true;
        }
        if (!columnExists(connection, table.serverTableName, table.serverPrimaryKeyColumn)
                || !columnExists(connection, table.serverTableName, table.serverClientPrimaryKeyColumn)
                || !isIdentityColumn(connection, table.serverTableName, table.serverPrimaryKeyColumn)) {
            return false;
        }
        List<String> primaryKeys = getPrimaryKeyColumns(connection, table.serverTableName);
        // A composite key, or a key on another column, means the surrogate key is not in place
        // yet.
        if (primaryKeys.size() != 1 || !table.serverPrimaryKeyColumn.equalsIgnoreCase(primaryKeys.get(0))) {
            return false;
        }
        String uniqueIndex = "sale".equalsIgnoreCase(table.clientTableName)
                ? "UX_sale_pos_client_sale_id"
                : "UX_sale_lineitem_pos_client_lineitem_id";
        if (!indexExists(connection, table.serverTableName, uniqueIndex)) {
            return false;
        }
        if ("sale_lineitem".equalsIgnoreCase(table.clientTableName)) {
            return columnExists(connection, table.serverTableName, "server_sale_id")
                    && foreignKeyExists(connection, "sale_lineitem", "FK_sale_lineitem_sale_server");
        }
        return true;
    }

    /**
     * Dispatches on the client table name; other tables are untouched.
     */
    private void ensureMultiPosSaleSchema(
            Connection connection,
            SyncTableDefinition table
    ) throws SQLException {
        if ("sale".equalsIgnoreCase(table.clientTableName)) {
            ensureSaleServerIdentity(connection, table);
        } else if ("sale_lineitem".equalsIgnoreCase(table.clientTableName)) {
            ensureSaleLineItemServerIdentity(connection, table);
        }
    }

    /**
     * Gives sale a server-wide identity key. It adds server_id and copies the client _id into
     * client_sale_id where that is empty. It then requires pos and client_sale_id to be filled and
     * unique as a pair, and makes both NOT NULL. Finally it moves the primary key to server_id and
     * adds the unique (pos, client_sale_id) index. Two rows may share a local id as long as their
     * pos differs: rows (A, 5) and (B, 5) pass, while two rows (A, 5) stop the migration.
     */
    private void ensureSaleServerIdentity(
            Connection connection,
            SyncTableDefinition table
    ) throws SQLException {
        migrationTable = table.serverTableName;
        if (!columnExists(connection, "sale", "server_id")) {
            setMigrationColumn("sale", "server_id");
            // Adding an IDENTITY column to a table that already has rows numbers those rows too,
            // so NOT NULL holds at once.
            exec(connection, "ALTER TABLE [dbo].[sale] ADD [server_id] BIGINT IDENTITY(1,1) NOT NULL");
            log("MultiPosColumnAdded", "sale.server_id BIGINT IDENTITY");
        }
        if (!columnExists(connection, "sale", "client_sale_id")) {
            setMigrationColumn("sale", "client_sale_id");
            exec(connection, "ALTER TABLE [dbo].[sale] ADD [client_sale_id] INT NULL");
            log("MultiPosColumnAdded", "sale.client_sale_id");
        }
        if (columnExists(connection, "sale", "_id")) {
            exec(connection,
                    "UPDATE [dbo].[sale] SET [client_sale_id]=[_id] WHERE [client_sale_id] IS NULL");
        }
        // These checks run before any column is altered. Each throws an SQLException that
        // migrateTable records as a failure for this table, rolled back on the in-place path.
        requireNoNulls(connection, "sale", "client_sale_id");
        requireNoNulls(connection, "sale", "pos");
        if (hasNullOrDuplicateCompositeValues(connection, "sale", columns("pos", "client_sale_id"))) {
            throw new SQLException("Duplicate sale key found for pos + client_sale_id; migration stopped without changing data");
        }
        // Passing no default keeps whatever default the column had: alterColumnSafely recreates it
        // under its old name.
        alterColumnSafely(connection, "sale", "client_sale_id", "INT", true, null, null);
        alterColumnSafely(connection, "sale", "pos", "NVARCHAR(100)", true, null, null);
        // Drops whichever primary key is present and replaces it with a clustered key on
        // server_id, unless server_id already is the sole key column.
        ensureSurrogatePrimaryKey(connection, "sale", "server_id", "PK_sale");
        if (!indexExists(connection, "sale", "UX_sale_pos_client_sale_id")) {
            exec(connection, "CREATE UNIQUE INDEX [UX_sale_pos_client_sale_id] ON [dbo].[sale]([pos],[client_sale_id])");
        }
    }

    /**
     * Same pattern for sale_lineitem: server_lineitem_id is the identity key, client_lineitem_id
     * is copied from _id, and server_sale_id links each line to its sale's server_id. The sale
     * migration must be complete first, or this throws. It ends with a checked foreign key from
     * server_sale_id to sale.server_id.
     */
    private void ensureSaleLineItemServerIdentity(
            Connection connection,
            SyncTableDefinition table
    ) throws SQLException {
        migrationTable = table.serverTableName;
        // findTableDefinition throws IllegalArgumentException if sale is not among SYNC_TABLES.
        if (!hasMultiPosSaleSchema(connection, findTableDefinition("sale"))) {
            throw new SQLException("dbo.sale multi-POS key migration must complete before dbo.sale_lineitem");
        }
        if (!columnExists(connection, "sale_lineitem", "server_lineitem_id")) {
            setMigrationColumn("sale_lineitem", "server_lineitem_id");
            exec(connection, "ALTER TABLE [dbo].[sale_lineitem] ADD [server_lineitem_id] BIGINT IDENTITY(1,1) NOT NULL");
            log("MultiPosColumnAdded", "sale_lineitem.server_lineitem_id BIGINT IDENTITY");
        }
        if (!columnExists(connection, "sale_lineitem", "client_lineitem_id")) {
            setMigrationColumn("sale_lineitem", "client_lineitem_id");
            exec(connection, "ALTER TABLE [dbo].[sale_lineitem] ADD [client_lineitem_id] INT NULL");
            log("MultiPosColumnAdded", "sale_lineitem.client_lineitem_id");
        }
        if (columnExists(connection, "sale_lineitem", "_id")) {
            exec(connection,
                    "UPDATE [dbo].[sale_lineitem] SET [client_lineitem_id]=[_id] WHERE [client_lineitem_id] IS NULL");
        }
        if (!columnExists(connection, "sale_lineitem", "server_sale_id")) {
            setMigrationColumn("sale_lineitem", "server_sale_id");
            exec(connection, "ALTER TABLE [dbo].[sale_lineitem] ADD [server_sale_id] BIGINT NULL");
            log("MultiPosColumnAdded", "sale_lineitem.server_sale_id");
        }
        // Links each line to its sale by matching pos, and the line's sale_id against the sale's
        // client_sale_id. A line with no matching sale keeps NULL, which makes requireNoNulls
        // below throw.
        exec(connection,
                "UPDATE li SET [server_sale_id]=s.[server_id] "
                        + "FROM [dbo].[sale_lineitem] li "
                        + "INNER JOIN [dbo].[sale] s ON s.[pos]=li.[pos] AND s.[client_sale_id]=li.[sale_id] "
                        + "WHERE li.[server_sale_id] IS NULL");
        requireNoNulls(connection, "sale_lineitem", "client_lineitem_id");
        requireNoNulls(connection, "sale_lineitem", "server_sale_id");
        requireNoNulls(connection, "sale_lineitem", "pos");
        if (hasNullOrDuplicateCompositeValues(connection, "sale_lineitem", columns("pos", "client_lineitem_id"))) {
            throw new SQLException("Duplicate sale_lineitem key found for pos + client_lineitem_id; migration stopped without changing data");
        }
        alterColumnSafely(connection, "sale_lineitem", "client_lineitem_id", "INT", true, null, null);
        alterColumnSafely(connection, "sale_lineitem", "server_sale_id", "BIGINT", true, null, null);
        alterColumnSafely(connection, "sale_lineitem", "pos", "NVARCHAR(100)", true, null, null);
        ensureSurrogatePrimaryKey(connection, "sale_lineitem", "server_lineitem_id", "PK_sale_lineitem");
        if (!indexExists(connection, "sale_lineitem", "UX_sale_lineitem_pos_client_lineitem_id")) {
            exec(connection, "CREATE UNIQUE INDEX [UX_sale_lineitem_pos_client_lineitem_id] ON [dbo].[sale_lineitem]([pos],[client_lineitem_id])");
        }
        if (!foreignKeyExists(connection, "sale_lineitem", "FK_sale_lineitem_sale_server")) {
            // WITH CHECK makes the server validate existing rows when adding the key, so any
            // server_sale_id without a sale makes the add fail. The second statement enables the
            // constraint.
            exec(connection,
                    "ALTER TABLE [dbo].[sale_lineitem] WITH CHECK ADD CONSTRAINT [FK_sale_lineitem_sale_server] "
                            + "FOREIGN KEY([server_sale_id]) REFERENCES [dbo].[sale]([server_id])");
            exec(connection, "ALTER TABLE [dbo].[sale_lineitem] CHECK CONSTRAINT [FK_sale_lineitem_sale_server]");
        }
    }

    /**
     * Does nothing when column is already the sole primary key column. Otherwise it drops the
     * existing primary key, whatever its columns, and adds desiredConstraint as a clustered key on
     * column. If foreign keys elsewhere reference the old key, the server refuses the drop and the
     * exception goes to the caller.
     */
    private void ensureSurrogatePrimaryKey(
            Connection connection,
            String tableName,
            String column,
            String desiredConstraint
    ) throws SQLException {
        List<String> pkColumns = getPrimaryKeyColumns(connection, tableName);
        if (pkColumns.size() == 1 && column.equalsIgnoreCase(pkColumns.get(0))) {
            return;
        }
        String existingPk = primaryKeyConstraintName(connection, tableName);
        if (existingPk != null && existingPk.length() > 0) {
            // Recorded so an error from the drop names the constraint.
            migrationConstraint = existingPk;
            exec(connection, "ALTER TABLE " + qTable(tableName) + " DROP CONSTRAINT " + q(existingPk));
            log("LegacyPrimaryKeyDropped", tableName + "." + existingPk);
        }
        exec(connection, "ALTER TABLE " + qTable(tableName)
                + " ADD CONSTRAINT " + q(desiredConstraint)
                + " PRIMARY KEY CLUSTERED (" + q(column) + ")");
        log("SurrogatePrimaryKeyCreated", tableName + "." + column);
    }

    /**
     * Name of the table's primary key constraint, or null when it has none.
     */
    private String primaryKeyConstraintName(
            Connection connection,
            String tableName
    ) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.prepareStatement(connection,
                    "SELECT kc.name FROM sys.key_constraints kc "
                            + "JOIN sys.tables t ON t.object_id=kc.parent_object_id "
                            + "JOIN sys.schemas s ON s.schema_id=t.schema_id "
                            + "WHERE kc.[type]='PK' AND s.name=? AND t.name=?");
            statement.setString(1, SQL_SCHEMA);
            statement.setString(2, tableName);
            rs = statement.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * Looks up the foreign key by name on that dbo table only; a key with the same name on another
     * table does not count.
     */
    private boolean foreignKeyExists(
            Connection connection,
            String tableName,
            String foreignKeyName
    ) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.prepareStatement(connection,
                    "SELECT 1 FROM sys.foreign_keys fk "
                            + "JOIN sys.tables t ON t.object_id=fk.parent_object_id "
                            + "JOIN sys.schemas s ON s.schema_id=t.schema_id "
                            + "WHERE s.name=? AND t.name=? AND fk.name=?");
            statement.setString(1, SQL_SCHEMA);
            statement.setString(2, tableName);
            statement.setString(3, foreignKeyName);
            rs = statement.executeQuery();
            return rs.next();
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * Throws when any row has NULL in the column, with the count in the message. Three such rows
     * in sale.pos give "Cannot migrate sale.pos: 3 existing row(s) contain NULL".
     */
    private void requireNoNulls(
            Connection connection,
            String tableName,
            String columnName
    ) throws SQLException {
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.createStatement(connection);
            rs = statement.executeQuery("SELECT COUNT(*) FROM " + qTable(tableName)
                    + " WHERE " + q(columnName) + " IS NULL");
            if (rs.next() && rs.getLong(1) > 0L) {
                throw new SQLException("Cannot migrate " + tableName + "." + columnName
                        + ": " + rs.getLong(1) + " existing row(s) contain NULL");
            }
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * Builds a mutable two-element list in the given order, for composite key checks.
     */
    private List<String> columns(String first, String second) {
        List<String> values = new ArrayList<>();
        values.add(first);
        values.add(second);
        return values;
    }

    /**
     * Matches the client table name case-insensitively; the first match wins and a missing name
     * throws.
     */
    private SyncTableDefinition findTableDefinition(String clientTableName) {
        for (SyncTableDefinition table : SyncTableDefinition.SYNC_TABLES) {
            if (clientTableName.equalsIgnoreCase(table.clientTableName)) {
                return table;
            }
        }
        throw new IllegalArgumentException("Sync table not found: " + clientTableName);
    }

    /**
     * Requires sync_id, updated_at, is_deleted and at least one of the two version columns, so a
     * table readied under either strategy passes.
     */
    private boolean hasRequiredColumns(
            Connection connection,
            String tableName
    ) throws SQLException {
        return columnExists(connection, tableName, "sync_id")
                && columnExists(connection, tableName, "updated_at")
                && columnExists(connection, tableName, "is_deleted")
                && (columnExists(connection, tableName, "server_version")
                || columnExists(connection, tableName, "server_rowversion"));
    }

    /**
     * Scans every sync table that exists and has server_version, and returns the largest value or
     * 0. An error on one table is logged and that table is skipped, so a partly readable database
     * still yields a start value. The maximum spans all tables because one sequence numbers all of
     * them.
     */
    private long getMaxServerVersion(
            Connection connection
    ) {
        long value = 0L;
        for (SyncTableDefinition table : SyncTableDefinition.SYNC_TABLES) {
            try {
                if (!tableExists(connection, table.serverTableName)
                        || !columnExists(connection, table.serverTableName, "server_version")) {
                    continue;
                }
                Statement statement = null;
                ResultSet rs = null;
                try {
                    statement = ConnectionManager.createStatement(connection);
                    rs = statement.executeQuery(
                            "SELECT ISNULL(MAX([server_version]), 0) FROM "
                                    + qTable(table.serverTableName)
                    );
                    if (rs.next() && rs.getLong(1) > value) {
                        value = rs.getLong(1);
                    }
                } finally {
                    closeQuietly(rs);
                    closeQuietly(statement);
                }
            } catch (Exception e) {
                log("MaxServerVersionSkipped",
                        table.serverTableName + " " + ConnectionManager.describeRootCause(e));
            }
        }
        return value;
    }

    /**
     * Picks the columns the trigger joins on, in this order. First the primary key, if any. Next
     * sync_id, when present with no NULL or duplicate. Next the definition's business key, when
     * all its columns exist and hold unique, non-null combinations. Otherwise it returns an empty
     * list, which means no trigger.
     */
    private List<String> getRecordKeyColumns(
            Connection connection,
            SyncTableDefinition table
    ) throws SQLException {
        log("TableSchemaCheckStarted", table.serverTableName);
        List<String> primaryKeys = getPrimaryKeyColumns(connection, table.serverTableName);
        log("ServerPrimaryKeys", table.serverTableName + "=" + join(primaryKeys, ","));
        if (primaryKeys.size() > 0) {
            return primaryKeys;
        }
        if (columnExists(connection, table.serverTableName, "sync_id")
                && !hasNullOrDuplicateColumnValues(
                connection, table.serverTableName, "sync_id"
        )) {
            List<String> columns = new ArrayList<>();
            columns.add("sync_id");
            log("RecordKeySelected", table.serverTableName + "=sync_id");
            return columns;
        }
        List<String> businessKeyColumns = businessKeyColumns(table);
        log("BusinessKeys",
                table.serverTableName + "="
                        + join(businessKeyColumns, ","));
        if (businessKeyColumns.size() > 0
                && columnsExist(connection, table.serverTableName, businessKeyColumns)
                && !hasNullOrDuplicateCompositeValues(
                connection, table.serverTableName, businessKeyColumns
        )) {
            log("RecordKeySelected", table.serverTableName
                    + "=" + join(businessKeyColumns, ","));
            return businessKeyColumns;
        }
        return new ArrayList<>();
    }

    /**
     * Splits the comma-separated business key and drops blanks: " pos, code ,," gives [pos, code].
     * A null or empty key gives an empty list.
     */
    private List<String> businessKeyColumns(SyncTableDefinition table) {
        List<String> columns = new ArrayList<>();
        if (table.businessKey == null || table.businessKey.length() == 0) {
            return columns;
        }
        String[] parts = table.businessKey.split(",");
        for (String part : parts) {
            String column = part.trim();
            if (column.length() > 0) {
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * True when every listed column exists. An empty list also gives true, so callers test the
     * size first.
     */
    private boolean columnsExist(
            Connection connection,
            String tableName,
            List<String> columns
    ) throws SQLException {
        for (String column : columns) {
            if (!columnExists(connection, tableName, column)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Single-column form of hasNullOrDuplicateCompositeValues.
     */
    private boolean hasNullOrDuplicateColumnValues(
            Connection connection,
            String tableName,
            String columnName
    ) throws SQLException {
        List<String> columns = new ArrayList<>();
        columns.add(columnName);
        return hasNullOrDuplicateCompositeValues(connection, tableName, columns);
    }

    /**
     * True when any row has NULL in any listed column, or when two rows share the same
     * combination. An empty table gives false, and an empty column list gives true, so no key is
     * built from nothing. Each half of the UNION ALL stops at one row, so a problem is found
     * without counting every case. For [pos, client_sale_id] the query reads WHERE [pos] IS NULL
     * OR [client_sale_id] IS NULL and GROUP BY [pos], [client_sale_id] HAVING COUNT(*) > 1.
     */
    private boolean hasNullOrDuplicateCompositeValues(
            Connection connection,
            String tableName,
            List<String> columns
    ) throws SQLException {
        if (columns.size() == 0) {
            return true;
        }
        Statement statement = null;
        ResultSet rs = null;
        try {
            StringBuilder nullCondition = new StringBuilder();
            StringBuilder groupColumns = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    nullCondition.append(" OR ");
                    groupColumns.append(", ");
                }
                nullCondition.append(q(columns.get(i))).append(" IS NULL");
                groupColumns.append(q(columns.get(i)));
            }
            statement = ConnectionManager.createStatement(connection);
            rs = statement.executeQuery(
                    "SELECT TOP 1 1 FROM " + qTable(tableName)
                            + " WHERE " + nullCondition
                            + " UNION ALL SELECT TOP 1 1 FROM " + qTable(tableName)
                            + " GROUP BY " + groupColumns
                            + " HAVING COUNT(*) > 1"
            );
            return rs.next();
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * Adds the named default only when the column has no default at all; an existing default with
     * another name or expression is left as it is. defaultExpression is inserted as raw SQL.
     */
    private void ensureDefault(
            Connection connection,
            String tableName,
            String columnName,
            String constraintName,
            String defaultExpression
    ) throws SQLException {
        if (defaultExistsForColumn(connection, tableName, columnName)) {
            return;
        }
        exec(connection, "ALTER TABLE "
                + qTable(tableName)
                + " ADD CONSTRAINT "
                + q(constraintName)
                + " DEFAULT ("
                + defaultExpression
                + ") FOR "
                + q(columnName));
    }

    /**
     * Changes a column's type and nullability while keeping a default on it, and returns early
     * when the column already matches. Otherwise it logs the column's dependencies and drops its
     * default, because SQL Server will not alter a column that a default constraint depends on. It
     * then runs ALTER COLUMN and adds the preferred default or, when none is given, the old one
     * under its old name. With neither, the column ends with no default.
     */
    private void alterColumnSafely(
            Connection connection,
            String tableName,
            String columnName,
            String expectedSqlType,
            boolean notNull,
            String preferredDefaultName,
            String preferredDefaultExpression
    ) throws SQLException {
        migrationTable = tableName;
        migrationColumn = columnName;
        // Asking for NULL never loosens an existing NOT NULL column, because a request with
        // notNull false always passes the nullability test in isColumnTypeCompatible.
        if (isColumnDefinitionCompatible(
                connection, tableName, columnName, expectedSqlType, notNull
        )) {
            log("ColumnAlterSkipped", tableName + "." + columnName
                    + " already " + expectedSqlType + (notNull ? " NOT NULL" : " NULL"));
            return;
        }
        DefaultConstraintInfo existingDefault = getDefaultConstraint(
                connection, tableName, columnName
        );
        migrationConstraint = existingDefault == null ? "" : existingDefault.name;
        log("ColumnDependencies", tableName + "." + columnName
                + " " + describeColumnDependencies(connection, tableName, columnName));
        if (existingDefault != null) {
            exec(connection,
                    "ALTER TABLE " + qTable(tableName)
                            + " DROP CONSTRAINT " + q(existingDefault.name));
            log("DefaultConstraintDropped", tableName + "." + columnName
                    + " " + existingDefault.name);
        }
        exec(connection,
                "ALTER TABLE " + qTable(tableName)
                        + " ALTER COLUMN " + q(columnName)
                        + " " + expectedSqlType
                        + (notNull ? " NOT NULL" : " NULL"));
        // sync_id, for example, gets DF_<table>_sync_id with NEWID(), replacing whatever default
        // name it had. A call with null preferences restores the dropped default unchanged.
        String defaultName = preferredDefaultName;
        String defaultExpression = preferredDefaultExpression;
        if (defaultExpression == null && existingDefault != null) {
            defaultName = existingDefault.name;
            defaultExpression = existingDefault.definition;
        }
        if (defaultName != null && defaultExpression != null) {
            ensureDefault(connection, tableName, columnName, defaultName, defaultExpression);
            log("DefaultConstraintCreated", tableName + "." + columnName + " " + defaultName);
        }
    }

    /**
     * Wraps the target type and nullability in a throwaway client column, so the same rules as the
     * client-schema checks decide whether an ALTER is needed.
     */
    private boolean isColumnDefinitionCompatible(
            Connection connection,
            String tableName,
            String columnName,
            String expectedSqlType,
            boolean notNull
    ) throws SQLException {
        ClientTableSchema.Column expected = new ClientTableSchema.Column();
        expected.name = columnName;
        expected.type = expectedSqlType;
        expected.notNull = notNull;
        return isColumnTypeCompatible(connection, tableName, columnName, expectedSqlType, expected);
    }

    /**
     * Returns the column's default constraint name and stored definition, or null when the column
     * has none.
     */
    private DefaultConstraintInfo getDefaultConstraint(
            Connection connection,
            String tableName,
            String columnName
    ) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.prepareStatement(connection,
                    "SELECT dc.name, dc.definition FROM sys.default_constraints dc "
                            + "JOIN sys.columns c ON dc.parent_object_id=c.object_id "
                            + "AND dc.parent_column_id=c.column_id "
                            + "JOIN sys.tables t ON t.object_id=c.object_id "
                            + "JOIN sys.schemas s ON s.schema_id=t.schema_id "
                            + "WHERE s.name=? AND t.name=? AND c.name=?");
            statement.setString(1, SQL_SCHEMA);
            statement.setString(2, tableName);
            statement.setString(3, columnName);
            rs = statement.executeQuery();
            return rs.next()
                    ? new DefaultConstraintInfo(rs.getString(1), rs.getString(2))
                    : null;
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * Lists what depends on the column as type:name pairs, for example
     * DEFAULT:DF_sale_sync_id,INDEX:UX_sale_sync_id, or "none". It covers defaults, indexes and
     * key constraints, check constraints, foreign keys on either side, and expression
     * dependencies. The result feeds only logging and error text, so a failing query becomes an
     * inspection_error entry instead of an exception.
     */
    private String describeColumnDependencies(
            Connection connection,
            String tableName,
            String columnName
    ) {
        List<String> values = new ArrayList<>();
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT dependency_type, dependency_name FROM ("
                    + "SELECT 'DEFAULT' dependency_type, dc.name dependency_name "
                    + "FROM sys.default_constraints dc "
                    + "JOIN sys.columns c ON dc.parent_object_id=c.object_id "
                    + "AND dc.parent_column_id=c.column_id "
                    + "WHERE c.object_id=OBJECT_ID(?) AND c.name=? "
                    + "UNION ALL SELECT CASE WHEN i.is_primary_key=1 THEN 'PRIMARY_KEY' "
                    + "WHEN i.is_unique_constraint=1 THEN 'UNIQUE' ELSE 'INDEX' END, i.name "
                    + "FROM sys.indexes i "
                    + "JOIN sys.index_columns ic ON i.object_id=ic.object_id "
                    + "AND i.index_id=ic.index_id "
                    + "JOIN sys.columns c ON c.object_id=ic.object_id "
                    + "AND c.column_id=ic.column_id "
                    + "WHERE c.object_id=OBJECT_ID(?) AND c.name=? AND i.name IS NOT NULL "
                    + "UNION ALL SELECT 'CHECK', cc.name FROM sys.check_constraints cc "
                    + "JOIN sys.columns c ON c.object_id=cc.parent_object_id "
                    + "AND c.column_id=cc.parent_column_id "
                    + "WHERE c.object_id=OBJECT_ID(?) AND c.name=? "
                    + "UNION ALL SELECT 'FOREIGN_KEY', fk.name FROM sys.foreign_keys fk "
                    + "JOIN sys.foreign_key_columns fkc ON fk.object_id=fkc.constraint_object_id "
                    + "JOIN sys.columns c ON c.object_id=fkc.parent_object_id "
                    + "AND c.column_id=fkc.parent_column_id "
                    + "WHERE c.object_id=OBJECT_ID(?) AND c.name=? "
                    + "UNION ALL SELECT 'FOREIGN_KEY_REFERENCED', fk.name "
                    + "FROM sys.foreign_keys fk "
                    + "JOIN sys.foreign_key_columns fkc ON fk.object_id=fkc.constraint_object_id "
                    + "JOIN sys.columns c ON c.object_id=fkc.referenced_object_id "
                    + "AND c.column_id=fkc.referenced_column_id "
                    + "WHERE c.object_id=OBJECT_ID(?) AND c.name=? "
                    + "UNION ALL SELECT 'COMPUTED_OR_EXPRESSION', "
                    + "COALESCE(OBJECT_NAME(sed.referencing_id), '?') "
                    + "FROM sys.sql_expression_dependencies sed "
                    + "JOIN sys.columns c ON c.object_id=sed.referenced_id "
                    + "AND c.column_id=sed.referenced_minor_id "
                    + "WHERE c.object_id=OBJECT_ID(?) AND c.name=?"
                    + ") d ORDER BY dependency_type, dependency_name";
            statement = ConnectionManager.prepareStatement(connection, sql);
            // OBJECT_ID needs the schema-qualified name, so every subquery gets "dbo." plus the
            // table name.
            String target = "dbo." + tableName;
            // Each of the six subqueries takes an (object, column) parameter pair
            for (int i = 1; i <= 11; i += 2) {
                statement.setString(i, target);
                statement.setString(i + 1, columnName);
            }
            rs = statement.executeQuery();
            while (rs.next()) {
                values.add(rs.getString(1) + ":" + rs.getString(2));
            }
        } catch (Exception e) {
            values.add("inspection_error:" + ConnectionManager.describeRootCause(e));
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
        return values.size() == 0 ? "none" : join(values, ",");
    }

    /**
     * Called at the start of each migration so nothing from the previous table leaks into its
     * error text.
     */
    private void resetMigrationContext(String tableName) {
        migrationTable = tableName;
        migrationColumn = "";
        migrationSql = "";
        migrationConstraint = "";
    }

    /**
     * Leaves migrationSql alone; exec overwrites it with the next statement anyway.
     */
    private void setMigrationColumn(String tableName, String columnName) {
        migrationTable = tableName;
        migrationColumn = columnName;
        migrationConstraint = "";
    }

    /**
     * Builds the failure text from the migration context: table, current column, last SQL
     * statement, a constraint name, the column's dependencies and the root cause. When no
     * constraint was recorded, it looks up the column's default. A lookup error leaves the
     * constraint empty instead of replacing the original failure. Each empty field prints as "-".
     */
    private String buildMigrationError(
            Connection connection,
            String tableName,
            Throwable error
    ) {
        String constraintName = migrationConstraint;
        if (constraintName.length() == 0 && migrationColumn.length() > 0) {
            try {
                DefaultConstraintInfo info = getDefaultConstraint(connection, tableName, migrationColumn);
                constraintName = info == null ? "" : info.name;
            } catch (Exception ignored) {
            }
        }
        return "Schema migration failed"
                + "\nTable: " + tableName
                + "\nColumn: " + (migrationColumn.length() == 0 ? "-" : migrationColumn)
                + "\nSQL command: " + (migrationSql.length() == 0 ? "-" : migrationSql)
                + "\nConstraint: " + (constraintName.length() == 0 ? "-" : constraintName)
                + "\nDependencies: " + (migrationColumn.length() == 0
                ? "-" : describeColumnDependencies(connection, tableName, migrationColumn))
                + "\nReason: " + ConnectionManager.describeRootCause(error);
    }

    /**
     * OBJECT_ID with type 'TR' gives NULL when no trigger of that name exists in dbo. The name is
     * escaped because it sits inside a string literal.
     */
    private boolean triggerExists(
            Connection connection,
            String triggerName
    ) throws SQLException {
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.createStatement(connection);
            rs = statement.executeQuery("SELECT OBJECT_ID('"
                    + SQL_SCHEMA
                    + "."
                    + escape(triggerName)
                    + "', 'TR')");
            return rs.next() && rs.getObject(1) != null;
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * Only the client's primary key column gets a different server name; every other column keeps
     * its client name.
     */
    private String serverColumnName(
            SyncTableDefinition table,
            String clientColumnName
    ) {
        return table.clientPrimaryKeyColumn.equalsIgnoreCase(clientColumnName)
                ? table.serverClientPrimaryKeyColumn
                : clientColumnName;
    }

    /**
     * Overload that assumes the SEQUENCE strategy for date and time types.
     */
    private String sqlServerType(ClientTableSchema.Column column) {
        return sqlServerType(column, true);
    }

    /**
     * Maps a client column to a SQL Server type. Known metadata column names come first; after
     * that the declared type is matched by substring in a fixed order, and the first match wins.
     * An integer primary key gives INT. BLOB gives VARBINARY(MAX), and DOUBLE, REAL, FLOAT,
     * NUMERIC or DECIMAL give DECIMAL(18,4). Any other INT type, such as BIGINT or TINYINT, gives
     * INT. DATE or TIME gives the strategy's date type, a length in parentheses becomes NVARCHAR
     * of that length, and anything else is NVARCHAR(255).
     */
    private String sqlServerType(
            ClientTableSchema.Column column,
            boolean sequenceAvailable
    ) {
        if ("sync_id".equalsIgnoreCase(column.name)) {
            return "UNIQUEIDENTIFIER";
        }
        if ("updated_at".equalsIgnoreCase(column.name)) {
            return sequenceAvailable ? "DATETIME2(3)" : "DATETIME";
        }
        if ("updated_by".equalsIgnoreCase(column.name)) {
            return "NVARCHAR(255)";
        }
        if ("sync_status".equalsIgnoreCase(column.name)) {
            return "NVARCHAR(50)";
        }
        if ("is_deleted".equalsIgnoreCase(column.name)) {
            return "BIT";
        }
        if ("row_version".equalsIgnoreCase(column.name)) {
            return "BIGINT";
        }
        String type = column.type == null ? "" : column.type.toUpperCase();
        if (column.isPrimaryKey() && type.indexOf("INT") >= 0) {
            return "INT";
        }
        if (type.indexOf("BLOB") >= 0) {
            return "VARBINARY(MAX)";
        }
        // Tested before the parentheses rule, so NUMERIC(10,2) becomes DECIMAL(18,4), not a string
        // type.
        if (type.indexOf("DOUBLE") >= 0 || type.indexOf("REAL") >= 0
                || type.indexOf("FLOAT") >= 0 || type.indexOf("NUMERIC") >= 0
                || type.indexOf("DECIMAL") >= 0) {
            return "DECIMAL(18,4)";
        }
        if (type.indexOf("INT") >= 0) {
            return "INT";
        }
        if (type.indexOf("DATE") >= 0 || type.indexOf("TIME") >= 0) {
            return sequenceAvailable ? "DATETIME2(3)" : "DATETIME";
        }
        // VARCHAR(40) gives NVARCHAR(40), and TEXT gives NVARCHAR(255). The tests start > 0 and
        // end > start + 1 skip a type that begins with "(" or has empty parentheses.
        int start = type.indexOf("(");
        int end = type.indexOf(")");
        if (start > 0 && end > start + 1) {
            String length = type.substring(start + 1, end);
            return "NVARCHAR(" + length + ")";
        }
        return "NVARCHAR(255)";
    }

    /**
     * Table-specific types, checked before the general mapping. product_catalog keeps sync_id as
     * NVARCHAR(50), updated_at as DATETIME2(3) on either strategy, prices as DECIMAL(18,2) and
     * is_deleted as INT; its pic column is NVARCHAR(MAX). stock_sum stores sync_id as
     * NVARCHAR(36). pos on both sale tables, like the sale_lineitem barcode, is NVARCHAR(100).
     */
    private String sqlServerType(
            SyncTableDefinition table,
            ClientTableSchema.Column column,
            boolean sequenceAvailable
    ) {
        if ("product_catalog".equalsIgnoreCase(table.clientTableName)) {
            if ("sync_id".equalsIgnoreCase(column.name)) {
                return "NVARCHAR(50)";
            }
            if ("updated_at".equalsIgnoreCase(column.name)) {
                return "DATETIME2(3)";
            }
            if ("unit_price".equalsIgnoreCase(column.name)
                    || "cost".equalsIgnoreCase(column.name)) {
                return "DECIMAL(18,2)";
            }
            if ("is_deleted".equalsIgnoreCase(column.name)) {
                return "INT";
            }
        }
        if (isProductPictureColumn(table, column.name)) {
            return "NVARCHAR(MAX)";
        }
        if ("stock_sum".equalsIgnoreCase(table.clientTableName)
                && "sync_id".equalsIgnoreCase(column.name)) {
            return "NVARCHAR(36)";
        }
        if ("sale".equalsIgnoreCase(table.clientTableName)
                && "pos".equalsIgnoreCase(column.name)) {
            return "NVARCHAR(100)";
        }
        if ("sale_lineitem".equalsIgnoreCase(table.clientTableName)
                && "pos".equalsIgnoreCase(column.name)) {
            return "NVARCHAR(100)";
        }
        if ("sale_lineitem".equalsIgnoreCase(table.clientTableName)
                && "barcode".equalsIgnoreCase(column.name)) {
            return "NVARCHAR(100)";
        }
        return sqlServerType(column, sequenceAvailable);
    }

    /**
     * True only for the pic column of product_catalog; a null table gives false.
     */
    private boolean isProductPictureColumn(SyncTableDefinition table, String columnName) {
        return table != null
                && "product_catalog".equalsIgnoreCase(table.clientTableName)
                && "pic".equalsIgnoreCase(columnName);
    }

    /**
     * Writes a per-column plan for product_catalog to the log and changes nothing. Each line gives
     * the server column, client type, current server type, client nullability, type compatibility,
     * action and reason. Missing columns are counted as additions, compatible ones as skipped, and
     * the rest as blocked from automatic change. Unlike ensureClientColumns, this loop also visits
     * server_version and server_rowversion. The name and sync_id columns get extra evidence drawn
     * from their data.
     */
    private void logProductCatalogMigrationPlan(
            Connection connection,
            SyncTableDefinition table,
            ClientTableSchema clientTableSchema,
            boolean sequenceAvailable
    ) throws SQLException {
        if (clientTableSchema == null) {
            log("ProductMigrationPlan", "client schema missing");
            return;
        }
        log("ProductMigrationPlanStarted",
                "Column|ClientType|ServerType|ClientNullable|Compatible|Action|Reason");
        int compatible = 0;
        int add = 0;
        int review = 0;
        for (ClientTableSchema.Column column : clientTableSchema.columns) {
            String serverName = serverColumnName(table, column.name);
            String expected = sqlServerType(table, column, sequenceAvailable);
            boolean exists = columnExists(connection, table.serverTableName, serverName);
            String current = exists
                    ? serverColumnTypeDescription(connection, table.serverTableName, serverName)
                    : "MISSING";
            String action;
            boolean compatibleType = false;
            if (!exists) {
                action = "ADD";
                add++;
            } else {
                // pic counts as compatible whatever its type, since ensureCompatibleColumn never
                // alters it.
                compatibleType = isColumnTypeCompatible(connection, table.serverTableName,
                        serverName, expected, column)
                        || isProductPictureColumn(table, column.name);
                action = "REVIEW_NO_AUTO_ALTER";
            }
            if (exists && compatibleType) {
                action = "SKIP_COMPATIBLE";
                compatible++;
            } else if (exists) {
                action = "REVIEW_NO_AUTO_ALTER";
                review++;
            }
            log("ProductMigrationPlanField",
                    serverName + "|" + safeType(column.type) + "|" + current
                            + "|" + !column.notNull + "|" + compatibleType
                            + "|" + action + "|"
                            + compatibilityReason(column, current, compatibleType));
            if ("name".equalsIgnoreCase(column.name) && exists) {
                logProductNameCompatibilityEvidence(
                        connection, table.serverTableName, column, current, compatibleType
                );
            } else if ("sync_id".equalsIgnoreCase(column.name) && exists) {
                logProductSyncIdCompatibilityEvidence(connection, table.serverTableName,
                        column, current, expected, compatibleType);
            }
        }
        log("ProductMigrationPlanCompleted",
                table.serverTableName + " compatible=" + compatible
                        + ", add=" + add + ", review=" + review + ", critical=" + review);
    }

    /**
     * Picks the reason text for the plan log from the client type and the current server type. It
     * checks text types first, then the pic BLOB, then floating-point types, and otherwise uses
     * generic wording. A client TEXT column on a server NVARCHAR(MAX) NULL column takes the first
     * branch.
     */
    private String compatibilityReason(
            ClientTableSchema.Column column,
            String currentType,
            boolean compatible
    ) {
        String clientType = safeType(column.type).toUpperCase();
        String serverType = safeType(currentType).toUpperCase();
        if (clientType.indexOf("TEXT") >= 0 && isSqlServerTextType(serverType)) {
            return compatible
                    ? "Text-compatible and server capacity is sufficient"
                    : "Server text capacity is smaller than client declaration";
        }
        if (clientType.indexOf("BLOB") >= 0
                && "pic".equalsIgnoreCase(column.name)) {
            return "Product model/JDBC uses String path; existing text column preserved";
        }
        if ((clientType.indexOf("DOUBLE") >= 0 || clientType.indexOf("REAL") >= 0)
                && compatible) {
            return "Numeric-compatible";
        }
        return compatible ? "Compatible mapping" : "Unsafe conversion requires review";
    }

    /**
     * Prefix test on the text from serverColumnTypeDescription, so NVARCHAR(100) NOT NULL counts
     * as text.
     */
    private boolean isSqlServerTextType(String typeName) {
        return typeName.startsWith("VARCHAR")
                || typeName.startsWith("NVARCHAR")
                || typeName.startsWith("TEXT")
                || typeName.startsWith("NTEXT");
    }

    /**
     * Logs how long product names really are next to the declared types. It records the longest
     * value by LEN, which ignores trailing spaces, and the longest name cut to 80 characters. An
     * empty table gives 0 and an empty sample. Both queries reuse one Statement, closing the first
     * ResultSet before the second runs.
     */
    private void logProductNameCompatibilityEvidence(
            Connection connection,
            String tableName,
            ClientTableSchema.Column column,
            String serverType,
            boolean compatible
    ) throws SQLException {
        Statement statement = null;
        ResultSet rs = null;
        int maxLength = 0;
        String longestSample = "";
        try {
            statement = ConnectionManager.createStatement(connection);
            rs = statement.executeQuery("SELECT MAX(LEN([name])) FROM " + qTable(tableName));
            if (rs.next()) {
                maxLength = rs.getInt(1);
            }
            closeQuietly(rs);
            rs = statement.executeQuery("SELECT TOP 1 [name] FROM " + qTable(tableName)
                    + " WHERE [name] IS NOT NULL ORDER BY LEN([name]) DESC");
            if (rs.next()) {
                longestSample = rs.getString(1);
                if (longestSample == null) {
                    longestSample = "";
                }
                if (longestSample.length() > 80) {
                    longestSample = longestSample.substring(0, 80);
                }
            }
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
        log("ProductNameCompatibility",
                "client_type=" + safeType(column.type)
                        + ", client_nullable=" + !column.notNull
                        + ", server_type=" + serverType
                        + ", actual_max_length=" + maxLength
                        + ", sample=" + longestSample
                        + ", compatible=" + compatible
                        + ", reason=" + (compatible
                        ? "Text-compatible; server is not narrower"
                        : "Server capacity is insufficient"));
    }

    /**
     * Reads every row's sync_id, so cost grows with the table; the query orders by the converted
     * sync_id, as the key may still carry its legacy name. Blank values count as nulls, at most
     * five samples are logged, and invalid counts the values UUID.fromString rejects.
     * COUNT(DISTINCT ...) ignores NULLs.
     */
    private void logProductSyncIdCompatibilityEvidence(
            Connection connection,
            String tableName,
            ClientTableSchema.Column column,
            String serverType,
            String expectedType,
            boolean compatible
    ) throws SQLException {
        Statement statement = null;
        ResultSet rs = null;
        List<String> samples = new ArrayList<>();
        int rows = 0;
        int nulls = 0;
        int invalid = 0;
        int distinct = 0;
        int maxLength = 0;
        int indexes = 0;
        int unique = 0;
        try {
            statement = ConnectionManager.createStatement(connection);
            rs = statement.executeQuery("SELECT CONVERT(NVARCHAR(100),[sync_id]) FROM "
                    + qTable(tableName) + " ORDER BY 1");
            while (rs.next()) {
                rows++;
                String value = rs.getString(1);
                if (value == null || value.trim().length() == 0) {
                    nulls++;
                    continue;
                }
                if (samples.size() < 5) {
                    samples.add(value);
                }
                if (value.length() > maxLength) {
                    maxLength = value.length();
                }
                try {
                    UUID.fromString(value);
                } catch (Exception ignored) {
                    invalid++;
                }
            }
            closeQuietly(rs);
            // Counted on the server apart from the loop above; unlike the loop's null count, blank
            // strings form one distinct value here.
            rs = statement.executeQuery("SELECT COUNT(DISTINCT CONVERT(NVARCHAR(100),[sync_id])) FROM "
                    + qTable(tableName));
            if (rs.next()) {
                distinct = rs.getInt(1);
            }
            closeQuietly(rs);
            // Counts the indexes that include a column named sync_id, and how many of them are
            // unique. The table name is quoted for the OBJECT_ID literal. SUM over no rows is
            // NULL, which reads as 0.
            rs = statement.executeQuery(
                    "SELECT COUNT(*),SUM(CASE WHEN i.is_unique=1 THEN 1 ELSE 0 END) "
                            + "FROM sys.indexes i "
                            + "JOIN sys.index_columns ic ON i.object_id=ic.object_id "
                            + "AND i.index_id=ic.index_id "
                            + "JOIN sys.columns c ON c.object_id=ic.object_id "
                            + "AND c.column_id=ic.column_id "
                            + "WHERE i.object_id=OBJECT_ID('dbo." + tableName.replace("'", "''")
                            + "') AND c.name='sync_id'");
            if (rs.next()) {
                indexes = rs.getInt(1);
                unique = rs.getInt(2);
            }
            // The statement is closed before getDefaultConstraint opens its own. The finally block
            // then closes it again, which closeQuietly tolerates.
            closeQuietly(rs);
            closeQuietly(statement);
            DefaultConstraintInfo defaultInfo = getDefaultConstraint(
                    connection, tableName, "sync_id"
            );
            log("ProductSyncIdCompatibility",
                    "client_type=" + safeType(column.type)
                            + ", client_nullable=" + !column.notNull
                            + ", server_type=" + serverType
                            + ", expected=" + expectedType
                            + ", samples=" + join(samples, ",")
                            + ", rows=" + rows
                            + ", nulls=" + nulls
                            + ", invalid_uuid=" + invalid
                            + ", distinct=" + distinct
                            + ", max_length=" + maxLength
                            + ", default=" + (defaultInfo == null ? "-" : defaultInfo.name)
                            + ", indexes=" + indexes
                            + ", unique_indexes=" + unique
                            + ", compatible=" + compatible
                            + ", action=" + (compatible ? "SKIP" : "REVIEW"));
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * Gives UNSPECIFIED for a null or blank declared type, so log lines always carry a value.
     */
    private String safeType(String type) {
        return type == null || type.trim().length() == 0
                ? "UNSPECIFIED" : type;
    }

    /**
     * Describes a column's type as text, such as NVARCHAR(100) NOT NULL, or returns MISSING.
     * sys.columns reports NVARCHAR length in bytes, so it is halved: max_length 200 gives
     * NVARCHAR(100), and -1 gives MAX. DECIMAL and NUMERIC show precision and scale; other types
     * show only their name.
     */
    private String serverColumnTypeDescription(
            Connection connection,
            String tableName,
            String columnName
    ) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.prepareStatement(connection,
                    "SELECT t.name,c.max_length,c.precision,c.scale,c.is_nullable "
                            + "FROM sys.columns c "
                            + "JOIN sys.types t ON c.user_type_id=t.user_type_id "
                            + "JOIN sys.tables tb ON c.object_id=tb.object_id "
                            + "JOIN sys.schemas s ON tb.schema_id=s.schema_id "
                            + "WHERE s.name=? AND tb.name=? AND c.name=?");
            statement.setString(1, SQL_SCHEMA);
            statement.setString(2, tableName);
            statement.setString(3, columnName);
            rs = statement.executeQuery();
            if (!rs.next()) {
                return "MISSING";
            }
            String name = rs.getString(1).toUpperCase();
            int maxLength = rs.getInt(2);
            if ("NVARCHAR".equals(name)) {
                name += "(" + (maxLength == -1 ? "MAX" : String.valueOf(maxLength / 2)) + ")";
            } else if ("VARCHAR".equals(name) || "VARBINARY".equals(name)) {
                name += "(" + (maxLength == -1 ? "MAX" : String.valueOf(maxLength)) + ")";
            } else if ("DECIMAL".equals(name) || "NUMERIC".equals(name)) {
                name += "(" + rs.getInt(3) + "," + rs.getInt(4) + ")";
            }
            return name + (rs.getInt(5) == 1 ? " NULL" : " NOT NULL");
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * Logs the pic column's current type next to the expected one. Unlike
     * serverColumnTypeDescription, it leaves out nullability, writes a missing column as
     * lower-case missing, and shows a length only for NVARCHAR and VARBINARY.
     */
    private void logProductPictureSchema(
            Connection connection,
            String tableName,
            String columnName,
            String expectedType,
            String action
    ) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        String current = "missing";
        try {
            statement = ConnectionManager.prepareStatement(connection,
                    "SELECT t.name,c.max_length "
                            + "FROM sys.columns c "
                            + "JOIN sys.types t ON c.user_type_id=t.user_type_id "
                            + "JOIN sys.tables tb ON c.object_id=tb.object_id "
                            + "JOIN sys.schemas s ON tb.schema_id=s.schema_id "
                            + "WHERE s.name=? AND tb.name=? AND c.name=?");
            statement.setString(1, SQL_SCHEMA);
            statement.setString(2, tableName);
            statement.setString(3, columnName);
            rs = statement.executeQuery();
            if (rs.next()) {
                String type = rs.getString(1).toUpperCase();
                int length = rs.getInt(2);
                if ("NVARCHAR".equals(type)) {
                    current = type + "(" + (length == -1 ? "MAX" : String.valueOf(length / 2)) + ")";
                } else if ("VARBINARY".equals(type)) {
                    current = type + "(" + (length == -1 ? "MAX" : String.valueOf(length)) + ")";
                } else {
                    current = type;
                }
            }
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
        log("ProductPicSchema",
                "current=" + current + ", expected=" + expectedType + ", action=" + action);
    }

    /**
     * COLUMNPROPERTY yields NULL for an unknown table or column, which getInt reads as 0, so those
     * cases return false.
     */
    private boolean isIdentityColumn(
            Connection connection,
            String tableName,
            String columnName
    ) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.prepareStatement(connection,
                    "SELECT COLUMNPROPERTY(OBJECT_ID(?), ?, 'IsIdentity')");
            statement.setString(1, "dbo." + tableName);
            statement.setString(2, columnName);
            rs = statement.executeQuery();
            return rs.next() && rs.getInt(1) == 1;
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * Decides whether a server column can hold what the client expects without an ALTER; a missing
     * column is incompatible. Special cases come first: product_catalog prices accept any numeric
     * type, and sync_id on any table accepts UNIQUEIDENTIFIER or a string of at least 36
     * characters. product_catalog's updated_at and its flag and version columns also accept
     * several types. The general rules then compare type families and lengths. The server column
     * must also be NOT NULL, unless the client column is a primary key or nullable.
     */
    private boolean isColumnTypeCompatible(
            Connection connection,
            String tableName,
            String columnName,
            String expectedType,
            ClientTableSchema.Column clientColumn
    ) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.prepareStatement(
                    connection,
                    "SELECT t.name, c.max_length, c.precision, c.scale, c.is_nullable "
                            + "FROM sys.columns c "
                            + "JOIN sys.types t ON c.user_type_id = t.user_type_id "
                            + "JOIN sys.tables tb ON c.object_id = tb.object_id "
                            + "JOIN sys.schemas s ON tb.schema_id = s.schema_id "
                            + "WHERE s.name=? AND tb.name=? AND c.name=?"
            );
            statement.setString(1, SQL_SCHEMA);
            statement.setString(2, tableName);
            statement.setString(3, columnName);
            rs = statement.executeQuery();
            if (!rs.next()) {
                return false;
            }
            String actual = rs.getString(1).toUpperCase();
            String expected = expectedType.toUpperCase();
            boolean typeCompatible;
            if ("product_catalog".equalsIgnoreCase(tableName)
                    && ("unit_price".equalsIgnoreCase(columnName)
                    || "cost".equalsIgnoreCase(columnName))) {
                typeCompatible = "FLOAT".equals(actual)
                        || "REAL".equals(actual)
                        || "DECIMAL".equals(actual)
                        || "NUMERIC".equals(actual)
                        || "MONEY".equals(actual)
                        || "SMALLMONEY".equals(actual);
            } else if ("sync_id".equalsIgnoreCase(columnName)) {
                // For sync_id, NVARCHAR length is halved from bytes: max_length 72 means 36
                // characters and passes, 64 means 32 and fails, and -1 (MAX) always passes.
                // Because && binds tighter than ||, UNIQUEIDENTIFIER passes regardless of length.
                int actualLength = rs.getInt("max_length");
                actualLength = actualLength == -1
                        ? -1
                        : ("NVARCHAR".equals(actual) ? actualLength / 2 : actualLength);
                typeCompatible = "UNIQUEIDENTIFIER".equals(actual)
                        || ("NVARCHAR".equals(actual) || "VARCHAR".equals(actual))
                        && (actualLength == -1 || actualLength >= 36);
            } else if ("product_catalog".equalsIgnoreCase(tableName)
                    && "updated_at".equalsIgnoreCase(columnName)) {
                typeCompatible = "DATETIME2".equals(actual)
                        || "DATETIME".equals(actual)
                        || "NVARCHAR".equals(actual)
                        || "VARCHAR".equals(actual);
            } else if ("product_catalog".equalsIgnoreCase(tableName)
                    && ("is_deleted".equalsIgnoreCase(columnName)
                    || "row_version".equalsIgnoreCase(columnName)
                    || "server_version".equalsIgnoreCase(columnName))) {
                typeCompatible = "BIT".equals(actual)
                        || "TINYINT".equals(actual)
                        || "SMALLINT".equals(actual)
                        || "INT".equals(actual)
                        || "BIGINT".equals(actual);
            } else if (expected.startsWith("NVARCHAR(")) {
                // An expected NVARCHAR(100) accepts VARCHAR(150), NVARCHAR(100), TEXT or a MAX
                // column, but not NVARCHAR(50). An expected NVARCHAR(MAX) parses to -1, so only an
                // unbounded column passes. An unparsable length parses to 0, so any length passes.
                int expectedLength = parseLength(expected);
                int rawLength = rs.getInt("max_length");
                // -1 stands for an unbounded (MAX/TEXT) server column
                int actualLength = "TEXT".equals(actual)
                        || "NTEXT".equals(actual)
                        || rawLength == -1
                        ? -1 : ("NVARCHAR".equals(actual)
                        ? rawLength / 2 : rawLength);
                typeCompatible = ("NVARCHAR".equals(actual)
                        || "VARCHAR".equals(actual)
                        || "TEXT".equals(actual)
                        || "NTEXT".equals(actual))
                        && (actualLength == -1
                        || (expectedLength != -1
                        && actualLength >= expectedLength));
            } else if (expected.startsWith("VARBINARY(")) {
                typeCompatible = "VARBINARY".equals(actual);
            } else if (expected.startsWith("DECIMAL(")) {
                // DECIMAL(18,2) fails and DECIMAL(20,6) passes, since precision must reach 18 and
                // scale must reach 4.
                typeCompatible = ("DECIMAL".equals(actual) || "NUMERIC".equals(actual))
                        && rs.getInt("precision") >= 18 && rs.getInt("scale") >= 4;
            } else if (expected.startsWith("DATETIME2")) {
                // DATETIME and DATETIME2 count as each other, so neither strategy converts an
                // existing timestamp column.
                typeCompatible = "DATETIME2".equals(actual) || "DATETIME".equals(actual);
            } else if (expected.startsWith("DATETIME")) {
                typeCompatible = "DATETIME".equals(actual) || "DATETIME2".equals(actual);
            } else if (expected.startsWith("INT")) {
                // Only an exact INT passes, so a BIGINT or SMALLINT column is reported
                // incompatible.
                typeCompatible = "INT".equals(actual);
            } else {
                // Remaining types, such as BIT, BIGINT or UNIQUEIDENTIFIER, must match by name.
                typeCompatible = actual.equals(expected);
            }
            // A nullable server column fails only when the client column is non-null and not a
            // primary key, which leads to an ALTER to NOT NULL.
            boolean nullableCompatible = clientColumn.isPrimaryKey()
                    || !clientColumn.notNull
                    || rs.getInt("is_nullable") == 0;
            return typeCompatible && nullableCompatible;
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * Reads the text in parentheses: NVARCHAR(50) gives 50, MAX gives -1, and missing, empty or
     * non-numeric content gives 0.
     */
    private int parseLength(String sqlType) {
        int start = sqlType.indexOf("(");
        int end = sqlType.indexOf(")");
        if (start < 0 || end <= start + 1) {
            return 0;
        }
        String value = sqlType.substring(start + 1, end);
        if ("MAX".equalsIgnoreCase(value)) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Only the two version columns are server-managed here; sync_id, updated_at and is_deleted
     * from a client schema go through normal column handling.
     */
    private boolean isSyncColumn(String columnName) {
        return "server_version".equalsIgnoreCase(columnName)
                || "server_rowversion".equalsIgnoreCase(columnName);
    }

    /**
     * Matches through the column's default_object_id, so any default on the column counts,
     * whatever its name.
     */
    private boolean defaultExistsForColumn(
            Connection connection,
            String tableName,
            String columnName
    ) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.prepareStatement(
                    connection,
                    "SELECT 1 FROM sys.default_constraints dc "
                            + "JOIN sys.columns c ON c.default_object_id = dc.object_id "
                            + "JOIN sys.tables t ON t.object_id = c.object_id "
                            + "JOIN sys.schemas s ON s.schema_id = t.schema_id "
                            + "WHERE s.name=? AND t.name=? AND c.name=?"
            );
            statement.setString(1, SQL_SCHEMA);
            statement.setString(2, tableName);
            statement.setString(3, columnName);
            rs = statement.executeQuery();
            return rs.next();
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * Matches an index name on one dbo table; the same name on another table does not count.
     */
    private boolean indexExists(
            Connection connection,
            String tableName,
            String indexName
    ) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.prepareStatement(connection,
                    "SELECT 1 FROM sys.indexes i "
                            + "JOIN sys.tables t ON i.object_id=t.object_id "
                            + "JOIN sys.schemas s ON t.schema_id=s.schema_id "
                            + "WHERE s.name=? AND t.name=? AND i.name=?");
            statement.setString(1, SQL_SCHEMA);
            statement.setString(2, tableName);
            statement.setString(3, indexName);
            rs = statement.executeQuery();
            return rs.next();
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
    }

    /**
     * Keeps sync_id unique before the unique index is built. ROW_NUMBER numbers the rows within
     * each sync_id group in primary key order, and every row after the first gets a new NEWID().
     * Updating through the CTE changes the underlying table, and NULL values are excluded from the
     * grouping. The leading semicolon ends any preceding statement, which a WITH clause requires.
     */
    private void fixDuplicateSyncIds(
            Connection connection,
            String tableName,
            List<String> primaryKeyColumns
    ) throws SQLException {
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < primaryKeyColumns.size(); i++) {
            if (i > 0) {
                order.append(", ");
            }
            order.append(q(primaryKeyColumns.get(i)));
        }
        String sql = ";WITH d AS ("
                + "SELECT [sync_id], ROW_NUMBER() OVER ("
                + "PARTITION BY [sync_id] ORDER BY " + order + ") AS rn "
                + "FROM " + qTable(tableName)
                + " WHERE [sync_id] IS NOT NULL) "
                + "UPDATE d SET [sync_id] = NEWID() WHERE rn > 1";
        exec(connection, sql);
    }

    /**
     * Records the statement in migrationSql before running it, so a failure leaves the failing SQL
     * in the error context. The statement is closed whether or not execution succeeds.
     */
    private void exec(
            Connection connection,
            String sql
    ) throws SQLException {
        Statement statement = null;
        try {
            migrationSql = sql;
            statement = ConnectionManager.createStatement(connection);
            statement.execute(sql);
        } finally {
            closeQuietly(statement);
        }
    }

    /**
     * Schema-qualified, bracket-quoted table name, for example [dbo].[sale].
     */
    private String qTable(String tableName) {
        return qSchema() + "." + q(tableName);
    }

    private String qSchema() {
        return q(SQL_SCHEMA);
    }

    /**
     * Quotes an identifier in brackets and doubles any ], so a]b becomes [a]]b].
     */
    private String q(String identifier) {
        return "[" + identifier.replace("]", "]]") + "]";
    }

    /**
     * Doubles single quotes for use inside a string literal, so it's becomes it''s.
     */
    private String escape(String value) {
        return value.replace("'", "''");
    }

    /**
     * Puts the separator between items; an empty list gives an empty string.
     */
    private String join(List<String> values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(values.get(i));
        }
        return builder.toString();
    }

    /**
     * Writes a debug line made of the event name, a space and the message.
     */
    private void log(String event, String message) {
        Log.d(TAG, event + " " + message);
    }

    /**
     * Closes any resource and swallows errors, so cleanup in a finally block never replaces an
     * exception already in flight; null is ignored.
     */
    private void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * A default constraint's name and its definition text as the server stores it, wrapped in
     * parentheses, for example (newid()). alterColumnSafely uses it to restore a dropped default.
     */
    private static final class DefaultConstraintInfo {
        final String name;
        final String definition;

        DefaultConstraintInfo(String name, String definition) {
            this.name = name;
            this.definition = definition;
        }
    }
}

/*
 * Describes each table that takes part in sync: its name on the client and on the server, which
 * directions (pull, push, delete) are switched on, the business key used to match rows, and which
 * columns hold primary keys on each side. The four constructors chain toward the ten-argument one,
 * and each fills in defaults on the way: the same client and server name with an empty business
 * key, then "_id" for every key column with client keys preserved, then the server key column
 * reused as the server column that stores the client key. Every field is final, and SYNC_TABLES
 * holds the fixed set of definitions.
 */
package com.teldetro.pos.techicalservices.sync;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SyncTableDefinition {
    /**
     * Always equal to serverTableName, whichever constructor is used; for the entry that maps
     * client "out" to server "sout" it is "sout".
     */
    public final String tableName;
    public final String clientTableName;
    public final String serverTableName;
    public final boolean pullEnabled;
    public final boolean pushEnabled;
    public final boolean deleteEnabled;
    /**
     * May name several columns separated by commas, as in "pos,client_sale_id" for sale rows.
     */
    public final String businessKey;
    public final String clientPrimaryKeyColumn;
    public final String serverPrimaryKeyColumn;
    /**
     * Server column that stores the client's own key; unless given explicitly it is the same
     * column as serverPrimaryKeyColumn.
     */
    public final String serverClientPrimaryKeyColumn;
    /**
     * In SYNC_TABLES this is false only for sale and sale_lineitem, the two tables whose server
     * key column differs from the client's "_id".
     */
    public final boolean preserveClientPrimaryKey;

    public SyncTableDefinition(String tableName, boolean pullEnabled, boolean pushEnabled, boolean deleteEnabled) {
        // Uses one name for both sides and an empty business key, then takes the remaining
        // defaults from the six-argument constructor.
        this(tableName, tableName, "", pullEnabled, pushEnabled, deleteEnabled);
    }

    public SyncTableDefinition(String clientTableName,
                               String serverTableName,
                               String businessKey,
                               boolean pullEnabled,
                               boolean pushEnabled,
                               boolean deleteEnabled) {
        // Every key column defaults to "_id", and the client key is preserved.
        this(clientTableName, serverTableName, businessKey, pullEnabled, pushEnabled, deleteEnabled, "_id", "_id", "_id", true);
    }

    public SyncTableDefinition(String clientTableName,
                               String serverTableName,
                               String businessKey,
                               boolean pullEnabled,
                               boolean pushEnabled,
                               boolean deleteEnabled,
                               String clientPrimaryKeyColumn,
                               String serverPrimaryKeyColumn,
                               boolean preserveClientPrimaryKey) {
        // serverPrimaryKeyColumn is passed twice, so the server column for the client key is the
        // server key column itself.
        this(clientTableName, serverTableName, businessKey, pullEnabled, pushEnabled, deleteEnabled,
                clientPrimaryKeyColumn, serverPrimaryKeyColumn, serverPrimaryKeyColumn, preserveClientPrimaryKey);
    }

    public SyncTableDefinition(String clientTableName,
                               String serverTableName,
                               String businessKey,
                               boolean pullEnabled,
                               boolean pushEnabled,
                               boolean deleteEnabled,
                               String clientPrimaryKeyColumn,
                               String serverPrimaryKeyColumn,
                               String serverClientPrimaryKeyColumn,
                               boolean preserveClientPrimaryKey) {
        this.clientTableName = clientTableName;
        this.serverTableName = serverTableName;
        this.tableName = serverTableName;
        this.businessKey = businessKey;
        this.pullEnabled = pullEnabled;
        this.pushEnabled = pushEnabled;
        this.deleteEnabled = deleteEnabled;
        this.clientPrimaryKeyColumn = clientPrimaryKeyColumn;
        this.serverPrimaryKeyColumn = serverPrimaryKeyColumn;
        this.serverClientPrimaryKeyColumn = serverClientPrimaryKeyColumn;
        this.preserveClientPrimaryKey = preserveClientPrimaryKey;
    }

    // Bump this when the column set of any sync table changes.
    public static final int CURRENT_SYNC_SCHEMA_VERSION = 6;

    /**
     * Arrays.asList fixes the size and unmodifiableList also blocks set, so any add, remove or
     * replace throws UnsupportedOperationException. The sale and sale_lineitem entries keep server
     * keys in server_id and server_lineitem_id and store the client key in client_sale_id and
     * client_lineitem_id.
     */
    public static final List<SyncTableDefinition> SYNC_TABLES = Collections.unmodifiableList(Arrays.asList(
            new SyncTableDefinition("product_catalog", "product_catalog", "barcode", true, true, true, "_id", "_id", true),
            new SyncTableDefinition("customer", "customer", "code", true, true, true, "_id", "_id", true),
            new SyncTableDefinition("sale", "sale", "pos,client_sale_id", true, true, true, "_id", "server_id", "client_sale_id", false),
            new SyncTableDefinition("sale_lineitem", "sale_lineitem", "pos,client_lineitem_id", true, true, true, "_id", "server_lineitem_id", "client_lineitem_id", false),
            new SyncTableDefinition("stock", "stock", "barcode", true, true, true, "_id", "_id", true),
            new SyncTableDefinition("out", "sout", "barcode", true, true, true, "_id", "_id", true)
    ));
}

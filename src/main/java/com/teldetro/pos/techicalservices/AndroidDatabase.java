/*
 * Stores the point-of-sale data in a local SQLite file through SQLiteOpenHelper and keeps a queue
 * of changes for a background sync beside the business tables. The schema is built in onCreate,
 * brought forward by onUpgrade, and checked again on every onOpen through idempotent
 * add-if-missing helpers, so any existing file ends up with the current columns. Writes to the six
 * sync-tracked tables stamp sync columns on the row (sync_id, updated_at, updated_by, sync_status,
 * row_version). In the same transaction they upsert a PENDING entry in sync_queue and recount
 * pending_count in sync_state. completeSale writes a sale header and all its lines in one
 * transaction, then asks SQLite for a full WAL checkpoint.
 */
package com.teldetro.pos.techicalservices;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Every public data method gets the helper's writable database on its own, and most of them catch
 * their errors, log them through appendLog and return a failure value instead of throwing.
 */
public class AndroidDatabase extends SQLiteOpenHelper implements Database {

    /**
     * Must equal the highest VERSION_ constant below, because onUpgrade only reaches a step whose
     * constant is at most this value; a new migration step needs a new constant and this number
     * raised to it.
     */
    private static final int DATABASE_VERSION = 14;
    /**
     * Each constant is the schema version that first needed its step, and onUpgrade runs every
     * step whose constant is above the stored version: a file stored at version 10 runs the steps
     * for 11, 12, 13 and 14.
     */
    private static final int VERSION_TELEGRAM_SETTINGS = 2;
    private static final int VERSION_CONFIG_LANGUAGE = 3;
    private static final int VERSION_SALE_LINEITEM_PRODUCT_NAME = 4;
    private static final int VERSION_BACKGROUND_SYNC = 5;
    private static final int VERSION_SYNC_QUEUE_COLUMNS = 6;
    private static final int VERSION_PRODUCT_CATALOG_SYNC_COLUMNS = 7;
    private static final int VERSION_INITIAL_FULL_SYNC = 8;
    private static final int VERSION_INITIAL_FULL_SYNC_CHECKPOINT = 9;
    private static final int VERSION_SAFE_PRODUCT_IMPORT = 10;
    private static final int VERSION_SHOP_TAX_ID = 11;
    private static final int VERSION_SALE_VAT = 12;
    private static final int VERSION_PRODUCT_IMAGE_SYNC = 13;
    private static final int VERSION_PRODUCT_IMAGE_REVISION = 14;
    /**
     * SharedPreferences file and keys that migrateTelegramSettingsFromSharedPreferences reads on
     * open, copies into the shop table and then clears.
     */
    private static final String TELEGRAM_PREF_NAME = "telegram_settings";
    private static final String TELEGRAM_PREF_TOKEN = "telegram_bot_token";
    private static final String TELEGRAM_PREF_CHAT_ID = "telegram_chat_id";
    /**
     * Sync column names shared by ensureSyncColumns, which adds them to each tracked table, and by
     * the prepare and ensure helpers that fill them before every tracked write.
     */
    private static final String COL_SYNC_ID = "sync_id";
    private static final String COL_UPDATED_AT = "updated_at";
    private static final String COL_UPDATED_BY = "updated_by";
    private static final String COL_SYNC_STATUS = "sync_status";
    private static final String COL_IS_DELETED = "is_deleted";
    private static final String COL_ROW_VERSION = "row_version";
    private static final String COL_SERVER_VERSION = "server_version";

    /**
     * Application context, used for the database path check, the legacy preferences and the
     * ANDROID_ID that goes into updated_by.
     */
    private final Context context;

    public AndroidDatabase(Context context) {
        // The version passed here makes the framework call onCreate for a new file, or onUpgrade
        // when the stored version is lower, before onOpen.
        super(context, DatabaseContents.DATABASE.toString(), null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
        // With write-ahead logging, reads can go on while a write transaction is open;
        // completeSale later forces the log back into the main file with a checkpoint.
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Runs only when the database file is new. It writes the full current schema directly,
     * including columns that later versions add through migrations, so a fresh install runs no
     * onUpgrade step.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Every business table uses an INTEGER PRIMARY KEY _id, which SQLite fills with a new
        // rowid when an insert leaves _id out; the insert paths below rely on that for generated
        // ids.
        String sql = "CREATE TABLE " + DatabaseContents.TABLE_PRODUCT_CATALOG + "("
                + "_id INTEGER PRIMARY KEY,"
                + "name TEXT(100),"
                + "barcode TEXT(100),"
                + "unit_price DOUBLE,"
                + "status TEXT(10),"
                + "pic BLOB,"
                + "cost DOUBLE,"
                + "costauto INTEGER,"
                + "salegood INTEGER,"
                + "sysupdate DATETIME,"
                + "ptype TEXT(100)" + ");";

        db.execSQL(sql);
        Log.d("CREATE DATABASE", "Create "
                + DatabaseContents.TABLE_PRODUCT_CATALOG
                + " Successfully.");

        sql = "CREATE TABLE " + DatabaseContents.TABLE_STOCK + "("
                + "_id INTEGER PRIMARY KEY,"
                + "product_id INTEGER,"
                + "quantity DOUBLE,"
                + "cost DOUBLE,"
                + "date_added DATETIME,"
                + "pos TEXT(100),"
                + "barcode TEXT(100)" + ");";

        db.execSQL(sql);
        Log.d("CREATE DATABASE", "Create "
                + DatabaseContents.TABLE_STOCK + " Successfully.");

        sql = "CREATE TABLE " + DatabaseContents.TABLE_DBSERVER + "("
                + "_id INTEGER PRIMARY KEY,"
                + "servername TEXT(500),"
                + "dbname TEXT(500),"
                + "puser TEXT(500),"
                + "ppassword TEXT(500)" + ");";

        db.execSQL(sql);
        Log.d("CREATE DATABASE", "Create "
                + DatabaseContents.TABLE_DBSERVER + " Successfully.");

        sql = "CREATE TABLE " + DatabaseContents.TABLE_OUT + "("
                + "_id INTEGER PRIMARY KEY,"
                + "product_id INTEGER,"
                + "quantity DOUBLE,"
                + "cost DOUBLE,"
                + "date_added DATETIME,"
                + "pos TEXT(100),"
                + "barcode TEXT(100)" + ");";

        db.execSQL(sql);
        Log.d("CREATE DATABASE", "Create "
                + DatabaseContents.TABLE_OUT + " Successfully.");

        sql = "CREATE TABLE " + DatabaseContents.TABLE_PAYDAY + "("
                + "_id INTEGER PRIMARY KEY,"
                + "paystart TEXT(100),"
                + "payend TEXT(100),"
                + "payno TEXT(100)" + ");";

        db.execSQL(sql);
        Log.d("CREATE DATABASE", "Create "
                + DatabaseContents.TABLE_PAYDAY + " Successfully.");

        // The VAT columns are NUMERIC here and in ensureSaleVatColumns, so new and upgraded files
        // declare the same type.
        sql = "CREATE TABLE " + DatabaseContents.TABLE_SALE + "("
                + "_id INTEGER PRIMARY KEY,"
                + "status TEXT(40),"
                + "payment TEXT(50),"
                + "total DOUBLE,"
                + "start_time DATETIME,"
                + "end_time DATETIME,"
                + "orders INTEGER,"
                + "cust_id INTEGER,"
                + "order_type INTEGER,"
                + "creditcard TEXT(100),"
                + "mrecive DOUBLE,"
                + "mreturn DOUBLE,"
                + "discount DOUBLE,"
                + "amount_before_vat NUMERIC,"
                + "vat_rate NUMERIC,"
                + "vat_amount NUMERIC,"
                + "pos TEXT(100)" + ");";

        db.execSQL(sql);
        Log.d("CREATE DATABASE", "Create "
                + DatabaseContents.TABLE_SALE + " Successfully.");

        sql = "CREATE TABLE " + DatabaseContents.TABLE_CUSTOMER + "("
                + "_id INTEGER PRIMARY KEY,"
                + "name TEXT(100),"
                + "code TEXT(100),"
                + "sysupdate DATETIME" + ");";

        db.execSQL(sql);
        Log.d("CREATE DATABASE", "Create "
                + DatabaseContents.TABLE_CUSTOMER + " Successfully.");

        // Row _id 1 of this table is the row that the preferences migration reads and updates for
        // the two telegram columns.
        sql = "CREATE TABLE " + DatabaseContents.TABLE_SHOP + "("
                + "_id INTEGER PRIMARY KEY,"
                + "sname TEXT(300),"
                + "saddr TEXT(500),"
                + "sphone TEXT(100),"
                + "tax_id TEXT(13),"
                + "spasscode TEXT(50),"
                + "token TEXT(50),"
                + "m1 TEXT(100),"
                + "m2 TEXT(100),"
                + "m3 TEXT(100),"
                + "qrnumber TEXT(100),"
                + "qrname TEXT(100),"
                + "telegram_bot_token TEXT,"
                + "telegram_chat_id TEXT" + ");";

        db.execSQL(sql);
        Log.d("CREATE DATABASE", "Create "
                + DatabaseContents.TABLE_SHOP + " Successfully.");

        // mlang is NOT NULL with default 'th', so a config row inserted without a language reads
        // back 'th'; ensureConfigLanguageColumn adds the same definition to older tables.
        sql = "CREATE TABLE " + DatabaseContents.TABLE_CONFIG + "("
                + "_id INTEGER PRIMARY KEY,"
                + "pcamera INTEGER,"
                + "playout INTEGER,"
                + "psound INTEGER,"
                + "mlayout INTEGER,"
                + "mlang TEXT NOT NULL DEFAULT 'th'"
                + ");";

        db.execSQL(sql);
        Log.d("CREATE DATABASE", "Create "
                + DatabaseContents.TABLE_CONFIG + " Successfully.");

        sql = "CREATE TABLE " + DatabaseContents.TABLE_PRINTER + "("
                + "_id INTEGER PRIMARY KEY,"
                + "pname TEXT(300),"
                + "ptype INTEGER,"
                + "bluename TEXT(300),"
                + "macaddress TEXT(500),"
                + "page TEXT(300),"
                + "pauto INTEGER,"
                + "pcharset TEXT(300)" + ");";

        db.execSQL(sql);
        Log.d("CREATE DATABASE", "Create "
                + DatabaseContents.TABLE_PRINTER + " Successfully.");

        sql = "CREATE TABLE " + DatabaseContents.TABLE_SALE_LINEITEM + "("
                + "_id INTEGER PRIMARY KEY,"
                + "sale_id INTEGER,"
                + "product_id INTEGER,"
                + "quantity DOUBLE,"
                + "unit_price DOUBLE,"
                + "unit_cost DOUBLE,"
                + "pos TEXT(100),"
                + "barcode TEXT(10),"
                + "product_name TEXT" + ");";

        db.execSQL(sql);
        Log.d("CREATE DATABASE", "Create "
                + DatabaseContents.TABLE_SALE_LINEITEM + " Successfully.");

        sql = "CREATE TABLE " + DatabaseContents.TABLE_STOCK_SUM + "("
                + "_id INTEGER PRIMARY KEY,"
                + "quantity DOUBLE" + ");";

        db.execSQL(sql);
        Log.d("CREATE DATABASE", "Create "
                + DatabaseContents.TABLE_STOCK_SUM + " Successfully.");

        sql = "CREATE TABLE " + DatabaseContents.LANGUAGE + "("
                + "_id INTEGER PRIMARY KEY,"
                + "language TEXT(5)" + ");";

        db.execSQL(sql);
        Log.d("CREATE DATABASE", "Create "
                + DatabaseContents.LANGUAGE + " Successfully.");

        // Must run after the business tables exist, because it adds the sync columns to them with
        // ALTER TABLE and also creates the sync tables and their seed rows.
        ensureBackgroundSyncSchema(db);

        Log.d("CREATE DATABASE", "Create Database Successfully.");

    }

    /**
     * The steps are separate ifs, not else-ifs, so an old file runs every later step in ascending
     * order. All steps are idempotent, which lets several versions share a helper (7, 8 and 9 all
     * run ensureLocalSyncSchema), and onOpen repeats most of them anyway.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("POS_SETTINGS_DB", "onUpgrade oldVersion=" + oldVersion + ", newVersion=" + newVersion);
        if (oldVersion < VERSION_TELEGRAM_SETTINGS) {
            ensureShopTelegramColumns(db);
        }
        if (oldVersion < VERSION_CONFIG_LANGUAGE) {
            ensureConfigLanguageColumn(db);
        }
        if (oldVersion < VERSION_SALE_LINEITEM_PRODUCT_NAME) {
            ensureSaleLineItemProductNameColumn(db);
        }
        if (oldVersion < VERSION_BACKGROUND_SYNC) {
            // Creates the sync tables before the version 6 and later steps, which alter or verify
            // them.
            ensureBackgroundSyncSchema(db);
        }
        if (oldVersion < VERSION_SYNC_QUEUE_COLUMNS) {
            ensureSyncQueueColumns(db);
        }
        if (oldVersion < VERSION_PRODUCT_CATALOG_SYNC_COLUMNS) {
            // ensureLocalSyncSchema throws IllegalStateException when required columns are still
            // absent; that exception leaves onUpgrade and the open fails.
            ensureLocalSyncSchema(db);
        }
        if (oldVersion < VERSION_INITIAL_FULL_SYNC) {
            ensureLocalSyncSchema(db);
        }
        if (oldVersion < VERSION_INITIAL_FULL_SYNC_CHECKPOINT) {
            ensureLocalSyncSchema(db);
        }
        if (oldVersion < VERSION_SAFE_PRODUCT_IMPORT) {
            // Re-adds any product catalog column that is absent and then verifies all of them, so
            // the import code can rely on the full column set.
            ensureProductImportSchema(db);
        }
        if (oldVersion < VERSION_SHOP_TAX_ID) {
            ensureShopTaxIdColumn(db);
        }
        if (oldVersion < VERSION_SALE_VAT) {
            ensureSaleVatColumns(db);
        }
        if (oldVersion < VERSION_PRODUCT_IMAGE_SYNC) {
            // Versions 13 and 14 share this helper: creating the table covers 13, and its
            // image_version ALTER covers 14.
            ensureProductImageSyncTable(db);
        }
        if (oldVersion < VERSION_PRODUCT_IMAGE_REVISION) {
            ensureProductImageSyncTable(db);
        }
    }

    /**
     * Runs on every open, after any create or upgrade. Repeating the ensure steps here means a
     * file whose stored version is already current but lacks a column still gets it. An
     * IllegalStateException from ensureLocalSyncSchema makes this open fail.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        File expected = context.getDatabasePath(DatabaseContents.DATABASE.toString());
        String actualPath = db.getPath();
        Log.i("POS_DATABASE", "DatabaseOpened path=" + actualPath
                + ", canonicalPath=" + expected.getAbsolutePath()
                + ", samePath=" + expected.getAbsolutePath().equals(actualPath)
                + ", journal_mode=" + readJournalMode(db));
        // A mismatch is only logged; the database stays open at the path it was opened with.
        if (!expected.getAbsolutePath().equals(actualPath)) {
            Log.e("POS_DATABASE", "Unexpected database path. actual=" + actualPath
                    + ", expected=" + expected.getAbsolutePath());
        }
        // The shop columns must exist before the preferences migration at the end selects them.
        ensureShopTelegramColumns(db);
        ensureShopTaxIdColumn(db);
        ensureSaleVatColumns(db);
        ensureConfigLanguageColumn(db);
        ensureSaleLineItemProductNameColumn(db);
        ensureProductImportSchema(db);
        ensureLocalSyncSchema(db);
        ensureProductImageSyncTable(db);
        // Kept last so both telegram columns exist; when the preferences hold nothing, it returns
        // without touching the database.
        migrateTelegramSettingsFromSharedPreferences(db);
    }

    /**
     * Adds everything first and then verifies. addColumnIfMissing swallows its own failures, so
     * verification is where a failed ALTER surfaces, as an IllegalStateException naming the
     * missing columns.
     */
    private void ensureLocalSyncSchema(SQLiteDatabase db) {
        Log.d("POS_SETTINGS_DB", "LocalSchemaMigrationStarted databaseVersion=" + db.getVersion());
        ensureBackgroundSyncSchema(db);

        verifyRequiredColumns(db, DatabaseContents.TABLE_PRODUCT_CATALOG.toString(),
                new String[]{COL_SYNC_ID, COL_UPDATED_AT, COL_UPDATED_BY, COL_SYNC_STATUS, COL_IS_DELETED, COL_ROW_VERSION, COL_SERVER_VERSION});
        verifyRequiredColumns(db, DatabaseContents.TABLE_SYNC_QUEUE.toString(),
                new String[]{"table_name", "record_id", "sync_id", "operation", "row_data", "sync_status", "retry_count", "last_error", "created_at", "updated_at"});
        Log.d("POS_SETTINGS_DB", "LocalSchemaMigrationCompleted");
    }

    /**
     * Creates the sync tables, adds the sync columns to the six tracked tables, and seeds the
     * single app_setting and sync_state rows. Every step is safe to repeat on each open.
     */
    private void ensureBackgroundSyncSchema(SQLiteDatabase db) {
        createSyncTables(db);
        ensureSyncQueueColumns(db);
        ensureProductCatalogSyncColumns(db);
        ensureSyncColumns(db, DatabaseContents.TABLE_STOCK.toString());
        ensureSyncColumns(db, DatabaseContents.TABLE_OUT.toString());
        ensureSyncColumns(db, DatabaseContents.TABLE_SALE.toString());
        ensureSyncColumns(db, DatabaseContents.TABLE_SALE_LINEITEM.toString());
        ensureSyncColumns(db, DatabaseContents.TABLE_CUSTOMER.toString());
        // Queue rows for stock_sum are marked SYNCED with an explanatory last_error, because
        // stock_sum is not among the tracked tables and is not pushed row by row. The statement
        // runs on every call, so such rows never stay PENDING or PROCESSING after an open.
        db.execSQL("UPDATE sync_queue SET sync_status='SYNCED', last_error='Derived stock cache is not row-level synced' "
                + "WHERE table_name='stock_sum' AND sync_status IN ('PENDING','PROCESSING')");
        ensureSettingRows(db);
        ensureStateRows(db);
    }

    /**
     * CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so columns added after a table
     * first shipped come from the add-if-missing helpers, not from these statements.
     */
    private void createSyncTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS app_setting ("
                + "_id INTEGER PRIMARY KEY,"
                + "setting_key TEXT UNIQUE NOT NULL,"
                + "setting_value TEXT,"
                + "updated_at DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ");");
        // One queue row per pending change; enqueueSync keeps at most one PENDING row per table
        // and sync_id by updating it in place. AUTOINCREMENT keeps queue ids from being reused
        // after rows are removed.
        db.execSQL("CREATE TABLE IF NOT EXISTS sync_queue ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "table_name TEXT NOT NULL,"
                + "record_id INTEGER,"
                + "sync_id TEXT,"
                + "operation TEXT NOT NULL,"
                + "row_data TEXT,"
                + "sync_status TEXT NOT NULL DEFAULT 'PENDING',"
                + "retry_count INTEGER NOT NULL DEFAULT 0,"
                + "last_error TEXT,"
                + "initial_sync_session_id TEXT,"
                + "created_at DATETIME DEFAULT CURRENT_TIMESTAMP,"
                + "updated_at DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ");");
        // Holds a single row named 'default', seeded by ensureStateRows, and updatePendingCount
        // selects that row by name.
        db.execSQL("CREATE TABLE IF NOT EXISTS sync_state ("
                + "_id INTEGER PRIMARY KEY,"
                + "name TEXT UNIQUE NOT NULL,"
                + "last_server_version INTEGER NOT NULL DEFAULT 0,"
                + "last_sync_at DATETIME,"
                + "status TEXT,"
                + "last_error TEXT,"
                + "pending_count INTEGER NOT NULL DEFAULT 0,"
                + "schema_version INTEGER NOT NULL DEFAULT 0,"
                + "schema_ready_tables TEXT,"
                + "schema_skipped_tables TEXT,"
                + "schema_last_error TEXT,"
                + "last_pushed_count INTEGER NOT NULL DEFAULT 0,"
                + "last_pulled_count INTEGER NOT NULL DEFAULT 0,"
                + "last_server_rowversion TEXT,"
                + "initial_sync_session_id TEXT,"
                + "initial_sync_status TEXT,"
                + "initial_sync_table TEXT,"
                + "initial_sync_pushed INTEGER NOT NULL DEFAULT 0,"
                + "initial_sync_total INTEGER NOT NULL DEFAULT 0,"
                + "initial_sync_last_local_id INTEGER NOT NULL DEFAULT 0,"
                + "initial_sync_completed_at DATETIME,"
                + "updated_at DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ");");
        // sync_log and sync_conflict are only created here; no method in this class writes to
        // them.
        db.execSQL("CREATE TABLE IF NOT EXISTS sync_log ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "event_name TEXT NOT NULL,"
                + "message TEXT,"
                + "pushed_count INTEGER NOT NULL DEFAULT 0,"
                + "pulled_count INTEGER NOT NULL DEFAULT 0,"
                + "duration_ms INTEGER NOT NULL DEFAULT 0,"
                + "created_at DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS sync_conflict ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "table_name TEXT NOT NULL,"
                + "record_id INTEGER,"
                + "sync_id TEXT,"
                + "client_row_version INTEGER,"
                + "server_row_version INTEGER,"
                + "client_data TEXT,"
                + "server_data TEXT,"
                + "message TEXT,"
                + "created_at DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ");");
        // Called from here as well, so onCreate, which reaches this method through
        // ensureBackgroundSyncSchema, also gets the image table.
        ensureProductImageSyncTable(db);
    }

    /**
     * One row per product, keyed by product_id. image_version is added with ALTER rather than in
     * the CREATE, so a table made before that column existed gets it too. SQLite accepts ADD
     * COLUMN with NOT NULL only when there is a non-null default, hence DEFAULT ''.
     */
    private void ensureProductImageSyncTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS product_image_sync ("
                + "product_id INTEGER PRIMARY KEY,"
                + "server_value TEXT NOT NULL DEFAULT '',"
                + "local_path TEXT,"
                + "sync_status TEXT NOT NULL DEFAULT 'PENDING',"
                + "retry_count INTEGER NOT NULL DEFAULT 0,"
                + "last_error TEXT,"
                + "updated_at DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ");");
        addColumnIfMissing(db, "product_image_sync", "image_version", "TEXT NOT NULL DEFAULT ''");
        // The index covers lookups by sync_status ordered by updated_at, such as finding the
        // oldest PENDING image rows.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_product_image_sync_status "
                + "ON product_image_sync(sync_status, updated_at)");
    }

    /**
     * Brings an already existing sync_queue table up to the column set that createSyncTables
     * declares. The ALTER definitions are looser than the CREATE: table_name and operation lose
     * NOT NULL, and created_at and updated_at lose their CURRENT_TIMESTAMP defaults, because ADD
     * COLUMN cannot take a non-constant default.
     */
    private void ensureSyncQueueColumns(SQLiteDatabase db) {
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_QUEUE.toString(), "table_name", "TEXT");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_QUEUE.toString(), "record_id", "INTEGER");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_QUEUE.toString(), "sync_id", "TEXT");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_QUEUE.toString(), "operation", "TEXT");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_QUEUE.toString(), "row_data", "TEXT");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_QUEUE.toString(), "sync_status", "TEXT DEFAULT 'PENDING'");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_QUEUE.toString(), "retry_count", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_QUEUE.toString(), "last_error", "TEXT");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_QUEUE.toString(), "initial_sync_session_id", "TEXT");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_QUEUE.toString(), "created_at", "DATETIME");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_QUEUE.toString(), "updated_at", "DATETIME");
    }

    private void ensureProductCatalogSyncColumns(SQLiteDatabase db) {
        ensureSyncColumns(db, DatabaseContents.TABLE_PRODUCT_CATALOG.toString());
    }

    /**
     * Re-adds any product catalog column that is absent, then verifies the full list, throwing
     * IllegalStateException if a column still cannot be found.
     */
    private void ensureProductImportSchema(SQLiteDatabase db) {
        String table = DatabaseContents.TABLE_PRODUCT_CATALOG.toString();
        addColumnIfMissing(db, table, "name", "TEXT(100)");
        addColumnIfMissing(db, table, "barcode", "TEXT(100)");
        addColumnIfMissing(db, table, "unit_price", "DOUBLE");
        addColumnIfMissing(db, table, "status", "TEXT(10)");
        addColumnIfMissing(db, table, "pic", "BLOB");
        addColumnIfMissing(db, table, "cost", "DOUBLE");
        addColumnIfMissing(db, table, "costauto", "INTEGER");
        addColumnIfMissing(db, table, "salegood", "INTEGER");
        addColumnIfMissing(db, table, "sysupdate", "DATETIME");
        addColumnIfMissing(db, table, "ptype", "TEXT(100)");
        verifyRequiredColumns(db, table, new String[]{
                "_id", "name",
                "barcode",
                "unit_price",
                "status",
                "pic",
                "cost",
                "costauto",
                "salegood",
                "sysupdate",
                "ptype"
        });
        // The barcode index speeds up lookups by barcode; IF NOT EXISTS makes the repeat on every
        // open a no-op.
        String indexSql = "CREATE INDEX IF NOT EXISTS idx_product_catalog_barcode ON "
                + table + "(barcode)";
        Log.d("POS_SETTINGS_DB", "migration sql=" + indexSql);
        db.execSQL(indexSql);
    }

    /**
     * Rows that already exist get the column defaults: sync_status PENDING, is_deleted 0,
     * row_version 0, server_version 0, and a NULL sync_id until their first tracked write, when
     * ensureSyncIdForExistingRow gives them one.
     */
    private void ensureSyncColumns(SQLiteDatabase db, String tableName) {
        addColumnIfMissing(db, tableName, COL_SYNC_ID, "TEXT");
        addColumnIfMissing(db, tableName, COL_UPDATED_AT, "TEXT");
        addColumnIfMissing(db, tableName, COL_UPDATED_BY, "TEXT");
        addColumnIfMissing(db, tableName, COL_SYNC_STATUS, "TEXT DEFAULT 'PENDING'");
        addColumnIfMissing(db, tableName, COL_IS_DELETED, "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, tableName, COL_ROW_VERSION, "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, tableName, COL_SERVER_VERSION, "INTEGER NOT NULL DEFAULT 0");
    }

    private void ensureSettingRows(SQLiteDatabase db) {
        // The fixed _id 1 and the unique setting_key make this insert a no-op once the row exists,
        // so sync starts disabled ('0') on a new file and a value stored later is never reset
        // here.
        db.execSQL("INSERT OR IGNORE INTO app_setting (_id, setting_key, setting_value) VALUES (1, 'sync_enabled', '0');");
    }

    private void ensureStateRows(SQLiteDatabase db) {
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_STATE.toString(), "schema_version", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_STATE.toString(), "schema_ready_tables", "TEXT");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_STATE.toString(), "schema_skipped_tables", "TEXT");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_STATE.toString(), "schema_last_error", "TEXT");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_STATE.toString(), "last_pushed_count", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_STATE.toString(), "last_pulled_count", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_STATE.toString(), "last_server_rowversion", "TEXT");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_STATE.toString(), "initial_sync_session_id", "TEXT");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_STATE.toString(), "initial_sync_status", "TEXT");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_STATE.toString(), "initial_sync_table", "TEXT");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_STATE.toString(), "initial_sync_pushed", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_STATE.toString(), "initial_sync_total", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_STATE.toString(), "initial_sync_last_local_id", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, DatabaseContents.TABLE_SYNC_STATE.toString(), "initial_sync_completed_at", "DATETIME");
        // Same pattern for sync_state: one 'default' row, created as Stopped with zero pending,
        // and left untouched when it already exists.
        db.execSQL("INSERT OR IGNORE INTO sync_state (_id, name, last_server_version, status, pending_count) VALUES (1, 'default', 0, 'Stopped', 0);");
    }

    /**
     * Version 2 step; onCreate already declares both columns for new files.
     */
    private void ensureShopTelegramColumns(SQLiteDatabase db) {
        addColumnIfMissing(db, DatabaseContents.TABLE_SHOP.toString(),
                "telegram_bot_token", "TEXT");
        addColumnIfMissing(db, DatabaseContents.TABLE_SHOP.toString(),
                "telegram_chat_id", "TEXT");
    }

    /**
     * TEXT(13) matches the onCreate declaration; SQLite does not enforce the length.
     */
    private void ensureShopTaxIdColumn(SQLiteDatabase db) {
        addColumnIfMissing(db, DatabaseContents.TABLE_SHOP.toString(),
                "tax_id", "TEXT(13)");
    }

    /**
     * Adds the three VAT amounts on the sale header for files created before version 12.
     */
    private void ensureSaleVatColumns(SQLiteDatabase db) {
        String table = DatabaseContents.TABLE_SALE.toString();
        addColumnIfMissing(db, table, "amount_before_vat", "NUMERIC");
        addColumnIfMissing(db, table, "vat_rate", "NUMERIC");
        addColumnIfMissing(db, table, "vat_amount", "NUMERIC");
    }

    /**
     * Adding a NOT NULL column with a constant default is allowed on a populated table; existing
     * rows read 'th'. The columns are logged afterwards to show the result.
     */
    private void ensureConfigLanguageColumn(SQLiteDatabase db) {
        addColumnIfMissing(db, DatabaseContents.TABLE_CONFIG.toString(),
                "mlang", "TEXT NOT NULL DEFAULT 'th'");
        logTableColumns(db, DatabaseContents.TABLE_CONFIG.toString());
    }

    /**
     * product_name stores the item name on the sale line itself.
     */
    private void ensureSaleLineItemProductNameColumn(SQLiteDatabase db) {
        addColumnIfMissing(db, DatabaseContents.TABLE_SALE_LINEITEM.toString(),
                "product_name", "TEXT");
        logTableColumns(db, DatabaseContents.TABLE_SALE_LINEITEM.toString());
    }

    private void addColumnIfMissing(SQLiteDatabase db, String tableName, String columnName,
                                    String columnDefinition) {
        try {
            if (!columnExists(db, tableName, columnName)) {
                String sql = "ALTER TABLE " + tableName + " ADD COLUMN "
                        + columnName + " " + columnDefinition;
                Log.d("POS_SETTINGS_DB", "migration sql=" + sql);
                db.execSQL(sql);
                Log.d("POS_SETTINGS_DB", "ColumnAdded " + tableName + "." + columnName);
            } else {
                Log.d("POS_SETTINGS_DB", "ColumnAlreadyExists " + tableName + "." + columnName);
            }
        } catch (Exception e) {
            Log.e("POS_SETTINGS_DB", "add column failed table=" + tableName
                    + ", column=" + columnName, e);
        }
    }

    private boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if (nameIndex >= 0 && columnName.equalsIgnoreCase(cursor.getString(nameIndex))) {
                    return true;
                }
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes every column name of the table to the debug log; errors are logged and ignored, so it
     * never breaks a migration.
     */
    private void logTableColumns(SQLiteDatabase db, String tableName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if (nameIndex >= 0) {
                    Log.d("POS_SETTINGS_DB", tableName + " column="
                            + cursor.getString(nameIndex));
                }
            }
        } catch (Exception e) {
            Log.e("POS_SETTINGS_DB", "log columns failed table=" + tableName, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Collects all absent columns before failing, so one message lists them all. For example, if
     * sync_id and row_version are both absent, the message ends in "sync_id, row_version" and the
     * table's actual columns are logged first.
     */
    private void verifyRequiredColumns(SQLiteDatabase db, String tableName, String[] columns) {
        StringBuilder missing = new StringBuilder();
        for (String column : columns) {
            if (!columnExists(db, tableName, column)) {
                if (missing.length() > 0) {
                    missing.append(", ");
                }
                missing.append(column);
            }
        }
        if (missing.length() > 0) {
            logTableColumns(db, tableName);
            throw new IllegalStateException("Missing required columns in " + tableName + ": " + missing.toString());
        }
        // A log marker for a sync_queue check that found every column.
        if (DatabaseContents.TABLE_SYNC_QUEUE.toString().equals(tableName)) {
            Log.d("POS_SETTINGS_DB", "SyncQueueSchemaReady");
        }
    }

    /**
     * Moves the telegram bot token and chat id from the old SharedPreferences file into shop row
     * _id 1. It fills only columns that are blank in the database, and it clears the preferences
     * afterwards. Any exception is swallowed, so a failure never blocks opening the database.
     */
    private void migrateTelegramSettingsFromSharedPreferences(SQLiteDatabase db) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(TELEGRAM_PREF_NAME,
                    Context.MODE_PRIVATE);
            String legacyBotToken = prefs.getString(TELEGRAM_PREF_TOKEN, "");
            String legacyChatId = prefs.getString(TELEGRAM_PREF_CHAT_ID, "");
            // Both values blank or absent: return before querying and before clearing, so an empty
            // preferences file costs one read per open.
            if ((legacyBotToken == null || legacyBotToken.trim().length() == 0)
                    && (legacyChatId == null || legacyChatId.trim().length() == 0)) {
                return;
            }

            String currentBotToken = "";
            String currentChatId = "";
            Cursor cursor = db.rawQuery("SELECT telegram_bot_token, telegram_chat_id"
                    + " FROM " + DatabaseContents.TABLE_SHOP
                    + " WHERE _id = 1", null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        currentBotToken = safeCursorString(cursor,
                                "telegram_bot_token");
                        currentChatId = safeCursorString(cursor,
                                "telegram_chat_id");
                    }
                } finally {
                    cursor.close();
                }
            }

            ContentValues values = new ContentValues();
            // A value in the database wins. If shop row 1 already has a chat id but no token, only
            // the token is written and the stored chat id is kept.
            if ((currentBotToken == null || currentBotToken.trim().length() == 0)
                    && legacyBotToken != null && legacyBotToken.trim().length() > 0) {
                values.put("telegram_bot_token", legacyBotToken.trim());
            }
            if ((currentChatId == null || currentChatId.trim().length() == 0)
                    && legacyChatId != null && legacyChatId.trim().length() > 0) {
                values.put("telegram_chat_id", legacyChatId.trim());
            }

            // When shop row 1 does not exist, the update matches no row and nothing is written.
            if (values.size() > 0) {
                db.update(DatabaseContents.TABLE_SHOP.toString(), values,
                        "_id = ?",
                        new String[]{"1"});
            }
            // Cleared even when nothing was written, so the next open returns early at the blank
            // check; an exception before this line leaves the preferences in place for the next
            // try.
            prefs.edit().clear().apply();
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns "" for an absent column or a NULL value, so the blank checks above treat both like
     * an empty string.
     */
    private String safeCursorString(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        if (index < 0 || cursor.isNull(index)) {
            return "";
        }
        return cursor.getString(index);
    }

    @Override
    public List<Object> select(String sql) {
        return select(sql, null);
    }

    /**
     * Runs a raw query and turns each row into a ContentValues keyed by column name, with every
     * value read as a String. It returns an empty list for zero rows. A row that fails to read is
     * logged and skipped. A failing query returns the rows gathered so far, and a failure opening
     * the database returns null.
     */
    @Override
    public List<Object> select(String sql, String[] args) {

        // Opening can create or upgrade the database on first use; an exception here reaches the
        // outer catch, which returns null.
        SQLiteDatabase db = this.getWritableDatabase();
        List<Object> list;
        try {

            list = new ArrayList<Object>();

            if (!db.isOpen()) {
                return list;
            }
            try {
                Cursor cs = db.rawQuery(sql, args);
                // Zero rows skip the loop and return the empty list, so callers can tell "no rows"
                // (empty) from "could not open" (null).
                if ((cs != null) && (cs.getCount() != 0)) {
                    if (cs.moveToFirst()) {
                        do {
                            try {
                                String[] columnNames = cs.getColumnNames();
                                ContentValues content = new ContentValues();

                                for (int i = 0; i < columnNames.length; i++) {
                                    // getString reads any stored type as text: a REAL 12.5 arrives
                                    // as "12.5", and a NULL arrives as null.
                                    content.put(columnNames[i], cs.getString(cs
                                            .getColumnIndex(columnNames[i])));
                                }

                                list.add(content);
                            } catch (Exception rowError) {

                                // Only this row is lost; the loop moves on to the next row.
                                Date datetime = Calendar.getInstance()
                                        .getTime();
                                SimpleDateFormat sdf = new SimpleDateFormat(
                                        "yyyy-MM-dd HH:mm:ss");
                                String strdate = sdf.format(datetime);
                                int currentLine = new Throwable()
                                        .getStackTrace()[0].getLineNumber();
                                String myclass = this.toString()
                                        + ", Line :" + currentLine;
                                String data = myclass + ":" + strdate + ":"
                                        + rowError.getMessage();
                                appendLog(data);

                            }
                        } while (cs.moveToNext());
                    }
                }
                cs.close();
                return list;
            } catch (Exception queryError) {
                // a failed query still yields the rows read so far
                Date datetime = Calendar.getInstance().getTime();
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                String strdate = sdf.format(datetime);
                int currentLine = new Throwable().getStackTrace()[0]
                        .getLineNumber();
                String myclass = this.toString() + ", Line :" + currentLine;
                String data = myclass + ":" + strdate + ":" + queryError.getMessage();
                appendLog(data);
                return list;
            }

        } catch (Exception e) {
            Date datetime = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            String strdate = sdf.format(datetime);
            int currentLine = new Throwable().getStackTrace()[0]
                    .getLineNumber();
            String myclass = this.toString() + ", Line :" + currentLine;
            String data = myclass + ":" + strdate + ":" + e.getMessage();
            appendLog(data);

            e.printStackTrace();
            return null;
        }

    }

    /**
     * Appends one line to a text file in the root of external storage, creating the file on first
     * use. It is static, so other classes can log without a database instance, and failures only
     * go to logcat.
     */
    public static void appendLog(String text) {
        Log.e("appendLog", "appendLog call");
        File logFile = new File(Environment.getExternalStorageDirectory()
                + "/Logs_pos_file.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                Log.e("appendLog", e.getMessage());
                e.printStackTrace();
            }
        }
        // BufferedWriter for performance, true to set append to file flag; closed even when the
        // write fails
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,
                true))) {
            buf.append(text);
            buf.newLine();
        } catch (IOException e) {
            Log.e("appendLog", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * For a tracked table, it stamps the sync values, inserts the row and upserts its queue entry
     * in one transaction, committing only when the insert produced a positive id. Other tables get
     * a plain insert. It returns the new row id, or -1 when the insert fails or anything throws.
     */
    @Override
    public int insert(String tableName, Object object) {
        SQLiteDatabase db = null;
        boolean transactionStarted = false;
        try {
            db = getWritableDatabase();
            // The helper's database is shared with other callers and threads: the close below
            // gives back only the reference taken here.
            db.acquireReference();
            // A value that is not a ContentValues throws ClassCastException here, which the catch
            // turns into -1.
            ContentValues cont = (ContentValues) object;
            boolean syncTable = isSyncTrackedTable(tableName);
            if (syncTable) {
                // Stamps the caller's own ContentValues, so after the call the caller's object
                // also holds the sync_id, row_version 1 and the other sync fields.
                prepareSyncValuesForInsert(cont);
            }
            if (syncTable) {
                db.beginTransaction();
                transactionStarted = true;
            }
            // SQLiteDatabase.insert returns -1 on failure instead of throwing; in that case the
            // tracked path skips the queue and ends the transaction uncommitted.
            int insertedId = (int) db.insert(tableName, null, cont);
            if (syncTable && insertedId > 0) {
                Log.d("POS_SYNC", "ProductSavedLocal table=" + tableName
                        + ", id=" + insertedId + ", sync_id=" + cont.getAsString(COL_SYNC_ID));
                enqueueSync(db, tableName, insertedId, cont, "INSERT");
                updatePendingCount(db);
                db.setTransactionSuccessful();
            }
            // Ending without setTransactionSuccessful rolls back, so a failed insert leaves no
            // queue entry behind.
            if (syncTable) {
                db.endTransaction();
                transactionStarted = false;
            }
            Log.d("POS_SETTINGS_DB", "insert table=" + tableName
                    + ", id=" + insertedId + ", databasePath=" + db.getPath());
            db.close();
            return insertedId;
        } catch (Exception e) {

            Date datetime = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strdate = sdf.format(datetime);
            int currentLine = new Throwable().getStackTrace()[0]
                    .getLineNumber();
            String myclass = this.toString() + ", Line :" + currentLine;
            String data = myclass + ":" + strdate + ":" + e.getMessage();
            appendLog(data);
            Log.e("POS_SETTINGS_DB", "insert failed table=" + tableName, e);
            e.printStackTrace();
            return -1;
        } finally {
            // Rolls back the open transaction when an exception skipped the normal end, for
            // example when enqueueSync throws.
            if (transactionStarted && db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Saves a sale header and all its lines atomically and returns the sale id. Each failure is
     * rethrown with the stage that failed (HEADER or LINEITEM, with the index and ids), and the
     * whole transaction rolls back. After a commit, a full WAL checkpoint pushes the sale into the
     * main database file.
     */
    @Override
    public int completeSale(Object salesHead, List<Object> salesLines) throws Exception {
        if (!(salesHead instanceof ContentValues)) {
            throw new IllegalArgumentException("Close sale failed at HEADER: invalid sale values");
        }
        if (salesLines == null || salesLines.size() == 0) {
            throw new IllegalArgumentException("Close sale failed at LINEITEM: sale has no items");
        }

        SQLiteDatabase db = getWritableDatabase();
        // Works on a copy, so removing _id and adding sync stamps never changes the caller's
        // header map.
        ContentValues sale = new ContentValues((ContentValues) salesHead);
        int saleId = 0;
        Integer existingSaleId = sale.getAsInteger("_id");
        Integer completedSaleId = existingSaleId;
        boolean committed = false;
        Log.i("PAYMENT_FLOW", "SaleTransactionBegin databasePath=" + db.getPath()
                + ", requestedSaleId=" + existingSaleId
                + ", lineCount=" + salesLines.size()
                + ", journal_mode=" + readJournalMode(db));
        db.beginTransaction();
        try {
            // Runs inside the transaction: a missing sync column throws here, and the sale rolls
            // back before anything is written.
            ensureLocalSyncSchema(db);
            existingSaleId = sale.getAsInteger("_id");
            // Updates only when the given _id is positive and the row exists. Otherwise the header
            // is inserted and gets a new id, so a stale _id from the caller is dropped rather than
            // reused.
            boolean hasSaleRow = existingSaleId != null && existingSaleId > 0
                    && rowExists(db, DatabaseContents.TABLE_SALE.toString(), existingSaleId);

            if (hasSaleRow) {
                try {
                    ensureSyncIdForExistingRow(db, DatabaseContents.TABLE_SALE.toString(), sale);
                    prepareSyncValuesForUpdate(sale);
                    int affectedRows = db.update(DatabaseContents.TABLE_SALE.toString(), sale,
                            "_id=?",
                            new String[]{String.valueOf(existingSaleId)});
                    // The WHERE clause is on the primary key, so anything other than exactly one
                    // row means the row vanished or the update failed; either way the sale is
                    // aborted.
                    if (affectedRows != 1) {
                        throw new IllegalStateException("expected 1 updated row but got " + affectedRows);
                    }
                    saleId = existingSaleId;
                    Log.i("PAYMENT_FLOW", "SaleHeaderUpdated sale_id=" + saleId
                            + ", affectedRows=" + affectedRows);
                    enqueueSync(db, DatabaseContents.TABLE_SALE.toString(), saleId, sale, "UPDATE");
                } catch (Exception header) {
                    throw new Exception("Close sale failed at HEADER sale._id="
                            + existingSaleId + ": " + safeMessage(header), header);
                }
            } else {
                try {
                    sale.remove("_id");
                    prepareSyncValuesForInsert(sale);
                    long insertedId = db.insertOrThrow(DatabaseContents.TABLE_SALE.toString(), null, sale);
                    // The generated rowid must fit in an int, because saleId and the queue
                    // record_id are ints.
                    if (insertedId <= 0 || insertedId > Integer.MAX_VALUE) {
                        throw new IllegalStateException("invalid generated sale id=" + insertedId);
                    }
                    saleId = (int) insertedId;
                    Log.i("PAYMENT_FLOW", "SaleHeaderInserted sale_id=" + saleId
                            + ", insertedRows=1");
                    enqueueSync(db, DatabaseContents.TABLE_SALE.toString(), saleId, sale, "INSERT");
                } catch (Exception header) {
                    throw new Exception("Close sale failed at HEADER sale._id="
                            + existingSaleId + ": " + safeMessage(header), header);
                }
            }
            // Kept apart from saleId for the rollback and commit logs, which run after the try has
            // left.
            completedSaleId = saleId;

            for (int i = 0; i < salesLines.size(); i++) {
                Object element = salesLines.get(i);
                if (!(element instanceof ContentValues)) {
                    throw new Exception("Close sale failed at LINEITEM index=" + i
                            + ": invalid line values");
                }
                // Each line is copied, forced onto this saleId, and updated only if its _id
                // already belongs to this same sale. A line whose _id belongs to another sale, or
                // that has no _id, is inserted as a new row. On success, the caller's element is
                // overwritten with the stored values, including the generated _id and the sync
                // fields.
                ContentValues lineItem = new ContentValues((ContentValues) element);
                Integer lineId = lineItem.getAsInteger("_id");
                lineItem.put("sale_id", saleId);
                try {
                    boolean existingLine = false;
                    if (lineId != null && lineId > 0) {
                        // Checks _id and sale_id together, so an update can never move another
                        // sale's line onto this sale.
                        existingLine = lineBelongsToSale(db, lineId, saleId);
                    }
                    if (existingLine) {
                        ensureSyncIdForExistingRow(db, DatabaseContents.TABLE_SALE_LINEITEM.toString(), lineItem);
                        prepareSyncValuesForUpdate(lineItem);
                        int affectedRows = db.update(DatabaseContents.TABLE_SALE_LINEITEM.toString(), lineItem,
                                "_id=? AND sale_id=?",
                                new String[]{String.valueOf(lineId), String.valueOf(saleId)});
                        if (affectedRows != 1) {
                            throw new IllegalStateException("expected 1 updated row but got " + affectedRows);
                        }
                        Log.i("PAYMENT_FLOW", "SaleLineItemUpdated sale_id=" + saleId
                                + ", row_id=" + lineId + ", affectedRows=" + affectedRows);
                        enqueueSync(db, DatabaseContents.TABLE_SALE_LINEITEM.toString(), lineId, lineItem, "UPDATE");
                    } else {
                        lineItem.remove("_id");
                        prepareSyncValuesForInsert(lineItem);
                        long insertedLineId = db.insertOrThrow(DatabaseContents.TABLE_SALE_LINEITEM.toString(),
                                null, lineItem);
                        if (insertedLineId <= 0 || insertedLineId > Integer.MAX_VALUE) {
                            throw new IllegalStateException("invalid generated line id=" + insertedLineId);
                        }
                        lineItem.put("_id", (int) insertedLineId);
                        Log.i("PAYMENT_FLOW", "SaleLineItemInserted sale_id=" + saleId
                                + ", row_id=" + insertedLineId + ", insertedRows=1");
                        enqueueSync(db, DatabaseContents.TABLE_SALE_LINEITEM.toString(),
                                (int) insertedLineId, lineItem, "INSERT");
                    }
                    ((ContentValues) element).clear();
                    ((ContentValues) element).putAll(lineItem);
                } catch (Exception line) {
                    throw new Exception("Close sale failed at LINEITEM index=" + i
                            + ", row_id=" + lineId
                            + ", sale_id=" + saleId + ": " + safeMessage(line), line);
                }
            }
            // Recounted once after every queue upsert for the header and the lines, inside the
            // same transaction.
            updatePendingCount(db);
            db.setTransactionSuccessful();
            committed = true;
            return saleId;
        } catch (Exception transactionError) {
            Log.e("PAYMENT_FLOW", "SaleTransactionRollback databasePath=" + db.getPath()
                    + ", sale_id=" + completedSaleId
                    + ", lineCount=" + salesLines.size()
                    + ", error=" + safeMessage(transactionError), transactionError);
            // The finally block then ends the transaction without success, which undoes the header
            // and every line written so far.
            throw transactionError;
        } finally {
            try {
                // Commits only when setTransactionSuccessful was reached, and committed mirrors
                // that, so the checkpoint runs only after a real commit.
                db.endTransaction();
                if (committed) {
                    Log.i("PAYMENT_FLOW", "SaleTransactionCommit databasePath=" + db.getPath()
                            + ", sale_id=" + completedSaleId
                            + ", lineCount=" + salesLines.size());
                    // Checkpoint errors are logged inside checkpointWalFull and not thrown, so a
                    // committed sale still returns its id.
                    checkpointWalFull(db, completedSaleId);
                }
            } catch (RuntimeException commitError) {
                Log.e("PAYMENT_FLOW", "SaleTransactionCommitFailed databasePath=" + db.getPath()
                        + ", sale_id=" + completedSaleId
                        + ", error=" + safeMessage(commitError), commitError);
                throw commitError;
            }
        }
    }

    /**
     * Returns the journal mode text for log lines, such as "wal" when write-ahead logging is
     * active; a failure yields an "<error:...>" marker instead of throwing.
     */
    private String readJournalMode(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA journal_mode", null);
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return "<unknown>";
        } catch (Exception e) {
            Log.e("POS_DATABASE", "Read journal_mode failed path=" + db.getPath(), e);
            return "<error:" + safeMessage(e) + ">";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The FULL checkpoint returns one row: a busy flag, the number of frames in the log, and how
     * many were copied into the main file. For example, busy=0 with 12 and 12 means every frame
     * was copied. The -1 defaults stay when no row comes back.
     */
    private void checkpointWalFull(SQLiteDatabase db, Integer saleId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
            int busy = -1;
            int logFrames = -1;
            int checkpointedFrames = -1;
            if (cursor.moveToFirst()) {
                busy = cursor.getInt(0);
                logFrames = cursor.getInt(1);
                checkpointedFrames = cursor.getInt(2);
            }
            Log.i("POS_DATABASE", "WalCheckpointFull path=" + db.getPath()
                    + ", sale_id=" + saleId
                    + ", busy=" + busy
                    + ", logFrames=" + logFrames
                    + ", checkpointedFrames=" + checkpointedFrames
                    + ", journal_mode=" + readJournalMode(db));
            // A busy result is only a warning; the sale is already committed and the rest of the
            // log is checkpointed later.
            if (busy != 0) {
                Log.w("POS_DATABASE", "WalCheckpointFull could not checkpoint every frame because another connection is busy. sale_id=" + saleId);
            }
        } catch (Exception e) {
            Log.e("POS_DATABASE", "WalCheckpointFull failed after committed sale_id=" + saleId
                    + ", path=" + db.getPath(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A SELECT 1 with LIMIT 1 answers existence without reading the row; the id is bound as an
     * argument.
     */
    private boolean rowExists(SQLiteDatabase db, String tableName, int rowId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT 1 FROM " + tableName + " WHERE _id=? LIMIT 1",
                    new String[]{String.valueOf(rowId)});
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The line must match both _id and sale_id, so an id from another sale returns false.
     */
    private boolean lineBelongsToSale(SQLiteDatabase db, int lineId, int saleId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT 1 FROM sale_lineitem WHERE _id=? AND sale_id=? LIMIT 1",
                    new String[]{String.valueOf(lineId), String.valueOf(saleId)});
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Falls back to the exception's class name when the message is null or blank: a
     * NullPointerException without a message gives "NullPointerException".
     */
    private String safeMessage(Throwable throwable) {
        if (throwable == null) {
            return "unknown error";
        }
        String message = throwable.getMessage();
        return message != null && message.trim().length() != 0
                ? message : throwable.getClass().getSimpleName();
    }

    /**
     * Updates the row whose _id matches and, when none does, inserts with CONFLICT_REPLACE. It
     * returns the number of updated rows, 1 for a successful insert, or 0 when the insert fails or
     * anything throws. For tracked tables, the row write, the queue entry and the pending count
     * share one transaction.
     */
    @Override
    public int upsertById(String tableName, Object object) {
        SQLiteDatabase db = null;
        ContentValues cont = (ContentValues) object;
        // A missing _id becomes the text "null". The update then matches nothing, and the insert
        // below records its generated id as the queue record_id.
        String rowId = String.valueOf(cont.get("_id"));
        boolean transactionStarted = false;
        try {
            db = getWritableDatabase();
            // Also verifies the sync columns, so a schema problem throws here and the method
            // returns 0.
            ensureLocalSyncSchema(db);
            boolean syncTable = isSyncTrackedTable(tableName);
            if (syncTable) {
                // When no row has this _id yet, the stored row_version reads as 0, so the row is
                // written with version 1 and a new UUID sync_id.
                ensureSyncIdForExistingRow(db, tableName, cont);
                prepareSyncValuesForUpdate(cont);
            }
            if (syncTable) {
                db.beginTransaction();
                transactionStarted = true;
            }
            File dbFile = new File(db.getPath());
            Log.d("POS_SETTINGS_DB", "databasePath=" + db.getPath()
                    + ", exists=" + dbFile.exists() + ", size=" + dbFile.length()
                    + ", version=" + db.getVersion());
            logTableSchema(db, tableName);

            int affectedRows = db.update(tableName, cont, " _id = ?",
                    new String[]{rowId});
            Log.d("POS_SETTINGS_DB", "upsert update table=" + tableName
                    + ", id=" + rowId + ", affectedRows=" + affectedRows);
            if (affectedRows > 0) {
                if (syncTable) {
                    Log.d("POS_SYNC", "ProductSavedLocal table=" + tableName
                            + ", id=" + rowId + ", sync_id=" + cont.getAsString(COL_SYNC_ID));
                    enqueueSync(db, tableName, parseIntOrZero(rowId), cont, "UPDATE");
                    updatePendingCount(db);
                    db.setTransactionSuccessful();
                }
                // Returning here still runs the finally block, which ends the transaction; because
                // success was set for tracked tables, that commits.
                return affectedRows;
            }

            // REPLACE deletes any existing row that conflicts on a unique key, such as the same
            // _id, and inserts this one. It returns the new rowid, or -1 on failure.
            long insertedId = db.insertWithOnConflict(tableName, null, cont,
                    SQLiteDatabase.CONFLICT_REPLACE);
            // The queue entry gets the rowid SQLite chose, which also covers a caller that sent no
            // _id.
            if (syncTable && insertedId >= 0) {
                Log.d("POS_SYNC", "ProductSavedLocal table=" + tableName
                        + ", id=" + rowId + ", sync_id=" + cont.getAsString(COL_SYNC_ID));
                enqueueSync(db, tableName, (int) insertedId, cont, "INSERT");
                updatePendingCount(db);
                db.setTransactionSuccessful();
            }
            Log.d("POS_SETTINGS_DB", "upsert insertOrReplace table=" + tableName
                    + ", id=" + rowId + ", insertedId=" + insertedId);
            return insertedId >= 0 ? 1 : 0;
        } catch (Exception e) {
            Date datetime = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strdate = sdf.format(datetime);
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + currentLine;
            String data = myclass + ":" + strdate + ":" + e.getClass().getSimpleName()
                    + ":" + e.getMessage();
            appendLog(data);
            // only column names are logged; values may hold passcodes or bot tokens
            Log.e("POS_SETTINGS_DB", "upsert failed table=" + tableName
                    + ", id=" + rowId + ", columns=" + cont.keySet(), e);
            return 0;
        } finally {
            if (transactionStarted && db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Logs each column's name and declared type for the table about to be written; errors are only
     * logged.
     */
    private void logTableSchema(SQLiteDatabase db, String tableName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            while (cursor.moveToNext()) {
                Log.d("POS_SETTINGS_DB", "schema table=" + tableName
                        + ", column=" + cursor.getString(cursor.getColumnIndex("name"))
                        + ", type=" + cursor.getString(cursor.getColumnIndex("type")));
            }
        } catch (Exception e) {
            Log.e("POS_SETTINGS_DB", "schema log failed table=" + tableName, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Updates the row whose _id matches. For a tracked table, it queues an UPDATE in the same
     * transaction. It returns true only when at least one row changed. A tracked update that
     * matches nothing ends its transaction uncommitted, and no queue entry is written.
     */
    @Override
    public boolean update(String tableName, Object object) {
        SQLiteDatabase sqliteDatabase = null;
        boolean transactionStarted = false;
        try {
            sqliteDatabase = this.getWritableDatabase();

            ContentValues cont = (ContentValues) object;
            boolean syncTable = isSyncTrackedTable(tableName);
            if (syncTable) {
                ensureSyncIdForExistingRow(sqliteDatabase, tableName, cont);
                prepareSyncValuesForUpdate(cont);
            }
            if (syncTable) {
                sqliteDatabase.beginTransaction();
                transactionStarted = true;
            }
            // An absent _id becomes the text "null", which matches no row, so the call returns
            // false.
            String[] id = {""
                    + cont.get("_id")};
            int affectedRows = sqliteDatabase.update(tableName,
                    cont, " _id = ?", id);
            if (syncTable && affectedRows > 0) {
                Log.d("POS_SYNC", "ProductSavedLocal table=" + tableName
                        + ", id=" + id[0] + ", sync_id=" + cont.getAsString(COL_SYNC_ID));
                enqueueSync(sqliteDatabase, tableName, parseIntOrZero(id[0]), cont, "UPDATE");
                updatePendingCount(sqliteDatabase);
                sqliteDatabase.setTransactionSuccessful();
            }
            if (syncTable) {
                sqliteDatabase.endTransaction();
                transactionStarted = false;
            }

            Log.d("POS_SETTINGS_DB", "update table=" + tableName
                    + ", id=" + id[0] + ", affectedRows=" + affectedRows);
            return affectedRows > 0;

        } catch (Exception e) {
            Date datetime = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strdate = sdf.format(datetime);
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + currentLine;
            String data = myclass + ":" + strdate + ":" + e.getMessage();
            appendLog(data);
            Log.e("POS_SETTINGS_DB", "update failed table=" + tableName, e);
            e.printStackTrace();
            return false;
        } finally {
            if (transactionStarted && sqliteDatabase != null && sqliteDatabase.inTransaction()) {
                sqliteDatabase.endTransaction();
            }
        }
    }

    /**
     * Same as the three-argument form, with UPDATE as the queued operation.
     */
    @Override
    public int updateAndQueue(String tableName, Object object) throws Exception {
        return updateAndQueue(tableName, object, "UPDATE");
    }

    /**
     * Stricter than update: it rejects an _id that is missing, empty, 0 or -1 before opening the
     * database. It always uses a transaction, even for untracked tables, and throws when no row
     * changed instead of returning false. Every error is rethrown to the caller after the
     * rollback.
     */
    @Override
    public int updateAndQueue(String tableName, Object object, String operation) throws Exception {
        SQLiteDatabase sqliteDatabase = null;
        boolean transactionStarted = false;
        ContentValues cont = (ContentValues) object;
        String id = String.valueOf(cont.get("_id"));
        // String.valueOf turns a missing _id into "null", which is why that text is checked. A
        // ContentValues without _id fails here with IllegalArgumentException.
        if (id == null || id.length() == 0 || "null".equals(id) || "0".equals(id) || "-1".equals(id)) {
            throw new IllegalArgumentException("Invalid product ID for update. ID=" + id);
        }
        try {
            sqliteDatabase = getWritableDatabase();
            boolean syncTable = isSyncTrackedTable(tableName);
            if (syncTable) {
                ensureSyncIdForExistingRow(sqliteDatabase, tableName, cont);
                prepareSyncValuesForUpdate(cont);
            }
            sqliteDatabase.beginTransaction();
            transactionStarted = true;
            Log.d("POS_SYNC", "ProductUpdateStarted table=" + tableName
                    + ", id=" + id + ", sync_id=" + cont.getAsString(COL_SYNC_ID)
                    + ", barcode=" + cont.getAsString("barcode"));
            int affectedRows = sqliteDatabase.update(tableName, cont,
                    " _id = ?", new String[]{id});
            Log.d("POS_SYNC", "ProductUpdateAffectedRows table=" + tableName
                    + ", id=" + id + ", affectedRows=" + affectedRows);
            if (affectedRows <= 0) {
                // Throwing here, not returning 0, lets the finally block roll back, and tells the
                // caller the save did not happen.
                throw new IllegalStateException("Product update affected 0 rows. ID=" + id);
            }
            if (syncTable) {
                Log.d("POS_SYNC", "SyncQueueUpsertStarted table=" + tableName
                        + ", id=" + id + ", sync_id=" + cont.getAsString(COL_SYNC_ID));
                // The caller's operation is queued as given, except that enqueueSync keeps a
                // pending DELETE_IMAGE over a plain UPDATE.
                enqueueSync(sqliteDatabase, tableName, parseIntOrZero(id), cont, operation);
                updatePendingCount(sqliteDatabase);
                Log.d("POS_SYNC", "SyncQueueUpsertCompleted table=" + tableName
                        + ", id=" + id + ", pending=" + getPendingCount(sqliteDatabase));
            }
            sqliteDatabase.setTransactionSuccessful();
            Log.d("POS_SYNC", "ProductTransactionCommitted table=" + tableName
                    + ", id=" + id);
            return affectedRows;
        } catch (Exception e) {
            Log.e("POS_SYNC", "ProductSaveFailed table=" + tableName
                    + ", id=" + id + ", values=" + cont.toString(), e);
            throw e;
        } finally {
            if (transactionStarted && sqliteDatabase != null && sqliteDatabase.inTransaction()) {
                sqliteDatabase.endTransaction();
            }
        }
    }

    /**
     * Tracked tables are soft-deleted: is_deleted is set to 1 with fresh sync stamps, and a DELETE
     * is queued in one transaction. Other tables lose the row outright. It returns true unless an
     * exception occurs, even when no row had this id.
     */
    @Override
    public boolean delete(String tableName, int id) {
        SQLiteDatabase sqliteDatabase = null;
        boolean transactionStarted = false;
        try {
            sqliteDatabase = this.getWritableDatabase();
            if (isSyncTrackedTable(tableName)) {
                sqliteDatabase.beginTransaction();
                transactionStarted = true;
                ContentValues content = new ContentValues();
                content.put("_id", id);
                content.put(COL_IS_DELETED, 1);
                // The content holds only _id and is_deleted, so the stored sync_id and row_version
                // are loaded here. The DELETE therefore carries the same sync_id as earlier writes
                // and merges with any PENDING queue entry for it.
                ensureSyncIdForExistingRow(sqliteDatabase, tableName, content);
                prepareSyncValuesForUpdate(content);
                int affected = sqliteDatabase.update(tableName, content,
                        " _id = ?", new String[]{"" + id});
                if (affected > 0) {
                    enqueueSync(sqliteDatabase, tableName, id, content, "DELETE");
                    updatePendingCount(sqliteDatabase);
                    sqliteDatabase.setTransactionSuccessful();
                }
                sqliteDatabase.endTransaction();
                transactionStarted = false;
            } else {
                sqliteDatabase.delete(tableName, " _id = ?",
                        new String[]{"" + id});
            }
        } catch (Exception e) {
            Date datetime = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strdate = sdf.format(datetime);
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + currentLine;
            String data = myclass + ":" + strdate + ":" + e.getMessage();
            appendLog(data);
            e.printStackTrace();
            return false;
        } finally {
            if (transactionStarted && sqliteDatabase != null && sqliteDatabase.inTransaction()) {
                sqliteDatabase.endTransaction();
            }
        }

        return true;
    }

    /**
     * Runs one SQL statement that returns no rows, for example DDL or a bulk UPDATE. It returns
     * false after logging when the statement fails.
     */
    @Override
    public boolean execute(String sql) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(sql);

        } catch (Exception e) {
            Date datetime = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strdate = sdf.format(datetime);
            int currentLine = new Throwable().getStackTrace()[0]
                    .getLineNumber();
            String myclass = this.toString() + ", Line :" + currentLine;
            String data = myclass + ":" + strdate + ":" + e.getMessage();
            appendLog(data);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The six tables whose writes carry sync columns and queue entries. Names match exactly, so
     * any other spelling of a table name falls through to the untracked path.
     */
    private boolean isSyncTrackedTable(String tableName) {
        return DatabaseContents.TABLE_PRODUCT_CATALOG.toString().equals(tableName)
                || DatabaseContents.TABLE_STOCK.toString().equals(tableName)
                || DatabaseContents.TABLE_OUT.toString().equals(tableName)
                || DatabaseContents.TABLE_SALE.toString().equals(tableName)
                || DatabaseContents.TABLE_SALE_LINEITEM.toString().equals(tableName)
                || DatabaseContents.TABLE_CUSTOMER.toString().equals(tableName);
    }

    /**
     * Keeps a non-empty sync_id the caller passed, so a row arriving with its own id keeps it
     * across devices; otherwise it makes a random UUID. A new row without a row_version then
     * stores 1.
     */
    private void prepareSyncValuesForInsert(ContentValues content) {
        if (!content.containsKey(COL_SYNC_ID) || content.getAsString(COL_SYNC_ID) == null
                || content.getAsString(COL_SYNC_ID).length() == 0) {
            content.put(COL_SYNC_ID, UUID.randomUUID().toString());
        }
        prepareSyncValuesForUpdate(content);
    }

    /**
     * The sync_id is taken from content first, then from the stored row, and otherwise a new UUID
     * is made. A lookup error is logged and also leads to a new UUID, so a row with an empty
     * stored sync_id gets one on its first write. A row_version the caller did not pass is read
     * from the stored row (0 when there is none), so the write counts on from it.
     */
    private void ensureSyncIdForExistingRow(SQLiteDatabase db, String tableName, ContentValues content) {
        // The MAX in IFNULL(MAX(...), 0) always returns one row, so the lookup yields 0 when the
        // _id does not exist instead of failing. Example: a stored row_version of 4 is loaded
        // here, and prepareSyncValuesForUpdate then stores 5.
        if (!content.containsKey(COL_ROW_VERSION)) {
            content.put(COL_ROW_VERSION, DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(" + COL_ROW_VERSION
                    + "), 0) FROM " + tableName + " WHERE _id = ?", new String[]{String.valueOf(content.get("_id"))}));
        }
        // A non-empty sync_id from the caller is kept as it is, with no lookup.
        if (content.containsKey(COL_SYNC_ID) && content.getAsString(COL_SYNC_ID) != null
                && content.getAsString(COL_SYNC_ID).length() > 0) {
            return;
        }
        String id = String.valueOf(content.get("_id"));
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT " + COL_SYNC_ID + " FROM " + tableName
                    + " WHERE _id = ?", new String[]{id});
            if (cursor.moveToFirst()) {
                String syncId = cursor.getString(0);
                if (syncId != null && syncId.length() > 0) {
                    content.put(COL_SYNC_ID, syncId);
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("POS_SYNC", "load sync_id failed table=" + tableName + ", id=" + id, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        content.put(COL_SYNC_ID, UUID.randomUUID().toString());
    }

    /**
     * Stamps every tracked write with the local time, this device's ANDROID_ID and PENDING status.
     * An update that does not pass is_deleted stores 0.
     */
    private void prepareSyncValuesForUpdate(ContentValues content) {
        content.put(COL_UPDATED_AT, nowSql());
        content.put(COL_UPDATED_BY, getDeviceSyncId());
        content.put(COL_SYNC_STATUS, "PENDING");
        if (!content.containsKey(COL_IS_DELETED)) {
            content.put(COL_IS_DELETED, 0);
        }
        // row_version counts on from the caller's values, which the update paths fill from the
        // stored row: row_version 4 stores 5. A new row stores 1.
        Integer currentVersion = content.getAsInteger(COL_ROW_VERSION);
        content.put(COL_ROW_VERSION, currentVersion == null ? 1 : currentVersion + 1);
    }

    /**
     * Keeps at most one PENDING queue row per table and sync_id. When one exists, it is
     * overwritten with the latest row_data and operation. Otherwise a new row is inserted. An
     * INSERT followed by two UPDATEs before a push leaves a single row whose operation is UPDATE
     * and whose row_data holds the last values.
     */
    private void enqueueSync(SQLiteDatabase db, String tableName, int recordId, ContentValues content, String operation) throws Exception {
        Log.d("POS_SYNC", "QueueInsertStarted table=" + tableName
                + ", recordId=" + recordId
                + ", sync_id=" + content.getAsString(COL_SYNC_ID)
                + ", operation=" + operation);
        String pendingOperation = pendingQueueOperation(db, tableName, content.getAsString(COL_SYNC_ID));
        // A pending DELETE_IMAGE is not replaced by a later plain UPDATE, so the image removal
        // still reaches the queue consumer; any other pending operation is overwritten.
        if ("DELETE_IMAGE".equals(pendingOperation) && "UPDATE".equals(operation)) {
            operation = pendingOperation;
        }
        ContentValues queue = new ContentValues();
        queue.put("table_name", tableName);
        queue.put("record_id", recordId);
        queue.put("sync_id", content.getAsString(COL_SYNC_ID));
        queue.put("operation", operation);
        queue.put("row_data", toJson(content));
        queue.put("sync_status", "PENDING");
        queue.put("updated_at", nowSql());
        int rows = db.update(DatabaseContents.TABLE_SYNC_QUEUE.toString(), queue,
                "table_name=? AND sync_id=? AND sync_status='PENDING'",
                new String[]{tableName, content.getAsString(COL_SYNC_ID)});
        // Holds the number of updated queue rows, or the new queue id; only a -1 from the insert
        // counts as failure.
        long queueId = rows > 0 ? rows : db.insert(DatabaseContents.TABLE_SYNC_QUEUE.toString(), null, queue);
        if (queueId < 0) {
            throw new IllegalStateException("Sync queue upsert failed. table=" + tableName
                    + ", recordId=" + recordId + ", sync_id=" + content.getAsString(COL_SYNC_ID));
        }
        Log.d("POS_SYNC", "QueueInsertCompleted table=" + tableName
                + ", queueId=" + queueId + ", pending=" + getPendingCount(db));
    }

    /**
     * Returns the operation of the PENDING queue row for this table and sync_id, or "" when there
     * is none.
     */
    private String pendingQueueOperation(SQLiteDatabase db, String tableName, String syncId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT operation FROM sync_queue "
                            + "WHERE table_name=? AND sync_id=? AND sync_status='PENDING' LIMIT 1",
                    new String[]{tableName, syncId});
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Every key is written, and a null value becomes JSONObject.NULL, so a column cleared to NULL
     * still appears in row_data as an explicit null.
     */
    private String toJson(ContentValues content) throws Exception {
        JSONObject json = new JSONObject();
        for (String key : content.keySet()) {
            Object value = content.get(key);
            json.put(key, value == null ? JSONObject.NULL : value);
        }
        return json.toString();
    }

    /**
     * Recounts from sync_queue rather than adding one, so pending_count matches the queue even
     * when enqueueSync merged into an existing row.
     */
    private void updatePendingCount(SQLiteDatabase db) {
        db.execSQL("UPDATE sync_state SET pending_count = "
                + "(SELECT COUNT(*) FROM sync_queue WHERE sync_status = 'PENDING'), "
                + "updated_at = CURRENT_TIMESTAMP WHERE name = 'default'");
        Log.d("POS_SYNC", "QueuePendingCount: " + getPendingCount(db));
    }

    private int getPendingCount(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM sync_queue WHERE sync_status = 'PENDING'", null);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Used for queue record ids: text that is not an integer, such as "null" from a missing _id,
     * becomes 0.
     */
    private int parseIntOrZero(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * ANDROID_ID identifies this device to sync as the updated_by value.
     */
    private String getDeviceSyncId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Device local time with milliseconds in yyyy-MM-dd HH:mm:ss.SSS form, which sorts as text in
     * time order. The CURRENT_TIMESTAMP column defaults are UTC, not local time.
     */
    private String nowSql() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

}

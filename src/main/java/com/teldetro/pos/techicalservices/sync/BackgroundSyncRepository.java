/*
 * Keeps the local SQLite side of a background sync: an app_setting switch, one sync_state row
 * named 'default' that holds status text, pull cursors and initial-sync progress, and a sync_queue
 * of per-record change rows that move from PENDING to PROCESSING to SYNCED, with FAILED and
 * SUPERSEDED as other outcomes. The push side reads pending queue rows, loads the local row each
 * one points at, marks the batch processing, and then marks it synced or failed. Many of these
 * writes finish by recounting pending_count in sync_state. The pull side applies server rows one
 * by one inside a single committed transaction, counting per-row errors, and advances the
 * server-version cursor only up to the first row that failed. Product rows get extra image
 * handling and a read-back check, and sale documents have their own repair and marking paths that
 * keep the local sync_status in step with the queue.
 */
package com.teldetro.pos.techicalservices.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.teldetro.pos.techicalservices.AndroidDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Every method opens its handle from the one shared helper. Methods that make several writes wrap
 * them in a transaction, while single-statement writers such as setSetting and markQueueItemSynced
 * run without one. The private helpers take the caller's SQLiteDatabase so their reads see the
 * caller's uncommitted changes.
 */
public class BackgroundSyncRepository {
    /**
     * Tag used by logEvent for logcat output; the sale, product-field and image paths log under
     * their own literal tags instead.
     */
    private static final String TAG = "POS_SYNC";
    /** The status of a sync run that failed, shown on the sync screen. */
    static final String STATUS_FAILED = "\u0e0b\u0e34\u0e07\u0e01\u0e4c\u0e44\u0e21\u0e48\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08";
    /**
     * Counts returned by applyProductCatalogBaseline. mismatches counts fields, not rows, so one
     * product whose read-back differs in three columns adds 3 here while still adding 1 to updated
     * or inserted. errors includes rows that had no _id and rows whose write threw.
     */
    public static class ProductBaselineResult {
        public int inserted;
        public int updated;
        public int mismatches;
        public int errors;

        /**
         * A row that was written but failed the read-back comparison still counts as a success
         * here, because mismatches and errors are not subtracted.
         */
        public int successCount() { return inserted + updated; }
        public String summary() {
            return "INSERT=" + inserted + " UPDATE=" + updated +
                    " MISMATCH=" + mismatches + " ERROR=" + errors;
        }
    }

    /**
     * Counts and the new pull cursor returned by applyRowsFromServerDetailed. skipped counts rows
     * that PullApplyPolicy told the code to leave alone, and errors counts rows whose apply threw.
     */
    public static class ApplyRowsResult {
        public int inserted;
        public int updated;
        public int skipped;
        public int errors;
        public long maxServerVersion;

        /**
         * The cursor starts at the stored version, so a result for an empty or wholly failed batch
         * hands back the unchanged cursor rather than 0.
         */
        ApplyRowsResult(long baseVersion) { maxServerVersion = baseVersion; }
        public int successCount() { return inserted + updated; }
    }

    private final AndroidDatabase dbHelper;

    /**
     * The helper is built from the application context, so it does not keep the passed-in Context
     * (for example an Activity) alive.
     */
    public BackgroundSyncRepository(Context context) {
        dbHelper = new AndroidDatabase(context.getApplicationContext());
    }

    /**
     * Only the exact stored string "1" reads as enabled; a missing row, a null value, "0" or any
     * other text all give false.
     */
    public boolean isSyncEnabled() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT setting_value FROM app_setting WHERE setting_key='sync_enabled'", null);
            if (!c.moveToFirst()) return false;
            return "1".equals(c.getString(0));
        } finally {
            close(c);
        }
    }

    /**
     * This uses update, not an upsert, so it changes only an existing sync_enabled row; the status
     * text is written through setState in either case.
     */
    public void setSyncEnabled(boolean enabled) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("setting_key", "sync_enabled");
        values.put("setting_value", enabled ? "1" : "0");
        values.put("updated_at", nowSql());
        db.update("app_setting", values, "setting_key=?", new String[]{"sync_enabled"});
        // The status text is chosen by the flag, last_error is cleared, and last_sync_at stays as
        // it is because pulled is false.
        setState(enabled ? "\u0e23\u0e2d\u0e0b\u0e34\u0e07\u0e01\u0e4c" : "\u0e1b\u0e34\u0e14 Sync", "", false);
    }

    /**
     * A missing key and a stored null both come back as "", so callers cannot tell them apart.
     */
    public String getSetting(String key) {
        Cursor c = null;
        try {
            c = dbHelper.getReadableDatabase().rawQuery("SELECT setting_value FROM app_setting WHERE setting_key=? LIMIT 1", new String[]{key});
            return c.moveToFirst() ? safe(c.getString(0), "") : "";
        } finally {
            close(c);
        }
    }

    /**
     * This upserts through CONFLICT_REPLACE: when the insert collides with a uniqueness
     * constraint, the existing row is replaced as a whole rather than merged, and updated_at is
     * reset with it.
     */
    public void setSetting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("setting_key", key);
        values.put("setting_value", value);
        values.put("updated_at", nowSql());
        dbHelper.getWritableDatabase().insertWithOnConflict("app_setting", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * If there is no 'default' state row, the SyncStatus defaults are returned, apart from
     * enabled. Columns are read by position, so reordering the SELECT list means reordering the
     * getters below.
     */
    public SyncStatus getStatus() {
        SyncStatus status = new SyncStatus();
        status.enabled = isSyncEnabled();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT status,last_sync_at,last_error,pending_count,schema_version,schema_ready_tables,schema_skipped_tables,schema_last_error,last_pushed_count,last_pulled_count,initial_sync_status,initial_sync_table,initial_sync_pushed,initial_sync_total FROM sync_state WHERE name='default'", null);
            if (c.moveToFirst()) {
                status.status = safe(c.getString(0), status.status);
                status.lastSyncAt = safe(c.getString(1), "");
                status.lastError = safe(c.getString(2), "");
                status.pendingCount = c.getInt(3);
                status.schemaVersion = c.getInt(4);
                status.schemaReadyTables = safe(c.getString(5), "");
                status.schemaSkippedTables = safe(c.getString(6), "");
                status.schemaLastError = safe(c.getString(7), "");
                status.pushedCount = c.getInt(8);
                status.pulledCount = c.getInt(9);
                status.initialSyncStatus = safe(c.getString(10), "");
                status.initialSyncTable = safe(c.getString(11), "");
                status.initialSyncPushed = c.getInt(12);
                status.initialSyncTotal = c.getInt(13);
            }
        } finally {
            close(c);
        }
        return status;
    }

    /**
     * Counts only PENDING rows, so a batch marked PROCESSING drops out of this number while it is
     * in flight, and FAILED or SUPERSEDED rows are never included.
     */
    public int pendingCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(*) FROM sync_queue WHERE sync_status='PENDING'", null);
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            close(c);
        }
    }

    public int pendingCount(String tableName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT COUNT(*) FROM sync_queue WHERE table_name=? AND sync_status='PENDING'",
                    new String[]{tableName});
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            close(c);
        }
    }

    /**
     * Rebuilds the queue for sale and sale_lineitem. Without force it does nothing and returns the
     * current pending count whenever any such row is already pending, so the repair runs only when
     * nothing is queued or the caller insists. The return value is the pending count after the
     * repair.
     */
    public int repairSalePendingQueues(boolean force) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // These counts go through the public methods before the transaction begins, so they
        // reflect committed data only.
        int beforePending = pendingCount("sale") + pendingCount("sale_lineitem");
        if (!force && beforePending > 0) return beforePending;
        db.beginTransaction();
        Cursor c = null;
        try {
            // Supersede unfinished queue rows that have a newer queue row for the same record.
            db.execSQL(
                    "UPDATE sync_queue SET sync_status='SUPERSEDED', updated_at=CURRENT_TIMESTAMP " +
                            "WHERE table_name IN ('sale','sale_lineitem') " +
                            "AND sync_status IN ('PENDING','PROCESSING','FAILED') " +
                            "AND EXISTS (SELECT 1 FROM sync_queue newer " +
                            "WHERE newer.table_name=sync_queue.table_name " +
                            "AND newer.record_id=sync_queue.record_id " +
                            "AND newer._id>sync_queue._id)");
            // Each local sale or line-item row that is not SYNCED gets its newest queue row reset
            // to PENDING, or a new queue row if it has none; a NULL sync_status counts as pending.
            // Example: sale 7 has queue rows 10 (FAILED) and 12 (SYNCED). The statement above
            // marks 10 SUPERSEDED because 12 is newer, and if sale 7 is still unsynced locally,
            // row 12 is rewritten to PENDING with retry_count 0.
            for (String tableName : new String[]{"sale", "sale_lineitem"}) {
                c = db.rawQuery("SELECT _id FROM " + q(tableName) +
                        " WHERE IFNULL(sync_status,'PENDING')<>'SYNCED' ORDER BY _id", null);
                while (c.moveToNext()) {
                    ensureRecoveryQueue(db, tableName, c.getInt(0),
                            "Recovered by sale sync pending preflight");
                }
                // The cursor is closed and nulled for each table so the next table's query does
                // not leak it and the finally block does not close it a second time.
                close(c);
                c = null;
            }
            updatePendingCount(db);
            // These counts use the transaction's own db, so they include the superseding and
            // recovery writes that are not yet committed.
            int afterPending = pendingCount(db, "sale") + pendingCount(db, "sale_lineitem");
            Log.i("POS_SALE_SYNC", "PendingQueueRepaired force=" + force
                    + ", saleCount=" + countRows(db, "sale")
                    + ", salePending=" + pendingCount(db, "sale")
                    + ", lineitemCount=" + countRows(db, "sale_lineitem")
                    + ", lineitemPending=" + pendingCount(db, "sale_lineitem"));
            db.setTransactionSuccessful();
            return afterPending;
        } finally {
            close(c);
            db.endTransaction();
        }
    }

    /**
     * This is the numeric pull cursor. It is 0 when the state row is missing, which makes the next
     * pull start from the beginning.
     */
    public long lastServerVersion() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT last_server_version FROM sync_state WHERE name='default'", null);
            return c.moveToFirst() ? c.getLong(0) : 0L;
        } finally {
            close(c);
        }
    }

    public String lastServerRowVersion() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT last_server_rowversion FROM sync_state WHERE name='default'", null);
            return c.moveToFirst() ? safe(c.getString(0), "") : "";
        } finally {
            close(c);
        }
    }

    /**
     * The error text goes on every PENDING row, but retry_count rises only on the lowest max ids.
     * Example: with 8 pending rows and max 5, all 8 get the message and the first 5 by _id get +1.
     * The status stays PENDING even past five retries, but getPendingQueue stops returning rows
     * once retry_count reaches 5.
     */
    public void markBatchFailed(String error, int max) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("last_error", error);
        values.put("updated_at", nowSql());
        db.update("sync_queue", values, "sync_status='PENDING'", null);
        db.execSQL("UPDATE sync_queue SET retry_count = retry_count + 1 WHERE _id IN (SELECT _id FROM sync_queue WHERE sync_status='PENDING' ORDER BY _id LIMIT " + max + ")");
        updatePendingCount(db);
        setState(STATUS_FAILED, error, false);
    }

    /**
     * pending_count is recounted as part of the same update. A null error is stored as "", and
     * last_sync_at is stamped only when pulled is true.
     */
    public void setState(String status, String error, boolean pulled) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("last_error", error == null ? "" : error);
        values.put("pending_count", pendingCount(db));
        values.put("updated_at", nowSql());
        if (pulled) values.put("last_sync_at", nowSql());
        db.update("sync_state", values, "name=?", new String[]{"default"});
    }

    /**
     * This does the same as setState and also records the push and pull totals of the run.
     * updateSyncAt controls whether last_sync_at moves.
     */
    public void setRunState(String status, String error, int pushed, int pulled, boolean updateSyncAt) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("last_error", error == null ? "" : error);
        values.put("pending_count", pendingCount(db));
        values.put("last_pushed_count", pushed);
        values.put("last_pulled_count", pulled);
        values.put("updated_at", nowSql());
        if (updateSyncAt) values.put("last_sync_at", nowSql());
        db.update("sync_state", values, "name=?", new String[]{"default"});
    }

    /**
     * The visible status is the caller's message when it is non-empty, and otherwise "Initial
     * Sync: " followed by the status code. last_pulled_count is forced to 0, and
     * initial_sync_completed_at is stamped only when the status is exactly "COMPLETED".
     */
    public void setInitialSyncState(String sessionId, String status, String tableName,
                                    int pushed, int total, String message, String error) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", message == null || message.isEmpty() ? "Initial Sync: " + status : message);
        values.put("last_error", error == null ? "" : error);
        values.put("pending_count", pendingCount(db));
        values.put("last_pushed_count", pushed);
        values.put("last_pulled_count", 0);
        values.put("initial_sync_session_id", sessionId);
        values.put("initial_sync_status", status);
        values.put("initial_sync_table", tableName == null ? "" : tableName);
        values.put("initial_sync_pushed", pushed);
        values.put("initial_sync_total", total);
        if ("COMPLETED".equals(status)) values.put("initial_sync_completed_at", nowSql());
        values.put("updated_at", nowSql());
        db.update("sync_state", values, "name=?", new String[]{"default"});
    }

    /**
     * Records resume progress during the push phase. The phase is fixed to PUSH_CLIENT_TO_SERVER
     * and the error is cleared. lastLocalId is what initialSyncLastLocalId later returns, so a
     * restarted run can continue after that local _id.
     */
    public void updateInitialSyncCheckpoint(String sessionId, String tableName, int lastLocalId,
                                            int pushed, int total, String message) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", message == null ? "" : message);
        values.put("last_error", "");
        values.put("pending_count", pendingCount(db));
        values.put("last_pushed_count", pushed);
        values.put("last_pulled_count", 0);
        values.put("initial_sync_session_id", sessionId);
        values.put("initial_sync_status", "PUSH_CLIENT_TO_SERVER");
        values.put("initial_sync_table", tableName == null ? "" : tableName);
        values.put("initial_sync_pushed", pushed);
        values.put("initial_sync_total", total);
        values.put("initial_sync_last_local_id", lastLocalId);
        values.put("updated_at", nowSql());
        db.update("sync_state", values, "name=?", new String[]{"default"});
    }

    /**
     * This and the following readers of initial-sync state return "" or 0 when the state row is
     * missing, which a resuming caller sees the same as a fresh start.
     */
    public String initialSyncSessionId() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT initial_sync_session_id FROM sync_state WHERE name='default'", null);
            return c.moveToFirst() ? safe(c.getString(0), "") : "";
        } finally {
            close(c);
        }
    }

    public String initialSyncStatus() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT initial_sync_status FROM sync_state WHERE name='default'", null);
            return c.moveToFirst() ? safe(c.getString(0), "") : "";
        } finally {
            close(c);
        }
    }

    public int initialSyncLastLocalId() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT initial_sync_last_local_id FROM sync_state WHERE name='default'", null);
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            close(c);
        }
    }

    public int initialSyncPushedCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT initial_sync_pushed FROM sync_state WHERE name='default'", null);
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            close(c);
        }
    }

    public int initialSyncTotalCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT initial_sync_total FROM sync_state WHERE name='default'", null);
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            close(c);
        }
    }

    /**
     * Passes a null row version, so the stored last_server_rowversion is kept.
     */
    public void commitSuccessfulSync(long newVersion, int pushed, int pulled) {
        commitSuccessfulSync(newVersion, null, pushed, pulled);
    }

    /**
     * Records a successful run in one update: the new pull cursor, a fresh last_sync_at, the
     * success status text, a cleared error and a recounted pending_count.
     */
    public void commitSuccessfulSync(long newPullCursor, String serverRowVersion, int pushed, int pulled) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("last_server_version", newPullCursor);
            // Only null leaves the stored row version untouched; an empty string would overwrite
            // it with "".
            if (serverRowVersion != null) values.put("last_server_rowversion", serverRowVersion);
            values.put("last_sync_at", nowSql());
            values.put("status", "\u0e0b\u0e34\u0e07\u0e01\u0e4c\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08");
            values.put("last_error", "");
            values.put("pending_count", pendingCount(db));
            values.put("last_pushed_count", pushed);
            values.put("last_pulled_count", pulled);
            values.put("updated_at", nowSql());
            db.update("sync_state", values, "name=?", new String[]{"default"});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<ContentValues> getPendingProductCatalogQueue(int limit) {
        return getPendingQueue("product_catalog", limit);
    }

    /**
     * Returns the oldest pending rows for one table, with rows at five or more retries left out
     * even if their status is still PENDING. Only the five queue columns are returned; the record
     * itself is loaded separately through getLocalRowForQueue. The limit is placed directly into
     * the SQL, and in SQLite a negative LIMIT means no upper bound.
     */
    public List<ContentValues> getPendingQueue(String tableName, int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        List<ContentValues> rows = new ArrayList<>();
        try {
            c = db.rawQuery(
                    "SELECT _id, record_id, sync_id, operation, retry_count " +
                            "FROM sync_queue " +
                            "WHERE table_name=? AND sync_status='PENDING' AND retry_count < 5 " +
                            "ORDER BY _id LIMIT " + limit,
                    new String[]{tableName});
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                row.put("_id", c.getInt(0));
                row.put("record_id", c.getInt(1));
                row.put("sync_id", safe(c.getString(2), ""));
                row.put("operation", safe(c.getString(3), ""));
                row.put("retry_count", c.getInt(4));
                rows.add(row);
            }
        } finally {
            close(c);
        }
        return rows;
    }

    public ContentValues getLocalProductForQueue(ContentValues queueRow) {
        return getLocalRowForQueue("product_catalog", queueRow);
    }

    /**
     * Looks the record up by sync_id when the queue row has a non-empty one, and by _id otherwise.
     * If record_id is also absent, String.valueOf yields "null", which matches no _id, so the
     * method returns null just as it does for a row that no longer exists.
     */
    public ContentValues getLocalRowForQueue(String tableName, ContentValues queueRow) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        String syncId = queueRow.getAsString("sync_id");
        Integer recordId = queueRow.getAsInteger("record_id");

        try {
            if (syncId != null && syncId.length() > 0) {
                c = db.rawQuery("SELECT * FROM " + q(tableName) + " WHERE sync_id=?", new String[]{syncId});
            } else {
                c = db.rawQuery("SELECT * FROM " + q(tableName) + " WHERE _id=?", new String[]{String.valueOf(recordId)});
            }
            if (!c.moveToFirst()) return null;
            return cursorToContentValues(c);
        } finally {
            close(c);
        }
    }

    /**
     * Returns null when no row has that _id. The columns keep their SQLite storage types through
     * cursorToContentValues.
     */
    public ContentValues getLocalRowById(String tableName, int localId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM " + q(tableName) + " WHERE _id=?", new String[]{String.valueOf(localId)});
            return c.moveToFirst() ? cursorToContentValues(c) : null;
        } finally {
            close(c);
        }
    }

    public String ensureProductCatalogSyncId(int localId) {
        return ensureSyncIdForExistingRow("product_catalog", localId);
    }

    /**
     * Returns the existing sync_id when it is non-blank after trimming; a whitespace-only value is
     * replaced. Otherwise it writes a new UUID to the row and copies it onto that record's PENDING
     * and PROCESSING queue rows so that queue and row agree. These writes are not in a
     * transaction, and a UUID is returned even if no row with that _id exists.
     */
    public String ensureSyncIdForExistingRow(String tableName, int localId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT sync_id FROM " + q(tableName) + " WHERE _id=?", new String[]{String.valueOf(localId)});
            String syncId = c.moveToFirst() ? safe(c.getString(0), "") : "";
            if (syncId.trim().length() > 0) return syncId;

            syncId = UUID.randomUUID().toString();
            ContentValues productValues = new ContentValues();
            productValues.put("sync_id", syncId);
            productValues.put("updated_at", nowSql());
            db.update(tableName, productValues, "_id=?", new String[]{String.valueOf(localId)});

            ContentValues queueValues = new ContentValues();
            queueValues.put("sync_id", syncId);
            queueValues.put("updated_at", nowSql());
            db.update(
                    "sync_queue",
                    queueValues,
                    "table_name=? AND record_id=? AND sync_status IN ('PENDING','PROCESSING')",
                    new String[]{tableName, String.valueOf(localId)});
            updatePendingCount(db);
            return syncId;
        } finally {
            close(c);
        }
    }

    /**
     * Marks the row SYNCED whatever its current status is, unlike markQueueItemsSynced, which
     * requires PROCESSING.
     */
    public void markQueueItemSynced(int queueId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sync_status", "SYNCED");
        values.put("last_error", "");
        values.put("updated_at", nowSql());
        db.update("sync_queue", values, "_id=?", new String[]{String.valueOf(queueId)});
        updatePendingCount(db);
    }

    /**
     * Returns every PROCESSING row to PENDING. getPendingQueue reads only PENDING rows, so rows
     * left in PROCESSING would otherwise never be picked up again.
     */
    public void resetStaleProcessingQueue() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("UPDATE sync_queue SET sync_status='PENDING', updated_at=CURRENT_TIMESTAMP WHERE sync_status='PROCESSING'");
        updatePendingCount(db);
    }

    /**
     * Moves only rows that are still PENDING; an id whose status has already changed is silently
     * left alone. The _id values are the ones set by getPendingQueue.
     */
    public void markQueueItemsProcessing(List<ContentValues> rows) {
        if (rows == null || rows.size() == 0) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("sync_status", "PROCESSING");
            values.put("updated_at", nowSql());
            for (ContentValues row : rows) {
                db.update("sync_queue", values, "_id=? AND sync_status='PENDING'", new String[]{String.valueOf(row.getAsInteger("_id"))});
            }
            updatePendingCount(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * All or nothing: every id must exist and be PROCESSING, otherwise an IllegalStateException
     * skips setTransactionSuccessful and the whole batch rolls back. Callers therefore need
     * markQueueItemsProcessing first. For sale and sale_lineitem the local row is flagged SYNCED
     * as well, and a missing local row also aborts the batch.
     */
    public void markQueueItemsSynced(List<Integer> queueIds) {
        if (queueIds == null || queueIds.size() == 0) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Integer id : queueIds) {
                Cursor records = null;
                try {
                    records = db.rawQuery("SELECT table_name, record_id FROM sync_queue WHERE _id=?", new String[]{String.valueOf(id)});
                    if (!records.moveToFirst()) throw new IllegalStateException("Sync queue row not found queue_id=" + id);
                    String tableName = records.getString(0);
                    int recordId = records.getInt(1);
                    ContentValues values = new ContentValues();
                    values.put("sync_status", "SYNCED");
                    values.put("last_error", "");
                    values.put("updated_at", nowSql());
                    // Requiring PROCESSING means an id that was reset by
                    // resetStaleProcessingQueue, or already synced, fails the batch instead of
                    // being counted twice.
                    int affected = db.update("sync_queue", values, "_id=? AND sync_status='PROCESSING'", new String[]{String.valueOf(id)});
                    if (affected != 1) {
                        throw new IllegalStateException("Mark queue SYNCED affected=" + affected + " queue_id=" + id + " table=" + tableName);
                    }
                    if ("sale".equals(tableName) || "sale_lineitem".equals(tableName)) {
                        ContentValues localValues = new ContentValues();
                        localValues.put("sync_status", "SYNCED");
                        int localAffected = db.update(tableName, localValues, "_id=?", new String[]{String.valueOf(recordId)});
                        if (localAffected != 1) {
                            throw new IllegalStateException("Mark local row SYNCED affected=" + localAffected
                                    + " table=" + tableName + " record_id=" + recordId);
                        }
                        Log.i("POS_SALE_SYNC", "LocalSyncStatusUpdated table=" + tableName
                                + ", sale_id=" + ("sale".equals(tableName) ? recordId : "-")
                                + ", record_id=" + recordId + ", sync_status=SYNCED");
                    }
                } finally {
                    close(records);
                }
            }
            updatePendingCount(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Per-table count on the caller's handle, so inside a transaction it sees uncommitted changes.
     */
    private int pendingCount(SQLiteDatabase db, String tableName) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(*) FROM sync_queue WHERE table_name=? AND sync_status='PENDING'",
                    new String[]{tableName});
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            close(c);
        }
    }

    /**
     * Unlike countLocalRows, there is no existence check, so a missing table makes the query
     * throw.
     */
    private int countRows(SQLiteDatabase db, String tableName) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(*) FROM " + q(tableName), null);
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            close(c);
        }
    }

    /**
     * For each id the error text is stored and retry_count is raised by one. In an SQL UPDATE
     * every expression reads the old row values, so the CASE tests the new count. Example: a count
     * of 3 becomes 4 and the row goes back to PENDING; a count of 4 becomes 5 and the row becomes
     * FAILED.
     */
    public void markQueueItemsFailed(List<Integer> queueIds, String error) {
        if (queueIds == null || queueIds.size() == 0) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("last_error", error);
            values.put("updated_at", nowSql());
            for (Integer id : queueIds) {
                db.update("sync_queue", values, "_id=?", new String[]{String.valueOf(id)});
                db.execSQL("UPDATE sync_queue SET retry_count = retry_count + 1, " +
                        "sync_status = CASE WHEN retry_count + 1 >= 5" +
                        " THEN 'FAILED' ELSE 'PENDING' END WHERE _id = " + id);
            }
            updatePendingCount(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes SYNCED rows whose updated_at is at least 30 days old. datetime() parses both the
     * nowSql text and the CURRENT_TIMESTAMP format, and pending rows are never touched.
     */
    public void cleanupOldSyncedQueue() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("sync_queue", "sync_status='SYNCED' AND datetime(updated_at) <= datetime('now', '-30 days')", null);
        updatePendingCount(db);
    }

    /**
     * Returns 0 for a missing table instead of letting the query fail.
     */
    public int countLocalRows(String tableName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (!tableExists(db, tableName)) return 0;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(*) FROM " + q(tableName), null);
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            close(c);
        }
    }

    /**
     * Pages by key: pass 0 first, then the largest _id of the previous batch. Example:
     * afterLocalId 0 with limit 500 returns ids from 1 upward; the next call passes the last _id
     * returned. Gaps in _id do not matter, and a missing table gives an empty list.
     */
    public List<ContentValues> getLocalRowsBatch(String tableName, int afterLocalId, int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ContentValues> rows = new ArrayList<>();
        if (!tableExists(db, tableName)) return rows;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM " + q(tableName) + " WHERE _id > ? ORDER BY _id LIMIT " + limit,
                    new String[]{String.valueOf(afterLocalId)});
            String[] cols = c.getColumnNames();
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                for (int i = 0; i < cols.length; i++) {
                    if (c.isNull(i)) {
                        row.putNull(cols[i]);
                    } else {
                        int type = c.getType(i);
                        if (type == Cursor.FIELD_TYPE_INTEGER) row.put(cols[i], c.getLong(i));
                        else if (type == Cursor.FIELD_TYPE_FLOAT) row.put(cols[i], c.getDouble(i));
                        else if (type == Cursor.FIELD_TYPE_BLOB) row.put(cols[i], c.getBlob(i));
                        else row.put(cols[i], c.getString(i));
                    }
                }
                rows.add(row);
            }
        } finally {
            close(c);
        }
        return rows;
    }

    /**
     * Line items in insertion order by _id; an empty list means the sale has none or does not
     * exist.
     */
    public List<ContentValues> getSaleLineItems(int saleId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ContentValues> rows = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM sale_lineitem WHERE sale_id=? ORDER BY _id",
                    new String[]{String.valueOf(saleId)});
            while (c.moveToNext()) rows.add(cursorToContentValues(c));
        } finally {
            close(c);
        }
        return rows;
    }

    public int pendingSalePushCount() {
        return pendingCount("sale") + pendingCount("sale_lineitem");
    }

    /**
     * Marks the sale, its line items and all of their queue rows SYNCED in one transaction,
     * whatever the queue status was, so FAILED and SUPERSEDED rows are overwritten too.
     */
    public void markSaleDocumentSynced(int saleId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("sync_status", "SYNCED");
            db.update("sale", values, "_id=?", new String[]{String.valueOf(saleId)});
            db.update("sale_lineitem", values, "sale_id=?", new String[]{String.valueOf(saleId)});
            ContentValues q = new ContentValues();
            q.put("sync_status", "SYNCED");
            q.put("last_error", "");
            q.put("updated_at", nowSql());
            db.update("sync_queue", q, "table_name='sale' AND record_id=?", new String[]{String.valueOf(saleId)});
            // Line-item queue rows are found through the sale's current line items, so queue rows
            // for line items already deleted from sale_lineitem are not touched.
            db.update("sync_queue", q, "table_name='sale_lineitem' AND record_id IN (SELECT _id FROM sale_lineitem WHERE sale_id=?)", new String[]{String.valueOf(saleId)});
            updatePendingCount(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The reverse of markSaleDocumentSynced: the local rows go back to PENDING, and the sale and
     * each line item get a fresh PENDING queue row that carries the error text.
     */
    public void markSaleDocumentPending(int saleId, String error) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        Cursor c = null;
        try {
            ContentValues values = new ContentValues();
            values.put("sync_status", "PENDING");
            db.update("sale", values, "_id=?", new String[]{String.valueOf(saleId)});
            db.update("sale_lineitem", values, "sale_id=?", new String[]{String.valueOf(saleId)});
            ensureRecoveryQueue(db, "sale", saleId, error);
            c = db.rawQuery("SELECT _id FROM sale_lineitem WHERE sale_id=?", new String[]{String.valueOf(saleId)});
            while (c.moveToNext()) ensureRecoveryQueue(db, "sale_lineitem", c.getInt(0), error);
            updatePendingCount(db);
            db.setTransactionSuccessful();
        } finally {
            close(c);
            db.endTransaction();
        }
    }

    /**
     * Reuses the newest queue row for the record, whatever its status, rewriting it as a fresh
     * PENDING UPDATE with retry_count 0 and row_data "{}". Otherwise it inserts one, so a record
     * does not gain extra queue rows through this path. The sync_id comes from the local row, or
     * "" when the row is missing.
     */
    private void ensureRecoveryQueue(SQLiteDatabase db, String tableName, int recordId, String error) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT sync_id FROM " + q(tableName) + " WHERE _id=?", new String[]{String.valueOf(recordId)});
            String syncId = c.moveToFirst() ? safe(c.getString(0), "") : "";
            ContentValues v = new ContentValues();
            v.put("table_name", tableName);
            v.put("record_id", recordId);
            v.put("sync_id", syncId);
            v.put("operation", "UPDATE");
            v.put("row_data", "{}");
            v.put("sync_status", "PENDING");
            v.put("retry_count", 0);
            v.put("last_error", safe(error, ""));
            v.put("updated_at", nowSql());
            // When the record has no queue rows, MAX(_id) is NULL, "_id = NULL" matches nothing,
            // updated is 0 and the insert below runs. insertOrThrow lets a failed insert roll back
            // the caller's transaction.
            int updated = db.update("sync_queue", v, "_id=(SELECT MAX(_id) FROM sync_queue WHERE table_name=? AND record_id=?)",
                    new String[]{tableName, String.valueOf(recordId)});
            if (updated == 0) {
                v.put("created_at", nowSql());
                db.insertOrThrow("sync_queue", null, v);
            }
        } finally {
            close(c);
        }
    }

    /**
     * Returns 0 both for an empty table and for a missing one.
     */
    public int maxLocalId(String tableName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (!tableExists(db, tableName)) return 0;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT IFNULL(MAX(_id), 0) FROM " + q(tableName), null);
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            close(c);
        }
    }

    /**
     * Output looks like "sale/UPDATE/PENDING=3; sale/UPDATE/SYNCED=40", grouped and sorted by
     * table, operation and status. It is "" when the queue is empty.
     */
    public String queueSummary() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        StringBuilder sb = new StringBuilder();
        try {
            c = db.rawQuery("SELECT table_name, operation, sync_status, COUNT(*) FROM sync_queue GROUP BY table_name, operation, sync_status ORDER BY table_name, operation, sync_status", null);
            while (c.moveToNext()) {
                if (sb.length() > 0) sb.append("; ");
                sb.append(c.getString(0)).append("/").append(c.getString(1)).append("/").append(c.getString(2)).append("=").append(c.getInt(3));
            }
        } finally {
            close(c);
        }
        return sb.toString();
    }

    /**
     * Lists sync_ids that have more than one PENDING or PROCESSING row in the same table. SQL
     * GROUP BY puts all NULL sync_ids into one group, so they can show up here as a single entry.
     */
    public String duplicateActiveQueueSummary(int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        StringBuilder sb = new StringBuilder();
        try {
            c = db.rawQuery("SELECT table_name, sync_id, COUNT(*) FROM sync_queue WHERE sync_status IN ('PENDING','PROCESSING') GROUP BY table_name, sync_id HAVING COUNT(*) > 1 LIMIT " + limit, null);
            while (c.moveToNext()) {
                if (sb.length() > 0) sb.append("; ");
                sb.append(c.getString(0)).append("/").append(c.getString(1)).append("=").append(c.getInt(2));
            }
        } finally {
            close(c);
        }
        return sb.toString();
    }

    /**
     * Deletes unfinished queue rows for each definition under both its client and server table
     * names; SYNCED rows are kept. It then resets progress to PREPARE_LOCAL with zero counters and
     * completed_at set to "" rather than NULL. The pull cursor is not touched here;
     * resetInitialSyncServerVersion does that.
     */
    public void resetInitialSyncQueues(String sessionId, List<SyncTableDefinition> definitions) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (SyncTableDefinition definition : definitions) {
                db.delete("sync_queue", "table_name IN (?, ?) AND sync_status IN ('PENDING','PROCESSING','FAILED')",
                        new String[]{definition.clientTableName, definition.serverTableName});
            }
            ContentValues state = new ContentValues();
            state.put("initial_sync_session_id", sessionId);
            state.put("initial_sync_status", "PREPARE_LOCAL");
            state.put("initial_sync_last_local_id", 0);
            state.put("initial_sync_pushed", 0);
            state.put("initial_sync_total", 0);
            state.put("initial_sync_completed_at", "");
            state.put("updated_at", nowSql());
            db.update("sync_state", state, "name=?", new String[]{"default"});
            updatePendingCount(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Gives every blank or whitespace-only sync_id a new UUID, skipping tables or columns that are
     * absent. Unlike ensureSyncIdForExistingRow, queue rows are not updated to match.
     */
    public void ensureLocalSyncIds(List<SyncTableDefinition> definitions) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (SyncTableDefinition definition : definitions) {
                if (!tableExists(db, definition.clientTableName) || !columnExists(db, definition.clientTableName, "sync_id")) continue;
                Cursor c = null;
                try {
                    c = db.rawQuery("SELECT _id FROM " + q(definition.clientTableName) + " WHERE sync_id IS NULL OR TRIM(sync_id)=''", null);
                    while (c.moveToNext()) {
                        ContentValues values = new ContentValues();
                        values.put("sync_id", UUID.randomUUID().toString());
                        values.put("updated_at", nowSql());
                        db.update(definition.clientTableName, values, "_id=?", new String[]{String.valueOf(c.getInt(0))});
                    }
                } finally {
                    close(c);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The limit applies per table, so the summary can hold up to limit times the number of
     * definitions entries. Blank sync_ids are excluded.
     */
    public String duplicateSyncIdSummary(List<SyncTableDefinition> definitions, int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuilder summary = new StringBuilder();
        for (SyncTableDefinition definition : definitions) {
            if (!tableExists(db, definition.clientTableName) || !columnExists(db, definition.clientTableName, "sync_id")) continue;
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT sync_id, COUNT(*) FROM " + q(definition.clientTableName) +
                        " WHERE sync_id IS NOT NULL AND TRIM(sync_id)<>'' GROUP BY sync_id HAVING COUNT(*) > 1 LIMIT " + limit, null);
                while (c.moveToNext()) {
                    if (summary.length() > 0) summary.append("; ");
                    summary.append(definition.clientTableName).append(".sync_id=").append(c.getString(0))
                            .append(" count=").append(c.getInt(1));
                }
            } finally {
                close(c);
            }
        }
        return summary.toString();
    }

    public String duplicateProductBarcodeSummary(int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        StringBuilder summary = new StringBuilder();
        try {
            c = db.rawQuery("SELECT barcode, COUNT(*) FROM product_catalog WHERE barcode IS NOT NULL AND TRIM(barcode)<>'' GROUP BY barcode HAVING COUNT(*) > 1 LIMIT " + limit, null);
            while (c.moveToNext()) {
                if (summary.length() > 0) summary.append("; ");
                summary.append("barcode=").append(c.getString(0)).append(" count=").append(c.getInt(1));
            }
        } finally {
            close(c);
        }
        return summary.toString();
    }

    /**
     * An empty result means no _id value appears on more than one product_catalog row.
     */
    public String duplicateProductIdSummary(int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        StringBuilder summary = new StringBuilder();
        try {
            c = db.rawQuery("SELECT _id, COUNT(*) FROM product_catalog GROUP BY _id HAVING COUNT(*) > 1 LIMIT " + limit, null);
            while (c.moveToNext()) {
                if (summary.length() > 0) summary.append("; ");
                summary.append("ID=").append(c.getInt(0)).append(" count=").append(c.getInt(1));
            }
        } finally {
            close(c);
        }
        return summary.toString();
    }

    /**
     * For each product that is not deleted, this assigns a UUID when sync_id is null or empty (a
     * whitespace-only value is kept), then upserts an INSERT queue row tagged with the session. An
     * unfinished row with that sync_id, including a FAILED one, is reset to PENDING with
     * retry_count 0; otherwise a row is inserted. The return value counts products visited, not
     * rows inserted.
     */
    public int prepareInitialProductCatalogQueue(String sessionId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT _id, sync_id FROM product_catalog WHERE is_deleted=0 OR is_deleted IS NULL ORDER BY _id", null);
            while (c.moveToNext()) {
                int productId = c.getInt(0);
                String syncId = safe(c.getString(1), "");
                if (syncId.length() == 0) {
                    syncId = UUID.randomUUID().toString();
                    ContentValues update = new ContentValues();
                    update.put("sync_id", syncId);
                    update.put("updated_at", nowSql());
                    db.update("product_catalog", update, "_id=?", new String[]{String.valueOf(productId)});
                }
                ContentValues queue = new ContentValues();
                queue.put("record_id", productId);
                queue.put("operation", "INSERT");
                queue.put("row_data", "{}");
                queue.put("sync_status", "PENDING");
                queue.put("retry_count", 0);
                queue.put("last_error", "");
                queue.put("initial_sync_session_id", sessionId);
                queue.put("updated_at", nowSql());
                // If several unfinished rows share the sync_id, all of them are rewritten, so this
                // step does not merge duplicates.
                int updated = db.update("sync_queue", queue,
                        "table_name='product_catalog' AND sync_id=? AND sync_status IN ('PENDING','PROCESSING','FAILED')",
                        new String[]{syncId});
                if (updated == 0) {
                    queue.put("table_name", "product_catalog");
                    queue.put("sync_id", syncId);
                    queue.put("created_at", nowSql());
                    db.insert("sync_queue", null, queue);
                }
                count++;
            }
            close(c);
            c = null;
            updatePendingCount(db);
            db.setTransactionSuccessful();
        } finally {
            close(c);
            db.endTransaction();
        }
        return count;
    }

    /**
     * Paged form of the method above. The deleted filter is applied before LIMIT, so a return
     * value below limit means no products are left after afterLocalId. Unlike the full version,
     * FAILED rows are not reused, so a failed product gets a second, new PENDING row. Example:
     * afterLocalId 200 with limit 100 covers the next 100 non-deleted products after id 200.
     */
    public int prepareInitialProductCatalogQueueBatch(String sessionId, int afterLocalId, int limit) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT _id, sync_id FROM product_catalog WHERE (_id > ?) AND (is_deleted=0 OR is_deleted IS NULL) " +
                    "ORDER BY _id LIMIT " + limit, new String[]{String.valueOf(afterLocalId)});
            while (c.moveToNext()) {
                int productId = c.getInt(0);
                String syncId = safe(c.getString(1), "");
                if (syncId.length() == 0) {
                    syncId = UUID.randomUUID().toString();
                    ContentValues update = new ContentValues();
                    update.put("sync_id", syncId);
                    update.put("updated_at", nowSql());
                    db.update("product_catalog", update, "_id=?", new String[]{String.valueOf(productId)});
                }
                ContentValues queue = new ContentValues();
                queue.put("record_id", productId);
                queue.put("operation", "INSERT");
                queue.put("row_data", "{}");
                queue.put("sync_status", "PENDING");
                queue.put("retry_count", 0);
                queue.put("last_error", "");
                queue.put("initial_sync_session_id", sessionId);
                queue.put("updated_at", nowSql());
                int updated = db.update("sync_queue", queue,
                        "table_name='product_catalog' AND sync_id=? AND sync_status IN ('PENDING','PROCESSING')",
                        new String[]{syncId});
                if (updated == 0) {
                    queue.put("table_name", "product_catalog");
                    queue.put("sync_id", syncId);
                    queue.put("created_at", nowSql());
                    db.insert("sync_queue", null, queue);
                }
                count++;
            }
            close(c);
            c = null;
            updatePendingCount(db);
            db.setTransactionSuccessful();
        } finally {
            close(c);
            db.endTransaction();
        }
        return count;
    }

    /**
     * The highest product _id queued under this session, or 0 when there is none. A restarted run
     * can pass this as afterLocalId to the batch method.
     */
    public int maxQueuedProductCatalogLocalId(String sessionId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT IFNULL(MAX(record_id), 0) FROM sync_queue WHERE table_name='product_catalog' AND initial_sync_session_id=?", new String[]{sessionId});
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            close(c);
        }
    }

    /**
     * Clears both pull cursors so that the next pull starts again from version 0.
     */
    public void resetInitialSyncServerVersion() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("last_server_version", 0);
        values.put("last_server_rowversion", "");
        values.put("updated_at", nowSql());
        db.update("sync_state", values, "name=?", new String[]{"default"});
    }

    /**
     * Raises retry_count but leaves the status unchanged, unlike markQueueItemsFailed. A
     * PROCESSING row stays PROCESSING until resetStaleProcessingQueue, and from five retries on
     * getPendingQueue no longer returns the row.
     */
    public void markQueueItemFailed(int queueId, String error) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("last_error", error);
        values.put("updated_at", nowSql());
        db.update("sync_queue", values, "_id=?", new String[]{String.valueOf(queueId)});
        db.execSQL("UPDATE sync_queue SET retry_count = retry_count + 1 WHERE _id = " + queueId);
        updatePendingCount(db);
    }

    public long applyProductCatalogFromServer(List<ContentValues> rows) {
        return applyRowsFromServer("product_catalog", rows);
    }

    /**
     * Returns only the new cursor and drops the counts.
     */
    public long applyRowsFromServer(String tableName, List<ContentValues> rows) {
        return applyRowsFromServerDetailed(tableName, rows).maxServerVersion;
    }

    /**
     * Applies one pulled batch in a single transaction. Each row runs inside its own try, so a
     * failing row is counted and logged while the others still commit. The cursor base comes from
     * lastServerVersion, which is read before the transaction, and the summary is logged after it
     * ends.
     */
    public ApplyRowsResult applyRowsFromServerDetailed(String tableName, List<ContentValues> rows) {
        ApplyRowsResult result = new ApplyRowsResult(lastServerVersion());
        if (rows == null || rows.size() == 0) return result;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // product_catalog takes its own path, with image preservation, timestamp ordering and a
        // read-back check; every other table uses the pending-change check below.
        boolean productPullDiagnostics = "product_catalog".equals(tableName);
        List<String> pkColumns = primaryKeyColumns(db, tableName);
        List<String> rowErrors = new ArrayList<>();
        boolean checkpointBlocked = false;
        db.beginTransaction();
        try {
            for (ContentValues row : rows) {
                // A row without server_version can still be applied but never moves the cursor.
                Long serverVersion = row.getAsLong("server_version");
                String primaryKeyLabel = primaryKeyLabel(pkColumns, row);
                try {
                    // A table with no primary key makes every row an error, so the cursor stays
                    // where it was.
                    if (pkColumns.size() == 0) throw new IllegalStateException("SQLite table has no primary key");
                    String[] primaryKeyArgs = primaryKeyArgs(pkColumns, row);
                    String primaryKeyWhere = primaryKeyWhere(pkColumns);
                    ContentValues before = getLocalRowByPrimaryKey(db, tableName, primaryKeyWhere, primaryKeyArgs);
                    if (productPullDiagnostics) {
                        // The server row is changed before the write, so the read-back comparison
                        // below expects the preserved local pic, not the server's value.
                        preserveLocalImagePath(row, before);
                        boolean dirtyLocalImage = before != null
                                && isInlineImagePayload(safe(before.getAsString("pic"), ""));
                        // With no local row the order value is 1; otherwise it is
                        // SyncTimestamp.compare of the server and local updated_at. For products,
                        // hasPendingLocal is passed as false, so only existence and this order
                        // reach PullApplyPolicy.
                        int localUpdatedAtOrder = before == null
                                ? 1 : SyncTimestamp.compare(row.getAsString("updated_at"), before.getAsString("updated_at"));
                        PullApplyPolicy.Action pullAction = PullApplyPolicy.decide(
                                tableName, before != null, false, localUpdatedAtOrder);
                        // INSERT and SKIP are handled explicitly, and any other action is treated
                        // as an update.
                        if (pullAction == PullApplyPolicy.Action.INSERT) {
                            db.insertOrThrow(tableName, null, row);
                            result.inserted++;
                        } else if (pullAction == PullApplyPolicy.Action.SKIP) {
                            result.skipped++;
                        } else {
                            // When the local pic is not inline image data, the product's
                            // unfinished queue rows are closed as SYNCED before the server row
                            // overwrites it. When it is inline data, the queue is left alone, as
                            // the logged reason states.
                            if (!dirtyLocalImage) markProductQueueSuperseded(db, pkColumns, row);
                            else Log.d("POS_PRODUCT_IMAGE", "IMAGE_QUEUE_PRESERVED product_id="
                                    + safe(row.getAsString("_id"), primaryKeyLabel)
                                    + " reason=LOCAL_BASE64_PENDING_PUSH");
                            ContentValues payload = valuesWithoutPrimaryKeys(row, pkColumns);
                            int affected = db.update(tableName, payload, primaryKeyWhere, primaryKeyArgs);
                            if (affected <= 0) {
                                throw new IllegalStateException("UPDATE affected 0 rows after primary key lookup");
                            }
                            result.updated += affected;
                        }
                        // Reads the row back and compares every column sent by the server. "server
                        // value" and "parsed value" both summarize the same row here, after image
                        // preservation.
                        ContentValues after = getLocalRowByPrimaryKey(db, tableName, primaryKeyWhere, primaryKeyArgs);
                        int mismatchCount = countMappedValueMismatches(row, after);
                        Log.d("POS_PRODUCT_FIELDS", "id/barcode=" + safe(row.getAsString("_id"), primaryKeyLabel)
                                + "/" + safe(row.getAsString("barcode"), "")
                                + " | server value=" + summarizeProductValues(row)
                                + " | parsed value=" + summarizeProductValues(row)
                                + " | sqlite before=" + summarizeProductValues(before)
                                + " | sqlite after=" + summarizeProductValues(after)
                                + " | mismatch_count=" + mismatchCount);
                        // The throw is caught by the per-row handler, so the row counts as an
                        // error and blocks the cursor, but its write is not rolled back because
                        // the outer transaction still commits.
                        if (mismatchCount > 0) {
                            throw new IllegalStateException("SQLite verification mismatch count=" + mismatchCount);
                        }
                    } else {
                        // For other tables a queued PENDING change with the same sync_id is passed
                        // to the policy, and the timestamp order is fixed at 0. Any action other
                        // than SKIP or UPDATE inserts the row.
                        String syncId = row.getAsString("sync_id");
                        boolean hasPendingLocal = hasPendingLocalChange(db, tableName, syncId);
                        PullApplyPolicy.Action pullAction = PullApplyPolicy.decide(
                                tableName, before != null, hasPendingLocal, 0);
                        if (pullAction == PullApplyPolicy.Action.SKIP) {
                            result.skipped++;
                        } else if (pullAction == PullApplyPolicy.Action.UPDATE) {
                            ContentValues payload = valuesWithoutPrimaryKeys(row, pkColumns);
                            int affected = db.update(tableName, payload, primaryKeyWhere, primaryKeyArgs);
                            if (affected <= 0) {
                                throw new IllegalStateException("UPDATE affected 0 rows after primary key lookup");
                            }
                            result.updated += affected;
                        } else {
                            db.insertOrThrow(tableName, null, row);
                            result.inserted++;
                        }
                    }
                    // Never advance the checkpoint past a row that failed to apply.
                    // Later rows in the same batch must not overwrite this cursor.
                    if (!checkpointBlocked && serverVersion != null && serverVersion > result.maxServerVersion) {
                        result.maxServerVersion = serverVersion;
                    }
                } catch (Exception rowEx) {
                    result.errors++;
                    // Once a row fails, no later row may move the cursor. Example: base 9 with
                    // rows at versions 10, 11 (fails) and 12 gives a cursor of 10, so the next
                    // pull asks again from 10 and sees 11 and 12.
                    checkpointBlocked = true;
                    rowErrors.add("table=" + tableName + " primary_key=" + primaryKeyLabel
                            + " error=" + safe(rowEx.getMessage(), rowEx.getClass().getSimpleName()));
                }
            }
            // The transaction is committed even when some rows failed; those failures exist only
            // in the result and the log.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Written to sync_log after the transaction ends, with successCount as the pulled count
        // and 0 pushed.
        logEvent(productPullDiagnostics ? "ProductCatalogPullSummary" : "TablePullSummary",
                "table=" + tableName + " INSERT=" + result.inserted + " UPDATE=" + result.updated
                        + " SKIP=" + result.skipped + " ERROR=" + result.errors, 0, result.successCount(), 0L);
        for (String rowError : rowErrors) logEvent("PullRowError", rowError, 0, 0, 0L);
        return result;
    }

    /**
     * Writes server products as a baseline with no timestamp or policy check, so the server wins
     * apart from the image preservation. Rows are copied so source stays unchanged for logging. A
     * row without _id is counted as an error and not logged. Read-back mismatches are added to the
     * result but, unlike the pull path, do not mark the row as an error.
     */
    public ProductBaselineResult applyProductCatalogBaseline(List<ContentValues> rows) {
        ProductBaselineResult result = new ProductBaselineResult();
        if (rows == null || rows.size() == 0) return result;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues source : rows) {
                ContentValues row = new ContentValues(source);
                Integer id = row.getAsInteger("_id");
                if (id == null) {
                    result.errors++;
                    continue;
                }
                // The lookup and image preservation sit outside the per-row try, so an exception
                // here leaves the loop and rolls back the whole baseline.
                ContentValues before = getLocalRowByPrimaryKey(
                        db, "product_catalog", "[_id]=?", new String[]{String.valueOf(id)});
                preserveLocalImagePath(row, before);
                try {
                    if (before == null) {
                        db.insertOrThrow("product_catalog", null, row);
                        result.inserted++;
                    } else {
                        boolean dirtyLocalImage = before != null
                                && isInlineImagePayload(safe(before.getAsString("pic"), ""));
                        if (!dirtyLocalImage) markProductQueueSuperseded(db, Collections.singletonList("_id"), row);
                        else Log.d("POS_PRODUCT_IMAGE", "IMAGE_QUEUE_PRESERVED product_id="
                                + id + " reason=LOCAL_BASE64_PENDING_PUSH_BASELINE");
                        ContentValues update = new ContentValues(row);
                        update.remove("_id");
                        int affected = db.update(
                                "product_catalog", update, "[_id]=?", new String[]{String.valueOf(id)});
                        // Anything other than exactly one row updated is turned into a row error.
                        if (affected != 1) {
                            throw new IllegalStateException("baseline UPDATE affected=" + affected);
                        }
                        result.updated++;
                    }
                    ContentValues after = getLocalRowByPrimaryKey(
                            db, "product_catalog", "[_id]=?", new String[]{String.valueOf(id)});
                    int mismatches = countMappedValueMismatches(row, after);
                    result.mismatches += mismatches;
                    Log.d("POS_PRODUCT_FIELDS", "product_id=" + id
                            + " barcode=" + safe(row.getAsString("barcode"), "")
                            + " | server value=" + summarizeProductValues(source)
                            + " | parsed value=" + summarizeProductValues(row)
                            + " | sqlite before=" + summarizeProductValues(before)
                            + " | sqlite after=" + summarizeProductValues(after)
                            + " | mismatch_count=" + mismatches);
                } catch (Exception ex) {
                    // A failed write is counted and logged with the parsed unit_price, and the
                    // loop goes on with the next product.
                    result.errors++;
                    Log.e("POS_PRODUCT_FIELDS", "product_id=" + id
                            + " server_value=" + summarizeProductValues(source)
                            + " parsed_unit_price=" + row.getAsDouble("unit_price")
                            + " sqlite_value=<write_failed> error=" + ex.getMessage(), ex);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Decides whether the server's pic may replace the local one. Example: a local inline image
     * with a server https URL keeps the local image. A local managed path under
     * "/files/product-images/" with a server URL keeps the path, but an empty server pic passes
     * through and clears it. A local path outside that folder is overwritten.
     */
    private void preserveLocalImagePath(ContentValues row, ContentValues before) {
        if (row == null || before == null) return;

        String serverValue = safe(row.getAsString("pic"), "");
        String beforeValue = safe(before.getAsString("pic"), "");
        // With no local value there is nothing to keep, so the server value is written as sent.
        if (beforeValue.length() == 0) return;

        boolean beforeBase64 = isInlineImagePayload(beforeValue);
        boolean beforeLocalPath = isManagedProductImagePath(beforeValue);
        boolean serverUrl = isHttpImageUrl(serverValue);
        boolean serverBase64 = isInlineImagePayload(serverValue);
        boolean serverEmpty = serverValue.length() == 0;

        // Dirty local image content must not be clobbered by an empty or old pull.
        if (beforeBase64 && (serverUrl || serverBase64 || serverEmpty)) {
            row.put("pic", beforeValue);
            Log.d("POS_PRODUCT_IMAGE", "IMAGE_LOCAL_DIRTY_PRESERVED product_id="
                    + safe(row.getAsString("_id"), "") + " server_pic_type=" + productPicType(serverValue));
            return;
        }

        // A managed local file path is kept when the server sends a URL or Base64 image.
        if (beforeLocalPath && (serverUrl || serverBase64)) {
            row.put("pic", beforeValue);
            Log.d("POS_PRODUCT_IMAGE", "IMAGE_LOCAL_PATH_PRESERVED product_id="
                    + safe(row.getAsString("_id"), "") + " server_pic_type=" + productPicType(serverValue));
        }
    }

    boolean isHttpImageUrl(String value) {
        String normalized = safe(value, "");
        return normalized.startsWith("http://") || normalized.startsWith("https://");
    }

    boolean isManagedProductImagePath(String value) {
        // Backslashes are turned into forward slashes, so Windows-style separators also match the
        // folder test.
        String normalized = safe(value, "").replace('\\', '/');
        return normalized.length() > 0 && normalized.contains("/files/product-images/");
    }

    /**
     * This is a heuristic. Strings under 64 characters are never treated as inline. URLs,
     * content/file URIs and absolute paths are always rejected, but a JPEG payload's "/9j/" start
     * is no path. Past those checks, only the first 256 characters are tested for the base64
     * alphabet plus whitespace. Example: 100 letters with no slash gives true, while "/data/x.png"
     * gives false.
     */
    private boolean isInlineImagePayload(String value) {
        String s = safe(value, "");
        if (s.length() < 64) return false;
        // A data URI is accepted before the path checks; it still has to reach 64 characters.
        if (s.startsWith("data:image/") && s.contains(";base64,")) return true;
        if (isHttpImageUrl(s) || s.startsWith("content://") || s.startsWith("file://")
                || s.startsWith("/") && !s.startsWith("/9j/") || s.startsWith("\\")) return false;
        // These three fixed prefixes are accepted without the alphabet scan.
        if (s.startsWith("iVBOR") || s.startsWith("/9j/") || s.startsWith("UklGR")) return true;
        // Only the first 256 characters are scanned, so a value with an invalid character beyond
        // that point still passes.
        int max = Math.min(s.length(), 256);
        for (int i = 0; i < max; i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '+' || c == '/' || c == '=' || Character.isWhitespace(c);
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Used only to label log lines, and the order of the tests decides the label: inline data is
     * tested before managed paths. A managed path starting with "/" is rejected by the inline test
     * and so reaches MANAGED_LOCAL_PATH.
     */
    private String productPicType(String value) {
        String s = safe(value, "");
        if (s.length() == 0) return "EMPTY";
        if (isHttpImageUrl(s)) return "HTTP_URL";
        if (isInlineImagePayload(s)) return "BASE64";
        if (isManagedProductImagePath(s)) return "MANAGED_LOCAL_PATH";
        if (s.startsWith("content://")) return "CONTENT_URI";
        return "LOCAL_PATH_OR_TEXT";
    }

    /**
     * Products with a URL pic or an image sync row, with the server URL and status kept for them.
     */
    public List<ContentValues> getProductImageRows() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ContentValues> rows = new ArrayList<>();
        Cursor c = null;
        try {
            // The LEFT JOIN keeps products that have no image sync row, with server_value and
            // sync_status null. SQLite's LIKE is case-insensitive for ASCII by default, so
            // "HTTP..." also matches.
            c = db.rawQuery("SELECT p._id, p.pic, p.server_version, s.server_value, s.sync_status FROM product_catalog p"
                    + " LEFT JOIN product_image_sync s ON s.product_id=p._id WHERE p.pic LIKE 'http%' OR s.product_id IS NOT NULL", null);
            while (c.moveToNext()) rows.add(cursorToContentValues(c));
        } finally {
            close(c);
        }
        return rows;
    }

    /**
     * Records one image download. A download points the product at its file with no sync_queue
     * row, so the local path is never pushed; a failure is retried up to five times, as the queue.
     */
    public void recordProductImage(int productId, String serverValue, String localPath, String imageVersion, String error) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] id = {String.valueOf(productId)};
        db.beginTransaction();
        try {
            // Makes sure the tracking row exists, so the updates below always have a row to
            // change.
            db.execSQL("INSERT OR IGNORE INTO product_image_sync (product_id) VALUES (?)", new Object[]{productId});
            if (error == null) {
                ContentValues values = new ContentValues();
                values.put("server_value", serverValue);
                values.put("local_path", localPath);
                values.put("sync_status", "SYNCED");
                values.put("retry_count", 0);
                values.putNull("last_error");
                values.put("image_version", safe(imageVersion, ""));
                values.put("updated_at", nowSql());
                db.update("product_image_sync", values, "product_id=?", id);
                ContentValues pic = new ContentValues();
                pic.put("pic", localPath);
                // On success the product's pic is changed directly, with no queue row.
                db.update("product_catalog", pic, "_id=?", id);
            } else {
                // A new URL starts its count again.
                db.execSQL("UPDATE product_image_sync SET retry_count = CASE WHEN server_value=? THEN retry_count + 1 ELSE 1 END,"
                        + " server_value=?, last_error=?, updated_at=? WHERE product_id=?",
                        new Object[]{serverValue, serverValue, error, nowSql(), productId});
                // This runs as a second statement, so it reads the retry_count just written; the
                // row becomes FAILED once it reaches 5.
                db.execSQL("UPDATE product_image_sync SET sync_status = CASE WHEN retry_count >= 5"
                        + " THEN 'FAILED' ELSE 'PENDING' END WHERE product_id=?", new Object[]{productId});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Checks each key of expected against actual, and a null actual row counts every key as a
     * mismatch. When either side is a Number, both are compared as doubles, so Long 5 and Double
     * 5.0 match. A Number against text throws ClassCastException, which the callers' per-row catch
     * records. Other values are compared as text, with null read as "", so null and "" match.
     */
    private int countMappedValueMismatches(ContentValues expected, ContentValues actual) {
        if (actual == null) return expected.size();
        int mismatches = 0;
        for (String key : expected.keySet()) {
            Object expectedValue = expected.get(key);
            Object actualValue = actual.get(key);
            if (expectedValue instanceof Number || actualValue instanceof Number) {
                if (expectedValue == null || actualValue == null
                        || Double.compare(((Number) expectedValue).doubleValue(), ((Number) actualValue).doubleValue()) != 0) {
                    mismatches++;
                }
            } else {
                String expectedText = safe(expectedValue == null ? null : String.valueOf(expectedValue), "");
                String actualText = safe(actualValue == null ? null : String.valueOf(actualValue), "");
                if (!expectedText.equals(actualText)) mismatches++;
            }
        }
        return mismatches;
    }

    /**
     * Used only for log lines. It prints a fixed set of product columns, and a key missing from
     * the row prints as null or "".
     */
    private String summarizeProductValues(ContentValues row) {
        if (row == null) return "<null>";
        return "{_id=" + row.getAsInteger("_id")
                + ",name=" + safe(row.getAsString("name"), "")
                + ",barcode=" + safe(row.getAsString("barcode"), "")
                + ",unit_price=" + row.getAsDouble("unit_price")
                + ",cost=" + row.getAsDouble("cost")
                + ",status=" + safe(row.getAsString("status"), "")
                + ",ptype=" + safe(row.getAsString("ptype"), "")
                + ",costauto=" + row.getAsInteger("costauto")
                + ",salegood=" + row.getAsInteger("salegood")
                + ",sysupdate=" + safe(row.getAsString("sysupdate"), "")
                + ",pic=" + safe(row.getAsString("pic"), "")
                + ",sync_id=" + safe(row.getAsString("sync_id"), "")
                + ",updated_at=" + safe(row.getAsString("updated_at"), "")
                + ",updated_by=" + safe(row.getAsString("updated_by"), "")
                + ",sync_status=" + safe(row.getAsString("sync_status"), "")
                + ",is_deleted=" + row.getAsInteger("is_deleted")
                + ",row_version=" + row.getAsLong("row_version")
                + ",server_version=" + row.getAsLong("server_version") + "}";
    }

    /**
     * Fetches at most one row for the primary-key filter, or null when there is none.
     */
    private ContentValues getLocalRowByPrimaryKey(SQLiteDatabase db, String tableName,
                                                  String where, String[] args) {
        Cursor c = null;
        try {
            c = db.query(tableName, null, where, args, null, null, null, "1");
            return c.moveToFirst() ? cursorToContentValues(c) : null;
        } finally {
            close(c);
        }
    }

    /**
     * Acts only on single-column keys. Unfinished product_catalog queue rows for the record get
     * status SYNCED rather than SUPERSEDED, so cleanupOldSyncedQueue will later delete them like
     * any other synced row.
     */
    private void markProductQueueSuperseded(SQLiteDatabase db, List<String> pkColumns, ContentValues row) {
        if (pkColumns.size() != 1) return;
        Object recordId = row.get(pkColumns.get(0));
        ContentValues values = new ContentValues();
        values.put("sync_status", "SYNCED");
        values.put("last_error", "Server value is newer; local change skipped");
        values.put("updated_at", nowSql());
        db.update("sync_queue", values,
                "table_name='product_catalog' AND record_id=? AND sync_status IN ('PENDING','PROCESSING')",
                new String[]{String.valueOf(recordId)});
        updatePendingCount(db);
    }

    private List<String> primaryKeyColumns(SQLiteDatabase db, String tableName) {
        Map<Integer, String> columns = new TreeMap<>();
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info(" + q(tableName) + ")", null);
            int nameIndex = c.getColumnIndex("name");
            int pkIndex = c.getColumnIndex("pk");
            while (c.moveToNext()) {
                int ordinal = c.getInt(pkIndex);
                if (ordinal > 0) columns.put(ordinal, c.getString(nameIndex));
            }
            return new ArrayList<>(columns.values());
        } finally {
            close(c);
        }
    }

    /**
     * Builds "[a]=? AND [b]=?" in the same order as primaryKeyArgs.
     */
    private String primaryKeyWhere(List<String> pkColumns) {
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < pkColumns.size(); i++) {
            if (i > 0) where.append(" AND ");
            where.append(q(pkColumns.get(i))).append("=?");
        }
        return where.toString();
    }

    /**
     * A missing key value throws IllegalArgumentException, which the pull loop counts as a row
     * error.
     */
    private String[] primaryKeyArgs(List<String> pkColumns, ContentValues row) {
        String[] args = new String[pkColumns.size()];
        for (int i = 0; i < pkColumns.size(); i++) {
            Object value = row.get(pkColumns.get(i));
            if (value == null) throw new IllegalArgumentException("Missing primary key column " + pkColumns.get(i));
            args[i] = String.valueOf(value);
        }
        return args;
    }

    private String primaryKeyLabel(List<String> pkColumns, ContentValues row) {
        if (pkColumns.size() == 0) return "<none>";
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < pkColumns.size(); i++) {
            if (i > 0) label.append(',');
            String pk = pkColumns.get(i);
            label.append(pk).append('=').append(row.get(pk));
        }
        return label.toString();
    }

    /**
     * The keys are removed from the copy so the UPDATE sets only the other columns and does not
     * rewrite the key.
     */
    private ContentValues valuesWithoutPrimaryKeys(ContentValues row, List<String> pkColumns) {
        ContentValues values = new ContentValues(row);
        for (String pk : pkColumns) values.remove(pk);
        return values;
    }

    public List<String> localColumnNames(String tableName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<String> columns = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info(" + q(tableName) + ")", null);
            int index = c.getColumnIndex("name");
            while (c.moveToNext()) {
                if (index >= 0) columns.add(c.getString(index));
            }
        } finally {
            close(c);
        }
        return columns;
    }

    /**
     * Keeps the SQLite storage class of each column: integers as Long, reals as Double, blobs as
     * byte arrays, and all else as String. NULL columns are stored as explicit nulls, so the key
     * is still present.
     */
    private ContentValues cursorToContentValues(Cursor c) {
        ContentValues row = new ContentValues();
        String[] cols = c.getColumnNames();
        for (int i = 0; i < cols.length; i++) {
            if (c.isNull(i)) {
                row.putNull(cols[i]);
            } else {
                int type = c.getType(i);
                if (type == Cursor.FIELD_TYPE_INTEGER) row.put(cols[i], c.getLong(i));
                else if (type == Cursor.FIELD_TYPE_FLOAT) row.put(cols[i], c.getDouble(i));
                else if (type == Cursor.FIELD_TYPE_BLOB) row.put(cols[i], c.getBlob(i));
                else row.put(cols[i], c.getString(i));
            }
        }
        return row;
    }

    /**
     * Only PENDING counts; a change already marked PROCESSING is not seen here. A null or empty
     * sync_id gives false.
     */
    private boolean hasPendingLocalChange(SQLiteDatabase db, String tableName, String syncId) {
        if (syncId == null || syncId.length() == 0) return false;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT 1 FROM sync_queue WHERE table_name=? AND sync_id=? AND sync_status='PENDING' LIMIT 1",
                    new String[]{tableName, syncId});
            return c.moveToFirst();
        } finally {
            close(c);
        }
    }

    /**
     * Any exception is caught and logged, so a failing sync_log insert does not stop the sync path
     * that called this.
     */
    public void logEvent(String eventType, String message, int pushed, int pulled, long durationMs) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("event_name", eventType);
            v.put("message", message == null ? "" : message);
            v.put("pushed_count", pushed);
            v.put("pulled_count", pulled);
            v.put("duration_ms", durationMs);
            db.insert("sync_log", null, v);
            Log.d(TAG, eventType + " pushed=" + pushed + ", pulled=" + pulled + ", durationMs=" + durationMs + ", message=" + message);
        } catch (Exception e) {
            Log.e(TAG, "log event failed", e);
        }
    }

    /**
     * Unlike logEvent, this has no catch, and the insert result is ignored.
     */
    public void logConflict(String tableName, int recordId, String syncId, long clientVersion, long serverVersion, String message) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("table_name", tableName);
        v.put("record_id", recordId);
        v.put("sync_id", syncId);
        v.put("client_row_version", clientVersion);
        v.put("server_row_version", serverVersion);
        v.put("message", message);
        db.insert("sync_conflict", null, v);
    }

    /**
     * A null result resets all four schema fields to 0 or "".
     */
    public void updateSchemaStatus(SchemaCheckResult result) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("schema_version", result == null ? 0 : result.schemaVersion);
        values.put("schema_ready_tables", result == null ? "" : join(result.readyTables));
        values.put("schema_skipped_tables", result == null ? "" : join(result.skippedTables));
        values.put("schema_last_error", result == null ? "" : joinSchemaMessages(result));
        values.put("updated_at", nowSql());
        db.update("sync_state", values, "name=?", new String[]{"default"});
    }

    /**
     * The count is done in SQL on the caller's handle, so it includes changes not yet committed in
     * the caller's transaction. updated_at gets SQLite's CURRENT_TIMESTAMP text, which has no
     * milliseconds, unlike nowSql.
     */
    private void updatePendingCount(SQLiteDatabase db) {
        db.execSQL("UPDATE sync_state SET pending_count = (SELECT COUNT(*) FROM sync_queue WHERE sync_status='PENDING'), updated_at=CURRENT_TIMESTAMP WHERE name='default'");
    }

    private int pendingCount(SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(*) FROM sync_queue WHERE sync_status='PENDING'", null);
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            close(c);
        }
    }

    /**
     * Matches only real tables in sqlite_master, so a view with that name reads as missing.
     */
    private boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
            return c.moveToFirst();
        } finally {
            close(c);
        }
    }

    /**
     * The column name is compared without regard to case.
     */
    private boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info(" + q(tableName) + ")", null);
            int nameIndex = c.getColumnIndex("name");
            while (c.moveToNext()) {
                if (nameIndex >= 0 && columnName.equalsIgnoreCase(c.getString(nameIndex))) return true;
            }
            return false;
        } finally {
            close(c);
        }
    }

    /**
     * Wraps the name in brackets and doubles any "]". For example, sale becomes [sale] and a]b
     * becomes [a]]b].
     */
    private String q(String name) {
        return "[" + name.replace("]", "]]") + "]";
    }

    /**
     * Only null is replaced; an empty string is returned as it is.
     */
    private String safe(String s, String fallback) {
        return s == null ? fallback : s;
    }

    private String join(List<String> values) {
        if (values == null || values.size() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(values.get(i));
        }
        return sb.toString();
    }

    private String joinErrors(SchemaCheckResult result) {
        if (result == null || result.errors.size() == 0) return "";
        return result.errorSummary();
    }

    /**
     * Example: errors "E1" with warnings "W1" give "E1; Warnings: W1". When either part is empty,
     * the other is returned on its own.
     */
    private String joinSchemaMessages(SchemaCheckResult result) {
        if (result == null) return "";
        String errors = joinErrors(result);
        String warnings = result.warningSummary();
        if (errors.length() == 0) return warnings;
        if (warnings.length() == 0) return errors;
        return errors + "; Warnings: " + warnings;
    }

    /**
     * Device-local time with milliseconds. A new formatter is made on each call, so no
     * SimpleDateFormat instance is shared between threads.
     */
    private String nowSql() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    private void close(Cursor c) {
        if (c != null) c.close();
    }
}

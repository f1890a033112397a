/*
 * Runs SQL Server sync cycles on one scheduled worker thread and offers a separate sale
 * reconciliation for the sync screen. runSync opens a connection, passes the local table layout to
 * the schema step, pushes each ready table's pending queue through pushRow, and pulls rows above
 * the stored cursor through pullRows. It then hands those rows to the repository and downloads the
 * product images they point to. reconcile reads local and server sales keyed by "pos|client id",
 * counts the differences and can resend documents with the same pushRow. runSync and reconcile are
 * both synchronized on the instance, so a reconciliation never overlaps a sync run. Shared state
 * sits in the repository (queue, cursor, status) and in ConnectionManager's static configuration.
 */
package com.teldetro.pos.techicalservices.sync;

import android.content.ContentValues;
import android.content.Context;

import com.teldetro.pos.domain.inventory.DBserver;
import com.teldetro.pos.license.MachineIdProvider;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.ConnectionManager;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Background sync with the SQL Server on one worker thread: check the server schema, push the
 * pending queue of the ready tables, pull rows above the stored server_version cursor, download
 * the product images they name, and the sale reconciliation behind the sync screen.
 */
public class BackgroundSyncManager {

    /**
     * Counters filled by one reconcile call. The push counters stay 0 when inspecting only, and
     * inspected becomes true only when the whole pass finishes.
     */
    public static class SaleReconciliation {
        public boolean inspected;
        public int clientSaleCount;
        public int serverSaleCount;
        public int clientLineItemCount;
        public int serverLineItemCount;
        public int clientOnlySaleCount;
        public int clientOnlyLineItemCount;
        public int serverOnlySaleCount;
        public int mismatchSaleCount;
        public int mismatchLineItemCount;
        public int pendingPush;
        public int saleHeadersSucceeded;
        public int pushFailed;
        public int pushedSales;
        public int pushedLineItems;
        public int lineItemsFailed;
        public int lineItemsSkipped;
        public int documentsCompleted;
        public int documentsIncomplete;
    }

    /**
     * This is the delay between the end of one run and the start of the next, because the task is
     * scheduled with a fixed delay.
     */
    private static final long INTERVAL_SECONDS = 60;
    /**
     * The maximum number of queue items pushed per table in one run, and also the page size used
     * when reading local sales.
     */
    private static final int BATCH = 500;
    private static BackgroundSyncManager instance;
    private final Context context;
    private final BackgroundSyncRepository repository;
    /**
     * One thread means scheduled runs and syncNow requests queue behind each other.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Runnable run = new Runnable() { @Override public void run() { runSync(); } };
    /**
     * Guarded by the synchronized startIfEnabled and never cleared. Disabling sync leaves the
     * schedule in place; runSync just returns early.
     */
    private boolean scheduled;
    /**
     * volatile so any thread calling getLastSaleReconciliation sees the result stored by whichever
     * thread ran reconcile.
     */
    private volatile SaleReconciliation lastSaleReconciliation;
    /** The schema step. SQL Server's catalog views are needed for it; a test server replaces it. */
    ServerSyncSchemaManager schemaManager = new ServerSyncSchemaManager();

    private BackgroundSyncManager(Context context) {
        // The application context is kept instead of the caller's, so the singleton does not hold
        // on to an activity.
        this.context = context.getApplicationContext();
        repository = new BackgroundSyncRepository(this.context);
    }

    public static synchronized BackgroundSyncManager getInstance(Context context) {
        // The application context is the same for the life of the process (one per test run).
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BackgroundSyncManager(context);
        }
        return instance;
    }

    public synchronized void startIfEnabled() {
        // The first run starts immediately (initial delay 0), and later runs follow every
        // INTERVAL_SECONDS.
        if (!scheduled && repository.isSyncEnabled()) {
            scheduled = true;
            worker.scheduleWithFixedDelay(run, 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
        }
    }

    public void syncNow() {
        // Runs even when nothing is scheduled; runSync still returns at once if sync is disabled.
        worker.execute(run);
    }

    public void setEnabled(boolean enabled) {
        repository.setSyncEnabled(enabled);
        // Disabling only stores the flag.
        if (enabled) startIfEnabled();
    }

    public void onConnectionConfigChanged() {
        syncNow();
    }

    public SyncStatus getStatus() {
        return repository.getStatus();
    }

    /** One sync run; the queue stays pending and the error is shown when the server can't be had. */
    synchronized void runSync() {
        // When disabled, nothing is changed: not the status, not the queue, not the log.
        if (!repository.isSyncEnabled()) return;
        long started = System.currentTimeMillis();
        // These are declared outside the try so the catch can log the partial counts of a run that
        // failed midway.
        int pushed = 0, pulled = 0;
        Connection connection = null;
        try {
            connection = connect();
            SchemaCheckResult schema = schemaManager.ensureSyncSchema(connection,
                    new ClientSchemaInspector(context).inspectTables(SyncTableDefinition.SYNC_TABLES));
            repository.updateSchemaStatus(schema);
            repository.resetStaleProcessingQueue();
            repository.ensureLocalSyncIds(SyncTableDefinition.SYNC_TABLES);
            for (SyncTableDefinition table : SyncTableDefinition.SYNC_TABLES) {
                // Only tables that are push-enabled and that the schema step reported as ready are
                // pushed.
                if (table.pushEnabled && schema.isTableReady(table.serverTableName)) pushed += pushQueue(connection, table);
            }
            // Every table pulls from base, the cursor at the start of the run, not from the
            // advanced cursor. blocked starts at Long.MAX_VALUE, so with no failures min(cursor,
            // blocked) is cursor. Example: base is 100, table A applies up to 150 with no errors,
            // and table B has errors with a maxServerVersion of 130. The run commits 130, so A's
            // rows from 131 to 150 are pulled again next time.
            long base = repository.lastServerVersion(), cursor = base, blocked = Long.MAX_VALUE;
            // Product _id mapped to the http image URL that came in this pull.
            Map<Integer, String> imageUrls = new HashMap<>();
            for (SyncTableDefinition table : SyncTableDefinition.SYNC_TABLES) {
                if (!table.pullEnabled || !schema.isTableReady(table.serverTableName)) continue;
                List<ContentValues> rows = pullRows(connection, table, base);
                // The apply keeps a managed local path in place of a server URL, so the URLs are read first.
                for (ContentValues row : rows) {
                    String pic = row.getAsString("pic");
                    if ("product_catalog".equals(table.clientTableName) && repository.isHttpImageUrl(pic)) imageUrls.put(row.getAsInteger("_id"), pic);
                }
                BackgroundSyncRepository.ApplyRowsResult result = repository.applyRowsFromServerDetailed(table.clientTableName, rows);
                pulled += result.successCount();
                // A failed row holds the cursor below it for every table.
                if (result.errors > 0) blocked = Math.min(blocked, result.maxServerVersion);
                else cursor = Math.max(cursor, result.maxServerVersion);
            }
            // Images are fetched after every table has been applied, even if some rows failed.
            syncProductImages(imageUrls);
            // A failed schema step leaves the cursor, so the tables it kept back are pulled later.
            if (schema.success) repository.commitSuccessfulSync(Math.min(cursor, blocked), pushed, pulled);
            else repository.setRunState(BackgroundSyncRepository.STATUS_FAILED, schema.errorSummary(), pushed, pulled, false);
            // Reached after a successful run or a failed schema step, but not after an exception.
            repository.cleanupOldSyncedQueue();
            repository.logEvent(schema.success ? "SyncCompleted" : "SyncFailed", schema.summary(), pushed, pulled, System.currentTimeMillis() - started);
        } catch (Exception e) {
            // Any exception from connect, the schema step, the push or the pull ends up here. The
            // cursor is not committed, so the same rows are pulled again next run.
            String error = ConnectionManager.describeRootCause(e);
            repository.resetStaleProcessingQueue();
            repository.markBatchFailed(error, 0);
            repository.logEvent("SyncFailed", error, pushed, pulled, System.currentTimeMillis() - started);
        } finally {
            close(connection);
        }
    }

    /** The saved server row is used only while nothing (the sync screen) has configured the connection. */
    private Connection connect() throws SQLException {
        // The saved row 1 is read only while ConnectionManager has no host. Once a host is
        // configured, later calls reuse it.
        if (ConnectionManager.configuredHost().isEmpty()) {
            DBserver server = new SaleDaoAndroid(new AndroidDatabase(context)).getDBserverById(1);
            // A missing row becomes a blank DBserver, whose fields are passed to configure as they
            // are.
            if (server == null) server = new DBserver();
            ConnectionManager.configure(server.getServername(), server.getDbname(), server.getPuser(), server.getPpassword());
        }
        return ConnectionManager.openConnection("background");
    }

    private int pushQueue(Connection connection, SyncTableDefinition table) {
        // The whole batch is flagged as processing before any row is sent.
        List<ContentValues> queue = repository.getPendingQueue(table.clientTableName, BATCH);
        repository.markQueueItemsProcessing(queue);
        List<Integer> done = new ArrayList<>();
        for (ContentValues item : queue) {
            Integer queueId = item.getAsInteger("_id");
            try {
                ContentValues local = repository.getLocalRowForQueue(table.clientTableName, item);
                if (local == null) throw new IllegalStateException("Local row not found record_id=" + item.getAsInteger("record_id"));
                // Each item is pushed on its own. A failure, including a local row that no longer
                // exists, marks only that item as failed, and the loop goes on.
                pushRow(connection, table, local);
                done.add(queueId);
            } catch (Exception e) {
                repository.markQueueItemsFailed(Collections.singletonList(queueId), ConnectionManager.describeRootCause(e));
            }
        }
        // The successful items are marked synced together after the loop. The return value counts
        // only those items.
        repository.markQueueItemsSynced(done);
        return done.size();
    }

    /** Updates the server row by its client key and inserts it when there is none. */
    private void pushRow(Connection connection, SyncTableDefinition table, ContentValues local) throws SQLException {
        // Copies the local columns except the two server version columns, renaming the client key
        // column to the server's client key column. For instance, if the definition mapped _id to
        // client_sale_id, the value _id=7 would be sent as client_sale_id=7.
        Map<String, Object> values = new HashMap<>();
        for (String column : local.keySet()) {
            if (column.equals("server_version") || column.equals("server_rowversion")) continue;
            values.put(column.equals(table.clientPrimaryKeyColumn) ? table.serverClientPrimaryKeyColumn : column, local.get(column));
        }
        // The server row is written with sync_status SYNCED.
        values.put("sync_status", "SYNCED");
        if ("sale_lineitem".equals(table.clientTableName)) {
            // A line needs its parent's server_id, looked up by pos and client_sale_id equal to
            // the local sale_id. If the parent is absent, an exception is thrown before anything
            // is written, so a sale must be pushed before its lines.
            List<Object> parent = select(connection, "SELECT [server_id] FROM [dbo].[sale] WHERE [pos]=? AND [client_sale_id]=?",
                    local.get("pos"), local.get("sale_id"));
            if (parent.isEmpty()) throw new SQLException("Parent sale not on server sale_id=" + local.get("sale_id"));
            values.put("server_sale_id", parent.get(0));
        }
        // Tables that keep the client primary key match on the server primary key column. The
        // others match on the comma-separated business key, for example "pos,client_sale_id" would
        // give two WHERE terms.
        List<String> keys = table.preserveClientPrimaryKey
                ? Collections.singletonList(table.serverPrimaryKeyColumn) : Arrays.asList(table.businessKey.split(","));
        List<String> columns = new ArrayList<>(values.keySet());
        // Key columns are kept out of SET and are only used in WHERE.
        columns.removeAll(keys);
        StringBuilder set = new StringBuilder(), where = new StringBuilder(), names = new StringBuilder(), marks = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (String column : columns) {
            set.append(set.length() == 0 ? "" : ",").append(q(column)).append("=?");
            args.add(values.get(column));
        }
        for (String key : keys) {
            where.append(where.length() == 0 ? "" : " AND ").append(q(key)).append("=?");
            args.add(values.get(key));
        }
        String target = "[dbo]." + q(table.serverTableName);
        // Tries UPDATE first. If no row matched, it falls through to INSERT with every column.
        // Example: 10 SET columns and 2 keys bind 12 parameters for the update, and the insert
        // binds the same 12 in column order.
        if (execute(connection, "UPDATE " + target + " SET " + set + " WHERE " + where, args) > 0) return;
        columns.addAll(keys);
        // args is rebuilt so the parameters follow the insert's column order, with the keys last.
        args.clear();
        for (String column : columns) {
            names.append(names.length() == 0 ? "" : ",").append(q(column));
            marks.append(marks.length() == 0 ? "?" : ",?");
            args.add(values.get(column));
        }
        execute(connection, "INSERT INTO " + target + " (" + names + ") VALUES (" + marks + ")", args);
    }

    /** Server rows above the cursor, in version order, as local rows; sales only of this device. */
    private List<ContentValues> pullRows(Connection connection, SyncTableDefinition table, long after) throws SQLException {
        // Tables not keyed by the client primary key are read only for this device, filtered by
        // pos equal to the machine id.
        boolean ownSales = !table.preserveClientPrimaryKey;
        String sql = "SELECT * FROM [dbo]." + q(table.serverTableName) + " WHERE [server_version]>?"
                + (ownSales ? " AND [pos]=?" : "") + " ORDER BY [server_version]";
        PreparedStatement statement = ConnectionManager.prepareStatement(connection, sql);
        List<ContentValues> rows = new ArrayList<>();
        // Server columns with no local counterpart are dropped, so the server may carry extra
        // columns.
        Set<String> localColumns = new HashSet<>(repository.localColumnNames(table.clientTableName));
        // A new formatter is created for each call because SimpleDateFormat cannot be shared
        // safely between threads. Dates become text with millisecond precision.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            statement.setLong(1, after);
            if (ownSales) statement.setString(2, MachineIdProvider.getMachineId());
            ResultSet rs = statement.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                ContentValues row = new ContentValues();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String column = meta.getColumnLabel(i);
                    // The server's client key column is renamed back to the local primary key,
                    // ignoring case.
                    if (column.equalsIgnoreCase(table.serverClientPrimaryKeyColumn)) column = table.clientPrimaryKeyColumn;
                    if (!localColumns.contains(column)) continue;
                    Object value = rs.getObject(i);
                    // The order of checks matters. Boolean becomes 1 or 0. Decimal and floating
                    // types are checked before the general Number case, so 12.5 stays a double
                    // instead of being cut to the long 12. Other numbers become long, dates become
                    // formatted text and bytes are kept. Anything else is read with getString.
                    if (value == null) row.putNull(column);
                    else if (value instanceof Boolean) row.put(column, (Boolean) value ? 1L : 0L);
                    else if (value instanceof java.math.BigDecimal || value instanceof Double || value instanceof Float) row.put(column, ((Number) value).doubleValue());
                    else if (value instanceof Number) row.put(column, ((Number) value).longValue());
                    else if (value instanceof java.util.Date) row.put(column, time.format((java.util.Date) value));
                    else if (value instanceof byte[]) row.put(column, (byte[]) value);
                    else row.put(column, rs.getString(i));
                }
                rows.add(row);
            }
            rs.close();
        } finally {
            statement.close();
        }
        return rows;
    }

    /**
     * Downloads into filesDir/product-images each product image the pull named by URL, and each
     * managed file gone missing, then points the product at its file.
     */
    private void syncProductImages(Map<Integer, String> pulledUrls) {
        // All managed image files live in filesDir/product-images, named by product id.
        File dir = new File(context.getFilesDir(), "product-images");
        for (ContentValues product : repository.getProductImageRows()) {
            int id = product.getAsInteger("_id");
            String pic = product.getAsString("pic"), known = product.getAsString("server_value");
            boolean managed = repository.isManagedProductImagePath(pic);
            // If pic is not a managed path, pic itself is taken as the URL. If it is managed, the
            // URL from this pull is used when there is one, and otherwise the last known
            // server_value.
            String url = !managed ? pic : pulledUrls.containsKey(id) ? pulledUrls.get(id) : known;
            // && binds tighter than ||. A product is skipped when the URL is not http. It is also
            // skipped when the URL equals the known one and either the last attempt is marked
            // FAILED or the managed file exists with a length above 0. So a deleted or empty
            // managed file is downloaded again, and a FAILED product is retried only after its URL
            // changes.
            if (!repository.isHttpImageUrl(url) || url.equals(known)
                    && ("FAILED".equals(product.getAsString("sync_status")) || managed && new File(pic).length() > 0)) continue;
            // The download goes to a .part file and is renamed to .img only when complete, so an
            // interrupted download never takes the image's place.
            File file = new File(dir, id + ".img"), part = new File(dir, id + ".part");
            // Stays -1 when no response code was read, for example when the connection fails; that
            // value is what gets logged.
            int status = -1;
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                http.setConnectTimeout(15000);
                http.setReadTimeout(30000);
                try {
                    status = http.getResponseCode();
                    // Any response other than 200 is turned into an IOException and handled in the
                    // catch below.
                    if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
                    // The directory is created only after a 200 response.
                    dir.mkdirs();
                    InputStream in = http.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                    } finally {
                        out.close();
                        in.close();
                    }
                } finally {
                    http.disconnect();
                }
                // A failed rename is treated like a failed download.
                if (!part.renameTo(file)) throw new IOException("Cannot rename " + part);
                repository.recordProductImage(id, url, file.getAbsolutePath(), product.getAsString("server_version"), null);
                ImageSyncDiagnosticLog.record(context, "ImageDownloaded", id, pic, url, status, null, null, file.getAbsolutePath(), "SYNCED");
            } catch (Exception e) {
                // The partial file is removed, so the next attempt starts clean.
                part.delete();
                String error = ConnectionManager.describeRootCause(e);
                // The failure is recorded with the URL and the error, and with no local path.
                repository.recordProductImage(id, url, null, null, error);
                ImageSyncDiagnosticLog.record(context, "ImageDownloadFailed", id, pic, url, status, error, e, file.getAbsolutePath(), "FAILED");
            }
        }
    }

    public SaleReconciliation inspectSaleData() throws Exception {
        // Counts the differences only. The two methods below use the same pass but also push
        // documents.
        return reconcile(false, false);
    }

    public SaleReconciliation resendMissingSaleData() throws Exception {
        // Pushes only the documents SaleRecoveryPolicy picks when force is false.
        return reconcile(true, false);
    }

    public SaleReconciliation forceResendAllSaleData() throws Exception {
        // Pushes with force set, leaving the choice of documents to SaleRecoveryPolicy.shouldPush.
        return reconcile(true, true);
    }

    public SaleReconciliation getLastSaleReconciliation() {
        return lastSaleReconciliation;
    }

    /**
     * Compares the local sales and line items with the server's by pos and client id, then, when
     * asked, pushes each document that SaleRecoveryPolicy picks.
     */
    private synchronized SaleReconciliation reconcile(boolean push, boolean force) throws Exception {
        SaleReconciliation reconciliation = new SaleReconciliation();
        // Uses the same connection fallback as runSync, reading the saved server row only when no
        // host is configured.
        Connection connection = connect();
        try {
            reconciliation.pendingPush = repository.repairSalePendingQueues(false);
            Map<String, Object[]> serverSales = new HashMap<>(), serverLines = new HashMap<>();
            List<ContentValues> sales = new ArrayList<>();
            // Reads every local sale, BATCH rows at a time. Each page's last _id is passed as the
            // start of the next page, and the loop stops on an empty page.
            for (List<ContentValues> page = repository.getLocalRowsBatch("sale", 0, BATCH); !page.isEmpty();
                 page = repository.getLocalRowsBatch("sale", page.get(page.size() - 1).getAsInteger("_id"), BATCH)) {
                sales.addAll(page);
            }
            Set<String> posValues = new HashSet<>();
            for (ContentValues sale : sales) {
                String pos = sale.getAsString("pos");
                // The server is queried once for each distinct pos value, reading both its sales
                // and its lines.
                if (!posValues.add(pos)) continue;
                readServer(connection, "SELECT [client_sale_id],[total],[status] FROM [dbo].[sale] WHERE [pos]=?", pos, serverSales);
                readServer(connection, "SELECT [client_lineitem_id],[quantity],[unit_price] FROM [dbo].[sale_lineitem] WHERE [pos]=?", pos, serverLines);
            }
            // These counts include every server row for those pos values, whether or not the
            // device still has the sale.
            reconciliation.serverSaleCount = serverSales.size();
            reconciliation.serverLineItemCount = serverLines.size();
            SyncTableDefinition saleTable = definition("sale"), lineTable = definition("sale_lineitem");
            for (ContentValues sale : sales) {
                int saleId = sale.getAsInteger("_id");
                // The key has the form readServer builds, for example "A1|7". The entry is
                // removed, so whatever is left after the loop counts as server-only.
                Object[] serverSale = serverSales.remove(sale.getAsString("pos") + "|" + saleId);
                List<ContentValues> lines = repository.getSaleLineItems(saleId);
                // A document counts as missing when its header or any of its lines is absent on
                // the server. A document whose rows all exist but whose values differ only adds to
                // the mismatch counters.
                boolean missing = serverSale == null;
                reconciliation.clientSaleCount++;
                if (missing) reconciliation.clientOnlySaleCount++;
                else if (differs(serverSale, sale, "total", "status")) reconciliation.mismatchSaleCount++;
                for (ContentValues line : lines) {
                    // Lines are looked up with get, not remove, so no server-only line count is
                    // produced.
                    Object[] serverLine = serverLines.get(line.getAsString("pos") + "|" + line.getAsInteger("_id"));
                    reconciliation.clientLineItemCount++;
                    if (serverLine == null) { reconciliation.clientOnlyLineItemCount++; missing = true; }
                    else if (differs(serverLine, line, "quantity", "unit_price")) reconciliation.mismatchLineItemCount++;
                }
                if (!push || !SaleRecoveryPolicy.shouldPush(force, missing)) continue;
                String error = "";
                try {
                    pushRow(connection, saleTable, sale);
                    reconciliation.saleHeadersSucceeded++;
                    reconciliation.pushedSales++;
                } catch (SQLException e) {
                    // When the header fails, its lines are not tried; they are counted as skipped
                    // and the whole document is marked pending.
                    reconciliation.pushFailed++;
                    reconciliation.lineItemsSkipped += lines.size();
                    reconciliation.documentsIncomplete++;
                    repository.markSaleDocumentPending(saleId, ConnectionManager.describeRootCause(e));
                    continue;
                }
                // Each line is pushed on its own. error keeps only the message of the last line
                // that failed.
                for (ContentValues line : lines) {
                    try {
                        pushRow(connection, lineTable, line);
                        reconciliation.pushedLineItems++;
                    } catch (SQLException e) {
                        reconciliation.lineItemsFailed++;
                        error = ConnectionManager.describeRootCause(e);
                    }
                }
                // The document is marked synced only if every one of its lines was pushed.
                if (error.length() == 0) { repository.markSaleDocumentSynced(saleId); reconciliation.documentsCompleted++; }
                else { repository.markSaleDocumentPending(saleId, error); reconciliation.documentsIncomplete++; }
            }
            reconciliation.serverOnlySaleCount = serverSales.size();
            // Set only at the end of a full pass. An exception propagates out and leaves the
            // previous result in place.
            reconciliation.inspected = true;
            lastSaleReconciliation = reconciliation;
            return reconciliation;
        } finally {
            close(connection);
        }
    }

    /** Server rows keyed "pos|client id", with the two compared columns. */
    private void readServer(Connection connection, String sql, String pos, Map<String, Object[]> into) throws SQLException {
        PreparedStatement statement = ConnectionManager.prepareStatement(connection, sql);
        try {
            statement.setString(1, pos);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) into.put(pos + "|" + rs.getLong(1), new Object[]{rs.getObject(2), rs.getObject(3)});
            rs.close();
        } finally {
            statement.close();
        }
    }

    /**
     * Two numbers are compared as doubles, so a server BigDecimal 120.50 equals a local Double
     * 120.5. Everything else is compared as text, so "PAID" and "paid" differ, while two nulls
     * both become "null" and match.
     */
    private boolean differs(Object[] server, ContentValues local, String first, String second) {
        String[] columns = {first, second};
        for (int i = 0; i < 2; i++) {
            Object a = server[i], b = local.get(columns[i]);
            if (a instanceof Number && b instanceof Number) {
                if (Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) != 0) return true;
            } else if (!String.valueOf(a).equals(String.valueOf(b))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first column of each result row, in row order.
     */
    private List<Object> select(Connection connection, String sql, Object... args) throws SQLException {
        PreparedStatement statement = ConnectionManager.prepareStatement(connection, sql);
        List<Object> values = new ArrayList<>();
        try {
            for (int i = 0; i < args.length; i++) statement.setObject(i + 1, args[i]);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) values.add(rs.getObject(1));
            rs.close();
        } finally {
            statement.close();
        }
        return values;
    }

    private int execute(Connection connection, String sql, List<Object> args) throws SQLException {
        PreparedStatement statement = ConnectionManager.prepareStatement(connection, sql);
        try {
            for (int i = 0; i < args.size(); i++) statement.setObject(i + 1, args.get(i));
            // Returns the affected row count, which pushRow uses to decide between update and
            // insert.
            return statement.executeUpdate();
        } finally {
            statement.close();
        }
    }

    private static SyncTableDefinition definition(String clientTableName) {
        for (SyncTableDefinition table : SyncTableDefinition.SYNC_TABLES) {
            if (table.clientTableName.equals(clientTableName)) return table;
        }
        // A table name missing from SYNC_TABLES is a programming error, and reconcile fails with
        // it.
        throw new IllegalArgumentException(clientTableName);
    }

    private static String q(String name) {
        // Brackets a SQL Server identifier and doubles any closing bracket inside it, so a]b
        // becomes [a]]b].
        return "[" + name.replace("]", "]]") + "]";
    }

    private static void close(Connection connection) {
        try {
            // A null connection is skipped, and an error raised while closing is swallowed so it
            // cannot replace the run's own result.
            if (connection != null) connection.close();
        } catch (SQLException ignored) {
        }
    }
}

/*
 * Builds one data-only SQL Server script from the app's local SQLite tables and saves it under a
 * folder in the public Downloads directory. export reads each client table's columns and row count
 * and maps the columns onto the fixed server description in REFERENCE_TABLES. It then walks every
 * row once to check it against the server types, collecting rejected row ids in ValidationErrors.
 * A second pass over the same primary-key ordered cursors writes one TRY/TRANSACTION block of
 * multi-row INSERTs per table, leaving out rejected rows, and ends with a row-count query. Mapping
 * state is stored on the static TableSpec objects and on the ColumnInfo lists, so mapping has to
 * run before validation and writing.
 */
package com.teldetro.pos.techicalservices.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.ConnectionManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** ส่งออกข้อมูล Client SQLite เป็นไฟล์ SQL สำหรับ Import เข้า SQL Server หนึ่งไฟล์ */
public final class LocalSqlScriptExporter {

    /**
     * Tag for every log call, including each full validation detail written by
     * ValidationErrors.add, so the complete error list can be filtered from logcat even when the
     * file header is long.
     */
    private static final String TAG = "POS_SQL_EXPORT";
    /**
     * Upper bound on row constructors in one INSERT ... VALUES statement. exportTable ends the
     * statement with a semicolon once this many rows are written and starts a new INSERT header,
     * which keeps every statement under SQL Server's limit of 1000 rows per VALUES list.
     */
    public static final int ROWS_PER_BATCH = 500;
    /**
     * Bounds of SQL Server INT. validateServerIntegerRange uses them for int and for any integer
     * type name it does not list separately.
     */
    private static final BigInteger SQL_INT_MIN = BigInteger.valueOf(Integer.MIN_VALUE);
    private static final BigInteger SQL_INT_MAX = BigInteger.valueOf(Integer.MAX_VALUE);

    /** ลำดับการ INSERT และ Mapping ตาราง Client -> ตาราง Server */
    private static final TableSpec[] INSERT_ORDER = {
            new TableSpec("customer", "customer"),
            new TableSpec("product_catalog", "product_catalog"),
            new TableSpec("sale", "sale"),
            new TableSpec("sale_lineitem", "sale_lineitem"),
            new TableSpec("stock", "stock"),
            new TableSpec("stock_sum", "stock_sum"),
            new TableSpec("out", "sout")
    };
    /** Reference Schema เดียวกับ SQLQuery_init.sql */
    private static final Map<String, TargetTable> REFERENCE_TABLES = referenceTables();


    /** ข้อมูลความคืบหน้าที่ส่งให้ ProgressListener */
    public static final class Progress {
        /**
         * table is a server table name or a phase label, or "-" in the failure report. exported
         * and total are running row counts across all tables, not per-table counts.
         */
        public final String table;
        public final long exported;
        public final long total;
        /**
         * filesCreated is 1 only in the final success report. lastError is "-" except in the
         * failure report, where it carries the exception message.
         */
        public final int filesCreated;
        public final String lastError;

        Progress(String table, long exported, long total, int filesCreated, String lastError) {
            this.table = table;
            this.exported = exported;
            this.total = total;
            this.filesCreated = filesCreated;
            this.lastError = lastError;
        }
    }

    /** รับความคืบหน้าระหว่าง Export */
    public interface ProgressListener {
        /**
         * Called on the exporting thread between steps. A RuntimeException thrown here is logged
         * and swallowed by notifyProgress, so a faulty listener cannot abort an export.
         */
        void onProgress(Progress progress);
    }

    /** ผลลัพธ์จํานวนแถวที่ Export ของแต่ละตาราง */
    public static final class Result {
        /**
         * file is the renamed .sql file, and files always holds just its name because the export
         * writes a single script.
         */
        public final File file;
        public final File directory;
        public final List<String> files;
        /**
         * tableCounts is keyed by server table name in INSERT_ORDER order and already excludes
         * rows skipped by validation. totalRows counts every source row, and exportedRows counts
         * only the rows written as INSERT values.
         */
        public final Map<String, Long> tableCounts;
        public final long totalRows;
        public final long exportedRows;
        public final long skippedRows;

        Result(File file, Map<String, Long> tableCounts, long totalRows, long exportedRows, long skippedRows) {
            this.file = file;
            this.directory = file.getParentFile();
            this.files = Collections.singletonList(file.getName());
            this.tableCounts = tableCounts;
            this.totalRows = totalRows;
            this.exportedRows = exportedRows;
            this.skippedRows = skippedRows;
        }
    }

    private final Context context;
    private final ProgressListener listener;

    /**
     * listener may be null, in which case notifyProgress does nothing. Only the application
     * context is kept, so the exporter does not hold on to a caller's Activity.
     */
    public LocalSqlScriptExporter(Context context, ProgressListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Runs the whole export on the calling thread and reads every client row twice, once to
     * validate and once to write. On any exception it deletes the partial temp file, reports the
     * message to the listener and rethrows. The caller therefore gets either a complete .sql file
     * or an exception, never a half-written .sql file.
     */
    public Result export() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File exportDirectory = new File(downloads, "PosKaideeSqlExport");
        // mkdirs returns false when the folder already exists, so the isDirectory check tells an
        // existing folder apart from a real failure.
        if (!exportDirectory.mkdirs() && !exportDirectory.isDirectory()) {
            throw new IllegalStateException("ไม่สามารถสร้างโฟลเดอร์ Export: " + exportDirectory.getAbsolutePath());
        }
        // The name has a one-second resolution. When two exports fall in the same second,
        // uniqueOutputFile adds _1, _2 and so on rather than overwriting.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // เขียน .tmp ก่อนเปลี่ยนชื่อเมื่อครบ เพื่อป้องกันไฟล์ครึ่งใบ
        File sqlFile = uniqueOutputFile(exportDirectory, "POS_Server_Initial_" + timestamp, ".sql");
        // The temp path is the final path plus .tmp, which is the same sibling name
        // uniqueOutputFile checks when it picks a free name.
        File tempFile = new File(sqlFile.getAbsolutePath() + ".tmp");

        AndroidDatabase helper = null;
        SQLiteDatabase db = null;
        Writer writer = null;
        // Declared outside the try so the catch block can report how many rows were written before
        // the failure.
        long totalRows = 0L;
        long exported = 0L;
        Map<String, Long> tableCounts = new LinkedHashMap<>();
        Map<String, List<ColumnInfo>> tableColumns = new LinkedHashMap<>();
        try {
            helper = new AndroidDatabase(context);
            db = helper.getReadableDatabase();
            // Only used to confirm that each expected client table exists before its columns are
            // read. A missing table stops the export before anything is written to disk.
            Map<String, String> clientDdls = readSqliteMasterSchemas(db);
            for (TableSpec table : INSERT_ORDER) {
                // TableSpec objects are shared static instances, so flags left by an earlier
                // export must be cleared before mapping starts again.
                table.resetExportState();
                String ddl = clientDdls.get(table.clientTable);
                if (ddl == null) throw new IllegalStateException("ไม่พบตาราง Client: " + table.clientTable);
                List<ColumnInfo> columns = readColumns(db, table.clientTable);
                if (columns.isEmpty()) throw new IllegalStateException("ไม่พบ Column ของตาราง Client: " + table.clientTable);
                tableColumns.put(table.clientTable, columns);
                // This is the raw count, including rows that validation may reject later. The loop
                // after validation subtracts the rejected rows from the per-table figure, while
                // totalRows keeps the raw sum.
                long count = queryCount(db, table.clientTable);
                tableCounts.put(table.serverTable, count);
                totalRows += count;
            }
            notifyProgress("ตรวจ Schema SQLQuery_init.sql", 0, totalRows, 0, "-");
            // ตรวจ Column และข้อมูลของ Client ให้ตรงกับ Reference Schema
            applyReferenceSchema(tableColumns);
            // Validation relies on the server types and exportMapped flags that
            // applyReferenceSchema has just copied onto each ColumnInfo. If mapping did not run
            // first, every column would still be unmapped and the validation loop would skip it.
            ValidationErrors validation = validateClientData(db, tableColumns, totalRows);
            // นับเฉพาะแถวที่จริง ๆ แล้วสามารถ Import ได้
            for (TableSpec table : INSERT_ORDER) {
                // Example: 120 sale rows with 3 distinct rejected row ids gives 117. A row with
                // several bad cells is subtracted once, because rejected ids are kept in a set.
                long invalidCount = validation.invalidCount(table.clientTable);
                tableCounts.put(table.serverTable, tableCounts.get(table.serverTable) - invalidCount);
            }
            // The file is opened only after the whole client database has been read and validated,
            // so errors up to this point leave nothing on disk.
            writer = newWriter(tempFile);
            writeHeader(writer, totalRows, validation);
            writeServerSchemaSummary(writer, tableColumns);

            // INSERT เรียงตามความสัมพันธ์: customer -> product -> sale -> lineitem -> stock -> stock_sum -> sout
            for (TableSpec table : INSERT_ORDER) {
                // Tables are written in INSERT_ORDER. sale comes before sale_lineitem because each
                // line item's server_sale_id is a subquery against dbo.sale rows inserted earlier
                // in the script. exported is passed along as a running total, and the progress
                // total excludes skipped rows.
                exported = exportTable(writer, db, table, tableColumns.get(table.clientTable),
                        validation.invalidRows(table.clientTable), tableCounts.get(table.serverTable),
                        totalRows - validation.skippedRowCount(), exported);
            }
            writeVerifyCounts(writer, tableCounts);
            writer.flush();
            // The stream must be fully closed before the temp file is renamed. Setting writer to
            // null stops the finally block from closing it a second time.
            writer.close();
            writer = null;
            // เปลี่ยนจาก .tmp เป็น .sql เมื่อเขียนครบเรียบร้อยแล้ว
            if (!tempFile.renameTo(sqlFile)) throw new IllegalStateException("ไม่สามารถบันทึกไฟล์ SQL: " + sqlFile.getAbsolutePath());
            // The success report uses totalRows, which includes skipped rows, so exported can stay
            // below total even when the export has finished.
            notifyProgress("เสร็จแล้ว", exported, totalRows, 1, "-");
            Log.i(TAG, "Export complete file=" + sqlFile.getAbsolutePath()
                    + ", sourceRows=" + totalRows + ", exportedRows=" + exported
                    + ", skippedRows=" + validation.skippedRowCount());
            return new Result(sqlFile, tableCounts, totalRows, exported, validation.skippedRowCount());
        } catch (Exception ex) {
            // ลบไฟล์ .tmp ที่เขียนไม่ครบเมื่อล้มเหลว
            if (tempFile.exists() && !tempFile.delete()) {
                // A failed delete is only logged, so the original exception still reaches the
                // caller.
                Log.w(TAG, "Cannot delete incomplete export " + tempFile.getAbsolutePath());
            }
            // Reports how far the export got, using the running count, with the exception message
            // as lastError.
            notifyProgress("-", exported, totalRows, 0, safeMessage(ex));
            Log.e(TAG, "Local SQLite export failed; sqlServerConnection=false: " + safeMessage(ex), ex);
            throw ex;
        } finally {
            // Closes the writer only on the failure path. Close errors are ignored so they cannot
            // hide the exception already being thrown.
            if (writer != null) try { writer.close(); } catch (Exception ignored) {}
            // The database is closed before its helper.
            if (db != null) db.close();
            if (helper != null) helper.close();
        }
    }

    /** ตรวจข้อมูล Client ทุกแถวกับ Type ของ Server ก่อน Export */
    private ValidationErrors validateClientData(SQLiteDatabase db,
            Map<String, List<ColumnInfo>> tableColumns, long totalRows) throws Exception {
        // Uses the same column projection and primary-key ORDER BY that exportTable uses. That
        // makes position-based row ids such as row#7 refer to the same row in both passes.
        // Validation failures are recorded, not thrown, so bad data never stops the export here.
        ValidationErrors errors = new ValidationErrors();
        long processed = 0L;
        for (TableSpec table : INSERT_ORDER) {
            List<ColumnInfo> columns = tableColumns.get(table.clientTable);
            // 1-based position within the current table. rowIdentifier uses it as the id when a
            // row has no non-null _id.
            long row = 0L;
            Cursor cursor = null;
            try {
                notifyProgress("ตรวจสอบ: " + table.serverTable, processed, totalRows, 0, "-");
                cursor = db.query(table.clientTable, columnNames(columns), null, null, null, null,
                        primaryKeyOrderBy(columns));
                // The cursor column order must equal the ColumnInfo order, because the loop below
                // uses the list index as the cursor column index.
                if (cursor.getColumnCount() != columns.size()) {
                    throw new IllegalStateException("จำนวน Column จาก Cursor ไม่ตรงกับ Schema: table="
                            + table.clientTable + ", schema=" + columns.size()
                            + ", cursor=" + cursor.getColumnCount());
                }
                while (cursor.moveToNext()) {
                    row++;
                    String rowId = rowIdentifier(cursor, columns, row);
                    for (int i = 0; i < columns.size(); i++) {
                        // A client column with no server target is never written, so its values
                        // are not checked.
                        if (!columns.get(i).exportMapped) continue;
                        validateValue(table.clientTable, columns.get(i), cursor, i, rowId, errors);
                    }
                    processed++;
                    // Reports progress every 25 rows and once more when the last row overall has
                    // been checked.
                    if (processed % 25 == 0 || processed == totalRows) {
                        notifyProgress("ตรวจสอบ: " + table.serverTable, processed, totalRows, 0, "-");
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        // Runs after all tables have been checked, because it needs the set of sale rows already
        // rejected.
        validateSaleLineItemParents(db, errors);
        Log.i(TAG, "Preflight completed invalidFields=" + errors.count
                + ", skippedRows=" + errors.skippedRowCount());
        return errors;
    }

    /** ตรวจ sale_id ของ sale_lineitem กับ sale._id ก่อน เพื่อไม่ export แถวที่ map server_sale_id ไม่ได้ */
    private static void validateSaleLineItemParents(SQLiteDatabase db, ValidationErrors errors) {
        Cursor cursor = null;
        try {
            // The LEFT JOIN matches a parent on both sale_id and pos, the same pair the script's
            // server_sale_id subquery uses for client_sale_id and pos. Column 3 is therefore NULL
            // when the line item has no parent sale in this client data.
            cursor = db.rawQuery(
                "SELECT li._id,li.sale_id,li.pos,s._id FROM sale_lineitem li "
                        + "LEFT JOIN sale s ON s._id=li.sale_id AND s.pos=li.pos",
                null
            );
            while (cursor.moveToNext()) {
                String serverSaleId = cursor.isNull(3) ? null : cursor.getString(3);
                // A line item passes only when its parent exists and the parent's _id is not among
                // the rejected sale rows. A skipped sale therefore also skips every line item that
                // points to it.
                if (serverSaleId != null && !errors.invalidRows("sale").contains(serverSaleId)) continue;
                // This id is the line item's _id text, which is the same value rowIdentifier
                // returns for the row in the writing pass.
                String rowId = cursor.isNull(0) ? "row#unknown" : cursor.getString(0);
                String saleId = cursor.getString(1);
                String pos = cursor.getString(2);
                String actual = "sale_id=" + saleId + ", pos=" + pos;
                String reason = serverSaleId == null
                        ? "ไม่พบ sale แม่ด้วย key pos + sale_id จึงสร้าง server_sale_id ไม่ได้"
                        : "sale แม่ไม่ผ่าน Validation จึงไม่สามารถสร้าง server_sale_id ได้";
                // The error is filed against the derived server_sale_id column. A row already
                // rejected for a field error is recorded again but still counts once in
                // skippedRowCount.
                errors.add("sale_lineitem", rowId, validationDetail("sale_lineitem",
                        "server_sale_id", rowId, "BIGINT (derived from sale.server_id)",
                        actual, reason));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Checks one cell against the server type copied onto the column and records a detail for the
     * row instead of throwing. Every failure, including parser exceptions, ends in errors.add
     * through the catch block.
     */
    private static void validateValue(String table, ColumnInfo column, Cursor cursor, int index,
            String rowId, ValidationErrors errors) {
        // NULL is accepted when the server column allows it, or when writeValues will replace it
        // with a fallback expression. Example: a NULL sync_id in sale becomes NEWID().
        if (cursor.isNull(index)) {
            if (column.serverNullable || column.hasExportFallback) return;
            errors.add(table, rowId, validationDetail(table, column.name, rowId,
                    column.expectedServerType(), "NULL", "Server Column เป็น NOT NULL"));
            return;
        }
        // SQLite stores values with dynamic types, so the stored type is read per cell. It is used
        // to detect blobs and to build a safe log value.
        int type = cursor.getType(index);
        String actual = valueForLog(cursor, index, type);
        try {
            switch (column.serverKind) {
                case STRING:
                    // BLOB ในคอลัมน์ข้อความจะถูกเขียนเป็น hex literal จึงไม่ต้องตรวจความยาว
                    if (type == Cursor.FIELD_TYPE_BLOB) {
                        return;
                    }
                    // Length is counted in Java chars. serverLength -1, used for MAX types and
                    // types without a length, turns the check off. Example: NVARCHAR(100) rejects
                    // a 101-character name.
                    String text = cursor.getString(index);
                    int length = text == null ? 0 : text.length();
                    if (column.serverLength >= 0 && length > column.serverLength) {
                        throw new IllegalArgumentException("ความยาว " + length
                                + " เกิน Server length " + column.serverLength);
                    }
                    // A uniqueidentifier target needs text that UUID.fromString accepts; the
                    // parser's message becomes the reason.
                    if ("uniqueidentifier".equalsIgnoreCase(column.serverDataType)) UUID.fromString(text);
                    return;
                case INTEGER:
                    // Only plain digits with an optional sign pass. Text such as 12.0 or 1e3 is
                    // rejected, even though SQLite may hold it as a number.
                    BigInteger integer = parseInteger(cursor, index);
                    validateServerIntegerRange(integer, column.serverDataType);
                    return;
                case DECIMAL:
                    BigDecimal decimal = parseDecimal(cursor, index);
                    validateServerDecimal(decimal, column);
                    return;
                case REAL:
                    // Double.parseDouble accepts the strings NaN and Infinity, so they are
                    // rejected explicitly. Text that cannot be parsed throws
                    // NumberFormatException, which the catch block records.
                    double real = Double.parseDouble(cursor.getString(index));
                    if (Double.isNaN(real) || Double.isInfinite(real)) {
                        throw new IllegalArgumentException("ค่า REAL ไม่เป็น finite number");
                    }
                    return;
                case DATETIME:
                    // Only the date patterns listed in normalizeDate are accepted. An empty string
                    // counts as invalid, not as NULL.
                    if (normalizeDate(cursor.getString(index)) == null) {
                        throw new IllegalArgumentException("DateTime ต้องเป็นรูปแบบที่รองรับ");
                    }
                    return;
                case BOOLEAN:
                    parseBoolean(cursor, index);
                    return;
                case BINARY:
                    if (cursor.getBlob(index) == null) {
                        throw new IllegalArgumentException("Binary แปลงเป็น byte[] ไม่ได้");
                    }
                    return;
                // UNSUPPORTED kinds land here, for example a target type that parseServerKind does
                // not recognise. Every non-null value in such a column is then rejected.
                default:
                    throw new IllegalArgumentException("ไม่รองรับ Server type "
                            + column.serverDataType);
            }
        } catch (Exception ex) {
            // The exception text, such as a NumberFormatException message, becomes the Reason line
            // of the detail.
            errors.add(table, rowId, validationDetail(table, column.name, rowId,
                    column.expectedServerType(), actual, ex.getMessage()));
        }
    }

    /**
     * Raises the column's observed scale and integer-digit maxima so they cover this value;
     * sqlDecimalSize uses them to size DECIMAL types. Example: 123.4500 strips to 123.45, giving
     * scale 2 and 5-2=3 integer digits. 0.005 has precision 1 and scale 3, so its integer digits
     * are clamped to 1.
     */
    private static void updateDecimalStatistics(ColumnInfo column, BigDecimal value) {
        BigDecimal normalized = value.stripTrailingZeros();
        int scale = Math.max(0, normalized.scale());
        int integerDigits = Math.max(1, normalized.precision() - normalized.scale());
        if (scale > column.actualScale) column.actualScale = scale;
        if (integerDigits > column.actualIntegerDigits) column.actualIntegerDigits = integerDigits;
    }

    /**
     * The type name is compared in lower case. A null or unlisted name, int included, uses the INT
     * range. Example: 3000000000 fails for INT but passes for BIGINT.
     */
    private static void validateServerIntegerRange(BigInteger value, String serverType) {
        String type = serverType == null ? "" : serverType.toLowerCase(Locale.US);
        BigInteger min = SQL_INT_MIN;
        BigInteger max = SQL_INT_MAX;
        // tinyint is unsigned on SQL Server, so negative values fail here as well.
        if ("tinyint".equals(type)) {
            min = BigInteger.ZERO;
            max = BigInteger.valueOf(255L);
        } else if ("smallint".equals(type)) {
            min = BigInteger.valueOf(-32768L);
            max = BigInteger.valueOf(32767L);
        } else if ("bigint".equals(type)) {
            min = BigInteger.valueOf(Long.MIN_VALUE);
            max = BigInteger.valueOf(Long.MAX_VALUE);
        }
        if (value.compareTo(min) < 0 || value.compareTo(max) > 0) {
            throw new IllegalArgumentException("ค่าเกินช่วง Server " + serverType);
        }
    }

    /** ตรวจค่ากับ precision/scale ที่ประกาศไว้ของ Server */
    private static void validateServerDecimal(BigDecimal value, ColumnInfo column) {
        // A target with no declared precision, such as a bare money type, skips the check.
        if (column.serverPrecision <= 0) return;
        // Trailing zeros are stripped so that 1.2000 counts as scale 1. A value such as 1E+3
        // strips to precision 1 and scale -3, giving scale 0 and 1-(-3)=4 integer digits.
        BigDecimal normalized = value.stripTrailingZeros();
        int scale = Math.max(0, normalized.scale());
        int integerDigits = Math.max(1, normalized.precision() - normalized.scale());
        // Example for DECIMAL(18,4): at most 4 fraction digits and 14 integer digits. 1.23456
        // fails on scale, and a 15-digit whole number fails on integer digits.
        if (scale > column.serverScale
                || integerDigits > column.serverPrecision - column.serverScale) {
            throw new IllegalArgumentException("ค่าเกิน Server precision/scale "
                    + column.serverPrecision + "," + column.serverScale);
        }
    }

    /**
     * Builds the fixed server description used for validation, for the INSERT column lists and for
     * the schema summary; the order of each column list is the column order in the script.
     * columnOf copies a same-named client column, fallbackColumn writes a SQL expression when the
     * client column is missing or NULL, alias reads a differently named client column, and derived
     * marks a value built in the script itself.
     */
    private static Map<String, TargetTable> referenceTables() {
        Map<String, TargetTable> tables = new LinkedHashMap<>();
        // The fallback expressions are raw SQL evaluated by the server for each inserted row, so
        // every row missing sync_id gets its own NEWID().
        tables.put("customer", target("customer",
                columnOf("_id", "INT", false), columnOf("name", "NVARCHAR(100)", true),
                columnOf("code", "NVARCHAR(100)", true), columnOf("sysupdate", "DATETIME", true),
                fallbackColumn("sync_id", "UNIQUEIDENTIFIER", false, "NEWID()"),
                fallbackColumn("updated_by", "NVARCHAR(255)", true, "NULL"),
                fallbackColumn("sync_status", "NVARCHAR(50)", false, "N'SYNCED'"),
                fallbackColumn("is_deleted", "BIT", false, "0"),
                fallbackColumn("row_version", "BIGINT", false, "0"),
                fallbackColumn("server_version", "INT", false, "0"),
                fallbackColumn("updated_at", "DATETIME", false, "GETDATE()")));
        // Here the sync columns use text and INT types rather than UNIQUEIDENTIFIER, BIT and
        // DATETIME, so the sync_id fallback converts NEWID() to text. These types must match the
        // real server table or its INSERTs fail at import.
        tables.put("product_catalog", target("product_catalog",
                columnOf("_id", "INT", false), columnOf("name", "NVARCHAR(MAX)", true),
                columnOf("barcode", "NVARCHAR(MAX)", true), columnOf("unit_price", "FLOAT", true),
                columnOf("status", "NVARCHAR(MAX)", true), columnOf("pic", "NVARCHAR(MAX)", true),
                columnOf("cost", "FLOAT", true), columnOf("costauto", "INT", true),
                columnOf("salegood", "INT", true), columnOf("sysupdate", "DATETIME", true),
                columnOf("ptype", "NVARCHAR(MAX)", true),
                fallbackColumn("sync_id", "NVARCHAR(MAX)", true, "CONVERT(NVARCHAR(36), NEWID())"),
                fallbackColumn("updated_by", "NVARCHAR(MAX)", true, "NULL"),
                fallbackColumn("sync_status", "NVARCHAR(MAX)", true, "N'SYNCED'"),
                fallbackColumn("is_deleted", "INT", false, "0"),
                fallbackColumn("row_version", "INT", false, "0"),
                fallbackColumn("server_version", "INT", false, "0"),
                fallbackColumn("updated_at", "NVARCHAR(MAX)", true, "GETDATE()")));
        // client_sale_id re-reads the client _id. writeValues' line-item subquery looks a sale up
        // by client_sale_id and pos, so both must be present. pos is NOT NULL with no fallback, so
        // a NULL pos rejects the sale row.
        tables.put("sale", target("sale",
                columnOf("_id", "INT", false), columnOf("status", "NVARCHAR(40)", true),
                columnOf("payment", "NVARCHAR(50)", true), columnOf("total", "DECIMAL(18,4)", true),
                columnOf("start_time", "DATETIME", true), columnOf("end_time", "DATETIME", true),
                columnOf("orders", "INT", true), columnOf("cust_id", "INT", true),
                columnOf("order_type", "INT", true), columnOf("creditcard", "NVARCHAR(100)", true),
                columnOf("mrecive", "DECIMAL(18,4)", true), columnOf("mreturn", "DECIMAL(18,4)", true),
                columnOf("discount", "DECIMAL(18,4)", true), columnOf("pos", "NVARCHAR(100)", false),
                fallbackColumn("sync_id", "UNIQUEIDENTIFIER", false, "NEWID()"),
                fallbackColumn("updated_by", "NVARCHAR(255)", true, "NULL"),
                fallbackColumn("sync_status", "NVARCHAR(50)", false, "N'SYNCED'"),
                fallbackColumn("is_deleted", "BIT", false, "0"),
                fallbackColumn("row_version", "BIGINT", false, "0"),
                fallbackColumn("server_version", "INT", false, "0"),
                fallbackColumn("updated_at", "DATETIME", false, "GETDATE()"),
                columnOf("amount_before_vat", "DECIMAL(18,4)", true),
                columnOf("vat_rate", "DECIMAL(18,4)", true),
                columnOf("vat_amount", "DECIMAL(18,4)", true),
                alias("client_sale_id", "INT", false, "_id")));
        // client_lineitem_id is a second copy of the client _id. server_sale_id has no client
        // source and is built per row by writeValues from sale_id and pos.
        tables.put("sale_lineitem", target("sale_lineitem",
                columnOf("_id", "INT", false), columnOf("sale_id", "INT", true),
                columnOf("product_id", "INT", true), columnOf("quantity", "DECIMAL(18,4)", true),
                columnOf("unit_price", "DECIMAL(18,4)", true),
                columnOf("unit_cost", "DECIMAL(18,4)", true),
                columnOf("pos", "NVARCHAR(100)", false), columnOf("barcode", "NVARCHAR(100)", true),
                columnOf("product_name", "NVARCHAR(255)", true),
                fallbackColumn("sync_id", "UNIQUEIDENTIFIER", false, "NEWID()"),
                fallbackColumn("updated_by", "NVARCHAR(255)", true, "NULL"),
                fallbackColumn("sync_status", "NVARCHAR(50)", false, "N'SYNCED'"),
                fallbackColumn("is_deleted", "BIT", false, "0"),
                fallbackColumn("row_version", "BIGINT", false, "0"),
                fallbackColumn("server_version", "INT", false, "0"),
                fallbackColumn("updated_at", "DATETIME", false, "GETDATE()"),
                alias("client_lineitem_id", "INT", false, "_id"),
                derived("server_sale_id", "BIGINT", false)));
        // Stock movement tables share one layout. The server table sout is fed by the client table
        // named out, as set in INSERT_ORDER.
        tables.put("sout", stockMovementTarget("sout"));
        tables.put("stock", stockMovementTarget("stock"));
        // stock_sum carries only _id and quantity from the client; all other columns come from
        // fallbacks.
        tables.put("stock_sum", target("stock_sum",
                columnOf("_id", "INT", false), columnOf("quantity", "FLOAT", true),
                fallbackColumn("sync_id", "NVARCHAR(MAX)", true, "CONVERT(NVARCHAR(36), NEWID())"),
                fallbackColumn("updated_by", "NVARCHAR(MAX)", true, "NULL"),
                fallbackColumn("sync_status", "NVARCHAR(MAX)", true, "N'SYNCED'"),
                fallbackColumn("is_deleted", "INT", false, "0"),
                fallbackColumn("row_version", "INT", false, "0"),
                fallbackColumn("server_version", "INT", false, "0"),
                fallbackColumn("updated_at", "NVARCHAR(MAX)", true, "GETDATE()")));
        return tables;
    }

    /**
     * Every column other than _id is either nullable or has a fallback, so only _id can make a
     * client row fail the NOT NULL check.
     */
    private static TargetTable stockMovementTarget(String tableName) {
        return target(tableName, columnOf("_id", "INT", false),
                columnOf("product_id", "INT", true), columnOf("quantity", "DECIMAL(18,4)", true),
                columnOf("cost", "DECIMAL(18,4)", true), columnOf("date_added", "DATETIME", true),
                columnOf("pos", "NVARCHAR(100)", true), columnOf("barcode", "NVARCHAR(100)", true),
                fallbackColumn("sync_id", "UNIQUEIDENTIFIER", false, "NEWID()"),
                fallbackColumn("updated_by", "NVARCHAR(255)", true, "NULL"),
                fallbackColumn("sync_status", "NVARCHAR(50)", false, "N'SYNCED'"),
                fallbackColumn("is_deleted", "BIT", false, "0"),
                fallbackColumn("row_version", "BIGINT", false, "0"),
                fallbackColumn("server_version", "INT", false, "0"),
                fallbackColumn("updated_at", "DATETIME", false, "GETDATE()"));
    }

    /**
     * Arrays.asList wraps the varargs array in a fixed-size list.
     */
    private static TargetTable target(String name, TargetColumn... columns) {
        return new TargetTable(name, Arrays.asList(columns));
    }

    /**
     * Same-named mapping with no fallback: applyReferenceSchema throws when the client table lacks
     * this column.
     */
    private static TargetColumn columnOf(String name, String sqlType, boolean nullable) {
        return new TargetColumn(name, sqlType, nullable, name, null, false);
    }

    /**
     * fallbackSql is SQL text written unescaped into VALUES, for example N'SYNCED' or GETDATE(),
     * whenever the client column is missing or the cell is NULL.
     */
    private static TargetColumn fallbackColumn(String name, String sqlType, boolean nullable,
            String fallbackSql) {
        return new TargetColumn(name, sqlType, nullable, name, fallbackSql, false);
    }

    /**
     * Reads client column source under the server name. Without a fallback, a missing source
     * column makes applyReferenceSchema throw.
     */
    private static TargetColumn alias(String name, String sqlType, boolean nullable, String source) {
        return new TargetColumn(name, sqlType, nullable, source, null, false);
    }

    /**
     * sourceName is null and derived is true, so no client column is read; writeValues builds the
     * value itself.
     */
    private static TargetColumn derived(String name, String sqlType, boolean nullable) {
        return new TargetColumn(name, sqlType, nullable, null, null, true);
    }

    /**
     * Maps the client columns of every table onto REFERENCE_TABLES before validation. It sets
     * exportMapped, hasExportFallback and the server type fields on the matching ColumnInfo
     * objects, and flags tables that need a derived server_sale_id. It throws at the first target
     * column that has neither a client source nor a fallback, naming the table and both column
     * names.
     */
    private static void applyReferenceSchema(Map<String, List<ColumnInfo>> tableColumns) {
        for (TableSpec table : INSERT_ORDER) {
            TargetTable target = REFERENCE_TABLES.get(table.serverTable);
            if (target == null) throw new IllegalStateException(
                    "ไม่พบ Reference Schema: " + table.serverTable);
            List<ColumnInfo> clientColumns = tableColumns.get(table.clientTable);
            // Clears the marks first, so client columns with no target stay unmapped and
            // validation ignores them.
            for (ColumnInfo column : clientColumns) column.exportMapped = false;
            for (TargetColumn targetColumn : target.columns) {
                // A derived column has no client source; it only sets the table flag.
                if (targetColumn.derived) {
                    table.deriveServerSaleId = true;
                    continue;
                }
                ColumnInfo column = findClientColumn(clientColumns, targetColumn.sourceName);
                if (column == null) {
                    if (targetColumn.fallbackSql == null) {
                        throw new IllegalStateException("Table: " + table.serverTable
                                + "\nClient Column: " + targetColumn.sourceName
                                + "\nClient Type: MISSING\nServer Column: " + targetColumn.name
                                + "\nServer Type: " + targetColumn.displayType());
                    }
                    // With a fallback, a missing client column is allowed: writeValues finds no
                    // index for it and writes fallbackSql for every row.
                    continue;
                }
                // When two targets read the same client column, as sale._id feeds both _id and
                // client_sale_id, only the first target's type is copied. Validation therefore
                // checks the value against that first type.
                if (!column.exportMapped) {
                    column.applyServerColumn(targetColumn.asServerColumn());
                    column.exportMapped = true;
                }
                // Set whenever any target reading this column has a fallback, which lets NULL
                // values pass validation.
                if (targetColumn.fallbackSql != null) column.hasExportFallback = true;
            }
        }
    }

    /**
     * Returns null for a derived column, since it has no sourceName. The exact case-insensitive
     * match is tried first, so a column literally named _id is never confused with id.
     */
    private static ColumnInfo findClientColumn(List<ColumnInfo> columns, String sourceName) {
        if (sourceName == null) return null;

        // ลองชื่อที่ตรงกันก่อน แล้วจึงเทียบแบบตัด _ นำหน้า
        for (ColumnInfo column : columns) {
            if (column.name.equalsIgnoreCase(sourceName)) return column;
        }

        // Second pass compares names after trimming, lowercasing and dropping leading underscores,
        // so sourceName credit matches a client column _credit. Two client columns that normalize
        // to the same key make the mapping ambiguous and throw.
        String sourceKey = normalizedColumnName(sourceName);
        ColumnInfo match = null;
        for (ColumnInfo column : columns) {
            if (!normalizedColumnName(column.name).equals(sourceKey)) continue;
            if (match != null) {
                throw new IllegalStateException("Client Column Mapping ซ้ำ: "
                        + match.name + " และ " + column.name + " สำหรับ " + sourceName);
            }
            match = column;
        }
        return match;
    }

    /**
     * Alternative mapping driven by the live server catalogue read over JDBC. Each client column
     * is matched to a dbo column by sync-definition name, client name or normalized name, and its
     * types are either applied or planned for an ALTER. A required server column left unmapped
     * aborts with an error. A table missing on the server gets types derived from the client
     * declarations instead.
     */
    private static void applyServerSchema(Connection connection, SQLiteDatabase db,
            Map<String, List<ColumnInfo>> tableColumns) throws Exception {
        for (TableSpec table : INSERT_ORDER) {
            Map<String, ServerColumnInfo> serverColumns = readServerColumns(connection, table.serverTable);
            // No rows from INFORMATION_SCHEMA means dbo has no table of that name, so every column
            // takes its type from the client declaration.
            if (serverColumns.isEmpty()) {
                table.serverTableMissing = true;
                for (ColumnInfo column : tableColumns.get(table.clientTable)) {
                    column.applyServerColumn(serverColumnFromClient(column));
                }
                continue;
            }
            Set<String> mappedServerColumns = new HashSet<>();
            for (ColumnInfo column : tableColumns.get(table.clientTable)) {
                String preferredServerName = mappedServerColumnName(table, column.name);
                ServerColumnInfo serverColumn = findMappedServerColumn(serverColumns,
                        preferredServerName, column.name);
                // Before throwing, one non-null client value is read so the error message shows
                // real data.
                if (serverColumn == null) {
                    String actual = sampleClientValue(db, table.clientTable, column.name);
                    throw new IllegalStateException(schemaMismatchDetail(table.serverTable,
                            preferredServerName, column.declaredType, "MISSING", actual,
                            "Server Schema ไม่มี Column ตาม explicit Sync mapping จาก "
                                    + table.clientTable + "." + column.name));
                }
                if (requiresSafeAlter(column, serverColumn)) {
                    column.planServerAlter(serverColumn, toSqlServerType(column));
                } else {
                    column.applyServerColumn(serverColumn);
                }
                // A pos column must be text on the server. Any other server kind forces an ALTER
                // plan, even when requiresSafeAlter saw no need.
                if ("pos".equalsIgnoreCase(column.name)
                        && serverColumn.kind != ColumnKind.STRING) {
                    column.planServerAlter(serverColumn, toSqlServerType(column));
                }
                mappedServerColumns.add(serverColumn.name.toLowerCase(Locale.US));
                Log.d(TAG, "ServerSchemaMapping table=" + table.serverTable
                        + ", clientColumn=" + column.name + ", serverColumn="
                        + column.serverName + ", clientType=" + column.declaredType
                        + ", serverType=" + column.expectedServerType());
            }
            mapLegacyRequiredId(table, tableColumns.get(table.clientTable),
                    serverColumns, mappedServerColumns);
            // sale_lineitem must have an integer server_sale_id on the server, because the script
            // derives it from sale.server_id.
            if ("sale_lineitem".equalsIgnoreCase(table.clientTable)) {
                ServerColumnInfo saleId = serverColumns.get("server_sale_id");
                if (saleId == null || saleId.kind != ColumnKind.INTEGER) {
                    throw new IllegalStateException("Server Schema Mapping ไม่ถูกต้อง: table=sale_lineitem, column=server_sale_id, expectedType=BIGINT, serverType="
                            + (saleId == null ? "MISSING" : saleId.displayType()));
                }
                mappedServerColumns.add("server_sale_id");
                table.deriveServerSaleId = true;
            }
            // A server column that no client column feeds blocks the export unless the server can
            // fill it itself: it is nullable, has a default, is an identity, or is a
            // timestamp/rowversion column.
            for (ServerColumnInfo serverColumn : serverColumns.values()) {
                if (!mappedServerColumns.contains(serverColumn.name.toLowerCase(Locale.US))
                        && (!serverColumn.nullable && serverColumn.defaultValue == null
                                && !serverColumn.identity && !serverColumn.generated)) {
                    throw new IllegalStateException("Server Column บังคับแต่ไม่มี Mapping จาก Client: table="
                            + table.serverTable + ", column=" + serverColumn.name
                            + ", clientType=<no mapping>, serverType="
                            + serverColumn.displayType() + ", value=<not available>");
                }
            }
        }
    }

    /**
     * Lookup order: the preferred name, then the client name, both lowercased to match the map
     * keys, then a normalized match on either name. Example: client _credit finds a server column
     * credit in the third step. Two normalized matches throw instead of guessing.
     */
    private static ServerColumnInfo findMappedServerColumn(
            Map<String, ServerColumnInfo> serverColumns, String preferredName, String clientName) {
        ServerColumnInfo exact = serverColumns.get(preferredName.toLowerCase(Locale.US));
        if (exact != null) return exact;
        exact = serverColumns.get(clientName.toLowerCase(Locale.US));
        if (exact != null) return exact;

        String preferredKey = normalizedColumnName(preferredName);
        String clientKey = normalizedColumnName(clientName);
        ServerColumnInfo match = null;
        for (ServerColumnInfo column : serverColumns.values()) {
            String serverKey = normalizedColumnName(column.name);
            if (!serverKey.equals(preferredKey) && !serverKey.equals(clientKey)) continue;
            if (match != null) {
                throw new IllegalStateException("พบ Server Column Mapping ซ้ำ: "
                        + match.name + " และ " + column.name
                        + " สำหรับ Client Column " + clientName);
            }
            match = column;
        }
        return match;
    }

    /** ตัด _ นำหน้าและไม่สนตัวพิมพ์เล็ก/ใหญ่ เช่น _credit และ credit */
    private static String normalizedColumnName(String name) {
        // Null becomes an empty key, and __id becomes id. Internal underscores are kept.
        String value = name == null ? "" : name.trim().toLowerCase(Locale.US);
        int start = 0;
        while (start < value.length() && value.charAt(start) == '_') start++;
        return value.substring(start);
    }

    /**
     * Only for sale and sale_lineitem. When the server still has an _id column that no client
     * column was mapped to, records on the TableSpec that client _id feeds it, whether it is an
     * identity, and an ALTER type if the kinds disagree.
     */
    private static void mapLegacyRequiredId(TableSpec table, List<ColumnInfo> clientColumns,
            Map<String, ServerColumnInfo> serverColumns, Set<String> mappedServerColumns) {
        if (!"sale".equalsIgnoreCase(table.clientTable)
                && !"sale_lineitem".equalsIgnoreCase(table.clientTable)) return;
        ServerColumnInfo legacyId = serverColumns.get("_id");
        ColumnInfo clientId = findColumn(clientColumns, "_id");
        // Returns without changes when either side lacks _id or the server _id is already mapped.
        if (legacyId == null || clientId == null || mappedServerColumns.contains("_id")) return;
        table.legacyIdSourceColumn = clientId.name;
        table.legacyIdServerColumn = legacyId.name;
        table.legacyIdIdentity = legacyId.identity;
        if (requiresSafeAlter(clientId, legacyId)) {
            table.legacyIdAlterType = toSqlServerType(clientId);
            table.legacyIdNullable = legacyId.nullable;
        }
        mappedServerColumns.add("_id");
    }

    /**
     * Same kind: only a string whose server length is shorter than the client's declared length
     * needs an ALTER. For example, client VARCHAR(200) against server nvarchar(100) does, and a
     * server length of -1 (MAX) never does. Integer-to-bit and string-to-datetime are accepted;
     * any other kind mismatch requires an ALTER.
     */
    private static boolean requiresSafeAlter(ColumnInfo client, ServerColumnInfo server) {
        if (client.kind == server.kind) {
            return client.kind == ColumnKind.STRING && server.length >= 0
                    && (client.declaredLength > 0 && server.length < client.declaredLength);
        }
        if (client.kind == ColumnKind.INTEGER && server.kind == ColumnKind.BOOLEAN) return false;
        if (client.kind == ColumnKind.STRING && server.kind == ColumnKind.DATETIME) return false;
        return true;
    }

    /**
     * Derives a server column from the client declaration through toSqlServerType. Example:
     * VARCHAR(50) becomes nvarchar with length 50. Primary-key columns are forced non-null, and
     * identity is always false.
     */
    private static ServerColumnInfo serverColumnFromClient(ColumnInfo column) {
        String type = toSqlServerType(column);
        int[] size = declaredSize(type);
        String base = baseType(type).toLowerCase(Locale.US);
        return new ServerColumnInfo(column.name, base,
                parseServerKind(base) == ColumnKind.STRING ? size[0] : -1,
                parseServerKind(base) == ColumnKind.DECIMAL ? size[0] : -1,
                parseServerKind(base) == ColumnKind.DECIMAL && size[1] >= 0 ? size[1] : -1,
                !column.notNull && column.primaryKeyOrder <= 0, column.defaultValue, false);
    }

    /**
     * Reads one non-null value for error messages. It returns NULL when the column has none, and a
     * read-failed marker instead of throwing.
     */
    private static String sampleClientValue(SQLiteDatabase db, String table, String column) {
        Cursor cursor = null;
        try {
            cursor = db.query(table, new String[]{column}, quoteIdentifier(column) + " IS NOT NULL",
                    null, null, null, null, "1");
            return cursor.moveToFirst() ? displayValue(cursor.getString(0)) : "NULL";
        } catch (Exception ex) {
            return "<read failed: " + safeMessage(ex) + ">";
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private static String schemaMismatchDetail(String table, String column, String clientType,
            String serverType, String value, String reason) {
        return "Table: " + table + "\nColumn: " + column + "\nClient Type: " + clientType
                + "\nServer Type: " + serverType + "\nValue: " + displayValue(value)
                + "\nReason: " + reason;
    }

    /**
     * Uses the matching SyncTableDefinition. When it does not preserve the client primary key, the
     * client key column is looked up under the definition's server-side key name; every other
     * column keeps its client name.
     */
    private static String mappedServerColumnName(TableSpec table, String clientColumn) {
        SyncTableDefinition definition = syncDefinition(table.clientTable, table.serverTable);
        if (definition != null && !definition.preserveClientPrimaryKey
                && definition.clientPrimaryKeyColumn.equalsIgnoreCase(clientColumn)) {
            return definition.serverClientPrimaryKeyColumn;
        }
        return clientColumn;
    }

    /**
     * Case-insensitive linear search on both table names; null when no definition matches.
     */
    private static SyncTableDefinition syncDefinition(String clientTable, String serverTable) {
        for (SyncTableDefinition definition : SyncTableDefinition.SYNC_TABLES) {
            if (definition.clientTableName.equalsIgnoreCase(clientTable)
                    && definition.serverTableName.equalsIgnoreCase(serverTable)) return definition;
        }
        return null;
    }

    /**
     * Reads only the dbo schema, in ordinal order, keyed by lowercased column name so lookups
     * ignore case. COLUMNPROPERTY with IsIdentity yields 1 for identity columns.
     */
    private static Map<String, ServerColumnInfo> readServerColumns(
            Connection connection, String table) throws Exception {
        Map<String, ServerColumnInfo> result = new LinkedHashMap<>();
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionManager.prepareStatement(connection,
                    "SELECT c.COLUMN_NAME,c.DATA_TYPE,c.CHARACTER_MAXIMUM_LENGTH,"
                    + "c.NUMERIC_PRECISION,c.NUMERIC_SCALE,c.IS_NULLABLE,"
                    + "c.COLUMN_DEFAULT,COLUMNPROPERTY(OBJECT_ID(c.TABLE_SCHEMA+'.'+c.TABLE_NAME),"
                    + "c.COLUMN_NAME,'IsIdentity') AS is_identity FROM INFORMATION_SCHEMA.COLUMNS c "
                    + "WHERE c.TABLE_SCHEMA=? AND c.TABLE_NAME=? ORDER BY c.ORDINAL_POSITION");
            statement.setString(1, "dbo");
            statement.setString(2, table);
            rs = statement.executeQuery();
            while (rs.next()) {
                ServerColumnInfo column = new ServerColumnInfo(rs.getString("COLUMN_NAME"),
                        rs.getString("DATA_TYPE"), nullableInt(rs, "CHARACTER_MAXIMUM_LENGTH", -1),
                        nullableInt(rs, "NUMERIC_PRECISION", -1), nullableInt(rs, "NUMERIC_SCALE", -1),
                        "YES".equalsIgnoreCase(rs.getString("IS_NULLABLE")),
                        rs.getString("COLUMN_DEFAULT"), rs.getInt("is_identity") == 1);
                result.put(column.name.toLowerCase(Locale.US), column);
            }
        } finally {
            closeQuietly(rs);
            closeQuietly(statement);
        }
        return result;
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is needed to tell a real 0 from a missing length
     * or precision.
     */
    private static int nullableInt(ResultSet rs, String column, int defaultValue) throws Exception {
        int value = rs.getInt(column);
        return rs.wasNull() ? defaultValue : value;
    }

    /**
     * Checks that generated constraint names stay unique ignoring case: PK_table for each table
     * and DF_table_column for each column with a default. Truncating long names could make two of
     * them collide.
     */
    private static void validateConstraintNames(Map<String, List<ColumnInfo>> tableColumns) {
        Set<String> names = new HashSet<>();
        for (TableSpec table : INSERT_ORDER) {
            String primaryKeyName = normalizedConstraintName("PK_" + table.serverTable);
            if (!names.add(primaryKeyName.toLowerCase(Locale.US))) {
                throw new IllegalStateException("ชื่อ Constraint ซ้ำ: " + primaryKeyName);
            }
            for (ColumnInfo column : tableColumns.get(table.clientTable)) {
                if (column.defaultValue == null) continue;
                String name = defaultConstraintName(table.serverTable, column.name);
                if (!names.add(name.toLowerCase(Locale.US))) {
                    throw new IllegalStateException("ชื่อ Default Constraint ซ้ำ: " + name);
                }
            }
        }
    }

    /**
     * Index key columns of string type must resolve to a fixed NVARCHAR length of at most 450. 450
     * two-byte characters fill SQL Server's 900-byte index key, and NVARCHAR(MAX), length -1,
     * cannot be a key column at all.
     */
    private static void validateIndexCompatibility(SQLiteDatabase db,
            Map<String, List<ColumnInfo>> tableColumns) {
        for (TableSpec table : INSERT_ORDER) {
            List<ColumnInfo> columns = tableColumns.get(table.clientTable);
            for (IndexInfo index : readIndexes(db, table.clientTable, table.serverTable)) {
                for (String indexColumn : index.columns) {
                    ColumnInfo column = findColumn(columns, indexColumn);
                    if (column == null || column.kind != ColumnKind.STRING) continue;
                    int length = sqlTextLength(column);
                    if (length < 0 || length > 450) {
                        throw new IllegalStateException("สร้าง Index บน SQL Server ไม่ได้: table="
                                + table.serverTable + ", index=" + index.serverName
                                + ", column=" + column.name + ", type="
                                + toSqlServerType(column));
                    }
                }
            }
        }
    }

    /**
     * Writes one table's block and returns start plus the rows written, so export can pass the
     * running total on. Rows whose id is in invalidRows become comments instead of values.
     */
    private long exportTable(Writer writer, SQLiteDatabase db, TableSpec table,
            List<ColumnInfo> columns, Set<String> invalidRows, long tableTotal,
            long grandTotal, long start) throws Exception {
        String identityColumn = identityColumn(table, columns);
        Cursor cursor = null;
        long exported = 0L;
        int inBatch = 0;
        long rowNumber = 0L;
        try {
            notifyProgress(table.serverTable, start, grandTotal, 0, "-");
            // Same query and ordering as the validation pass, so position-based row ids line up
            // with the ones rejected there.
            cursor = db.query(table.clientTable, columnNames(columns), null, null, null, null,
                    primaryKeyOrderBy(columns));
            if (cursor.getColumnCount() != columns.size()) {
                throw new IllegalStateException("จำนวน Column ใน INSERT ไม่ตรงกับ Cursor: table="
                        + table.clientTable + ", columns=" + columns.size()
                        + ", values=" + cursor.getColumnCount());
            }
            // The transaction block is written even for tables with no rows, so every table has
            // the same shape in the script.
            writeTableTransactionStart(writer, table.serverTable, identityColumn);
            while (cursor.moveToNext()) {
                rowNumber++;
                String rowId = rowIdentifier(cursor, columns, rowNumber);
                // A skipped row inside an open VALUES list leaves only a line comment between row
                // constructors, so the statement stays valid.
                if (invalidRows.contains(rowId)) {
                    writer.write("    -- Skipped invalid Client row ID "
                            + escapeSqlComment(rowId) + ".\r\n");
                    continue;
                }
                // The first row of a batch opens a new INSERT header; later rows are preceded by a
                // comma. Example: 1200 rows become INSERTs of 500, 500 and 200 rows.
                if (inBatch == 0) {
                    writeInsertHeader(writer, table, columns);
                } else {
                    writer.write(",\r\n");
                }
                writer.write("        -- Table=" + escapeSqlComment(table.serverTable)
                        + ", Client Row ID=" + escapeSqlComment(rowId) + "\r\n");
                writeValues(writer, table, columns, cursor);
                inBatch++;
                exported++;
                // Closes the statement at exactly ROWS_PER_BATCH rows, so the next kept row opens
                // a fresh INSERT.
                if (inBatch == ROWS_PER_BATCH) {
                    writer.write(";\r\n");
                    inBatch = 0;
                }
                // tableTotal excludes skipped rows, so the equality check fires on the last kept
                // row.
                if (exported % 25 == 0 || exported == tableTotal) {
                    notifyProgress(table.serverTable, start + exported, grandTotal, 0, "-");
                }
            }
            // Closes the last, partly filled statement. When the count is an exact multiple of the
            // batch size, the statement was already closed inside the loop.
            if (inBatch > 0) {
                writer.write(";\r\n");
            }
            // Because tableTotal excludes skipped rows, this note also appears when every client
            // row was rejected.
            if (tableTotal == 0L) {
                writer.write("    -- No rows on Client.\r\n");
            }
            writeTableTransactionEnd(writer, table.serverTable, identityColumn);
            return start + exported;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The header records row counts and every validation detail as SQL comments, then sets session
     * options for the batches that follow.
     */
    private static void writeHeader(Writer writer, long totalRows,
            ValidationErrors validation) throws Exception {
        writer.write("-- POS Kaidee: SQL Server initial database generated from Client SQLite.\r\n");
        writer.write("-- UTF-8; one file; INSERT statements contain at most " + ROWS_PER_BATCH
                + " rows; Client rows: " + totalRows + ".\r\n");
        writer.write("-- Data only. Create tables first with SQLQuery_init.sql; no CREATE/ALTER is emitted.\r\n");
        writer.write("-- Compatible with SQL Server 2008; identity and timestamp/server_rowversion columns are omitted.\r\n");
        writer.write("-- Each table is imported in its own transaction and TRY/CATCH block.\r\n");
        writer.write("-- Invalid source rows skipped: " + validation.skippedRowCount() + ".\r\n");
        // Each detail spans several lines. escapeSqlComment drops carriage returns, then each line
        // feed becomes CRLF plus "-- ". Example: "Table: sale\nRow ID: 5" becomes two comment
        // lines.
        for (String detail : validation.allDetails) {
            writer.write("-- " + escapeSqlComment(detail).replace("\n", "\r\n-- ") + "\r\n");
        }
        // With XACT_ABORT ON, a runtime error in an INSERT dooms the open transaction, and the
        // per-table CATCH block then rolls it back.
        writer.write("SET NOCOUNT ON;\r\nSET XACT_ABORT ON;\r\n");
        writer.write("SET ANSI_NULLS ON;\r\nSET QUOTED_IDENTIFIER ON;\r\nGO\r\n\r\n");
    }

    /**
     * One comment line per target column, for example "-- sale.sync_id UNIQUEIDENTIFIER <= sync_id
     * / NEWID()", so a reader of the script can see where each value comes from.
     */
    private static void writeServerSchemaSummary(Writer writer,
            Map<String, List<ColumnInfo>> tableColumns) throws Exception {
        writer.write("-- Server schema mapping used by this Export.\r\n");
        for (TableSpec table : INSERT_ORDER) {
            TargetTable target = REFERENCE_TABLES.get(table.serverTable);
            for (TargetColumn column : target.columns) {
                writer.write("-- " + table.serverTable + "." + column.name + " "
                        + column.displayType() + " <= "
                        + (column.derived ? "derived sale.server_id"
                        : column.sourceName
                        + (column.fallbackSql == null ? "" : " / " + column.fallbackSql))
                        + "\r\n");
            }
        }
        writer.write("\r\n-- Client data. Existing Server rows are not deleted.\r\n\r\n");
    }

    /**
     * Emits a guarded CREATE TABLE for each table, built from the client declarations. The table
     * is created only when dbo has no table of that name. Columns get converted types, NOT NULL
     * for declared NOT NULL or key columns, named default constraints, and a named primary key.
     */
    private static void writeCreateTables(Writer writer, Map<String, String> clientDdls,
            Map<String, List<ColumnInfo>> tableColumns) throws Exception {
        writer.write("-- 1. Tables, columns, defaults and primary keys.\r\n");
        for (TableSpec table : INSERT_ORDER) {
            List<ColumnInfo> columns = tableColumns.get(table.clientTable);
            List<ColumnInfo> primaryKey = primaryKeyColumns(columns);
            String identityColumn = identityColumn(table, columns);
            writer.write("IF NOT EXISTS (SELECT 1 FROM sys.tables t INNER JOIN sys.schemas s "
                    + "ON s.schema_id = t.schema_id WHERE s.name = N'dbo' AND t.name = N'"
                    + escapeSql(table.serverTable) + "')\r\nBEGIN\r\n");
            writer.write("    CREATE TABLE dbo." + quoteIdentifier(table.serverTable) + " (\r\n");
            for (int i = 0; i < columns.size(); i++) {
                ColumnInfo column = columns.get(i);
                writer.write("        " + quoteIdentifier(column.name) + " " + toSqlServerType(column));
                // The IDENTITY clause is added only to the column identityColumn picks for this
                // table.
                if (column.name.equals(identityColumn)) writer.write(" IDENTITY(1,1)");
                writer.write(column.notNull || column.primaryKeyOrder > 0 ? " NOT NULL" : " NULL");
                // A default the converter cannot rewrite is passed through as written.
                String defaultSql = toSqlServerDefault(column.defaultValue, column.kind);
                if (defaultSql != null) {
                    writer.write(" CONSTRAINT "
                            + quoteIdentifier(defaultConstraintName(table.serverTable, column.name))
                            + " DEFAULT (" + defaultSql + ")");
                }
                // A comma follows every column except the last, and the last one too when a
                // primary key line comes after it.
                if (i < columns.size() - 1 || !primaryKey.isEmpty()) writer.write(",");
                writer.write("\r\n");
            }
            if (!primaryKey.isEmpty()) {
                writer.write("        CONSTRAINT "
                        + quoteIdentifier(normalizedConstraintName("PK_" + table.serverTable))
                        + " PRIMARY KEY (");
                for (int i = 0; i < primaryKey.size(); i++) {
                    if (i > 0) writer.write(", ");
                    writer.write(quoteIdentifier(primaryKey.get(i).name));
                }
                writer.write(")\r\n");
            }
            writer.write("    );\r\nEND;\r\nGO\r\n\r\n");
            Log.d(TAG, "Schema exported table=" + table.clientTable
                    + ", ddlLength=" + clientDdls.get(table.clientTable).length()
                    + ", columns=" + columns.size());
        }
    }

    /**
     * Indexes SQLite created for the primary key, or covering exactly the key columns, are skipped
     * because the CREATE TABLE step already made that key. Each CREATE INDEX is guarded by a name
     * check, so the script can be run again.
     */
    private static void writeCreateIndexes(Writer writer, SQLiteDatabase db,
            Map<String, List<ColumnInfo>> tableColumns) throws Exception {
        writer.write("-- 2. Client indexes (primary-key indexes are already created above).\r\n");
        int count = 0;
        for (TableSpec table : INSERT_ORDER) {
            List<ColumnInfo> primaryKey = primaryKeyColumns(tableColumns.get(table.clientTable));
            for (IndexInfo index : readIndexes(db, table.clientTable, table.serverTable)) {
                if (index.columns.isEmpty() || index.primaryKeyOrigin
                        || sameColumnNames(index.columns, primaryKey)) continue;
                writer.write("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE object_id = "
                        + "OBJECT_ID(N'dbo." + escapeSql(table.serverTable)
                        + "') AND name = N'" + escapeSql(index.serverName) + "')\r\n");
                writer.write("    CREATE " + (index.unique ? "UNIQUE " : "") + "INDEX "
                        + quoteIdentifier(index.serverName) + " ON dbo."
                        + quoteIdentifier(table.serverTable) + " (");
                for (int i = 0; i < index.columns.size(); i++) {
                    if (i > 0) writer.write(", ");
                    writer.write(quoteIdentifier(index.columns.get(i)));
                }
                writer.write(");\r\nGO\r\n");
                count++;
            }
        }
        if (count == 0) writer.write("-- No additional Client indexes.\r\n");
        writer.write("\r\n-- 3. Client data. Existing rows are not deleted.\r\n\r\n");
    }

    private static void writeTableTransactionStart(Writer writer, String tableName,
            String identityColumn) throws Exception {
        writer.write("-- Import table: " + tableName + "\r\n");
        if (identityColumn != null) {
            writer.write("DECLARE @HasIdentity BIT;\r\n");
            writer.write("SET @HasIdentity = CASE WHEN COLUMNPROPERTY(OBJECT_ID(N'dbo."
                    + escapeSql(tableName) + "'), N'" + escapeSql(identityColumn)
                    + "', 'IsIdentity') = 1 THEN 1 ELSE 0 END;\r\n");
        }
        writer.write("BEGIN TRY\r\n    BEGIN TRANSACTION;\r\n");
        if (identityColumn != null) {
            writer.write("    IF @HasIdentity = 1 SET IDENTITY_INSERT dbo."
                    + quoteIdentifier(tableName) + " ON;\r\n");
        }
    }

    /**
     * Closes the block opened by writeTableTransactionStart; the two must be written with the same
     * identityColumn.
     */
    private static void writeTableTransactionEnd(Writer writer, String tableName,
            String identityColumn) throws Exception {
        if (identityColumn != null) {
            writer.write("    IF @HasIdentity = 1 SET IDENTITY_INSERT dbo."
                    + quoteIdentifier(tableName) + " OFF;\r\n");
        }
        writer.write("    COMMIT TRANSACTION;\r\nEND TRY\r\nBEGIN CATCH\r\n");
        // XACT_STATE() is non-zero while a transaction is still open, whether committable or
        // doomed, so the rollback runs only when there is something to undo.
        writer.write("    IF XACT_STATE() <> 0 ROLLBACK TRANSACTION;\r\n");
        if (identityColumn != null) {
            // The nested TRY keeps a failure to switch IDENTITY_INSERT off from replacing the
            // original import error.
            writer.write("    IF @HasIdentity = 1\r\n    BEGIN\r\n        BEGIN TRY\r\n");
            writer.write("            SET IDENTITY_INSERT dbo." + quoteIdentifier(tableName) + " OFF;\r\n");
            writer.write("        END TRY\r\n        BEGIN CATCH\r\n        END CATCH\r\n    END;\r\n");
        }
        // Re-raises the import error at severity 16 with the table name, after the table's rows
        // have been rolled back.
        writer.write("    DECLARE @TableError NVARCHAR(4000); SET @TableError = ERROR_MESSAGE();\r\n");
        writer.write("    RAISERROR(N'Import table " + escapeSql(tableName)
                + " failed: %s', 16, 1, @TableError);\r\nEND CATCH;\r\nGO\r\n\r\n");
    }

    /**
     * The column list comes from the reference table, not the client columns. writeValues must
     * walk the same list in the same order.
     */
    private static void writeInsertHeader(Writer writer, TableSpec table,
            List<ColumnInfo> columns) throws Exception {
        writer.write("    INSERT INTO dbo." + quoteIdentifier(table.serverTable) + " (");
        List<TargetColumn> targetColumns = REFERENCE_TABLES.get(table.serverTable).columns;
        for (int i = 0; i < targetColumns.size(); i++) {
            if (i > 0) writer.write(", ");
            writer.write(quoteIdentifier(targetColumns.get(i).name));
        }
        writer.write(") VALUES\r\n");
    }

    /**
     * Writes one row constructor in reference-column order. Each value is a fallback expression, a
     * literal from the client cell, or, for the derived column, a subquery.
     */
    private static void writeValues(Writer writer, TableSpec table, List<ColumnInfo> columns,
            Cursor cursor) throws Exception {
        if (cursor.getColumnCount() != columns.size()) {
            throw new IllegalStateException("จำนวน Column ไม่ตรงกับ VALUES: columns="
                    + columns.size() + ", values=" + cursor.getColumnCount());
        }
        writer.write("        (");
        List<TargetColumn> targetColumns = REFERENCE_TABLES.get(table.serverTable).columns;
        for (int i = 0; i < targetColumns.size(); i++) {
            if (i > 0) writer.write(", ");
            TargetColumn target = targetColumns.get(i);
            // The derived server_sale_id is looked up at import time. Example: a line item with
            // sale_id 7 and pos A becomes (SELECT TOP (1) [server_id] FROM dbo.[sale] WHERE
            // [client_sale_id]=7 AND [pos]=N'A'). When no sale row matches, the subquery yields
            // NULL.
            if (target.derived) {
                int saleIdIndex = columnIndex(columns, "sale_id");
                int posIndex = columnIndex(columns, "pos");
                if (saleIdIndex < 0 || posIndex < 0) {
                    throw new IllegalStateException("sale_lineitem ต้องมี sale_id และ pos "
                            + "สำหรับ Mapping server_sale_id");
                }
                // Temporary target columns make sale_id format and range-check as INT and pos
                // format as an N'' string.
                writer.write("(SELECT TOP (1) [server_id] FROM dbo.[sale] "
                        + "WHERE [client_sale_id]="
                        + sqlValueForTarget(cursor, saleIdIndex,
                        new TargetColumn("client_sale_id", "INT", false, "sale_id", null, false))
                        + " AND [pos]="
                        + sqlValueForTarget(cursor, posIndex,
                        new TargetColumn("pos", "NVARCHAR(100)", false, "pos", null, false))
                        + ")");
                continue;
            }
            int sourceIndex = columnIndex(columns, target.sourceName);
            // A missing client column or a NULL cell with a fallback writes the fallback
            // expression. A missing column without one writes NULL, and a NULL cell without one
            // becomes NULL through sqlValueForTarget.
            if (sourceIndex < 0 || (cursor.isNull(sourceIndex) && target.fallbackSql != null)) {
                writer.write(target.fallbackSql == null ? "NULL" : target.fallbackSql);
            } else {
                writer.write(sqlValueForTarget(cursor, sourceIndex, target));
            }
        }
        writer.write(")");
    }

    /**
     * Formats one cell as a SQL literal for the target type and re-checks ranges. An exception
     * here is not caught by writeValues, so it ends the export and the temp file is deleted.
     */
    private static String sqlValueForTarget(Cursor cursor, int index, TargetColumn targetColumn)
            throws Exception {
        if (cursor.isNull(index)) return "NULL";
        ColumnKind kind = targetColumn.asServerColumn().kind;
        // A stored blob is always written as a hex literal, whatever the target kind. Example:
        // bytes 0A and FF become 0x0AFF.
        if (cursor.getType(index) == Cursor.FIELD_TYPE_BLOB) {
            byte[] value = cursor.getBlob(index);
            StringBuilder result = new StringBuilder("0x");
            for (byte current : value) result.append(String.format(
                    Locale.US, "%02X", current & 0xff));
            return result.toString();
        }
        switch (kind) {
            case STRING:
                return "N'" + escapeSql(cursor.getString(index)) + "'";
            case INTEGER:
                // Range is checked again against the target type, so an out-of-range value throws
                // rather than being written.
                BigInteger integer = parseInteger(cursor, index);
                validateServerIntegerRange(integer, targetColumn.asServerColumn().dataType);
                return integer.toString();
            case DECIMAL:
                BigDecimal value = parseDecimal(cursor, index);
                // A temporary ColumnInfo carries the target precision and scale so that
                // validateServerDecimal can be reused.
                ColumnInfo temporary = new ColumnInfo(targetColumn.name, targetColumn.sqlType,
                        !targetColumn.nullable, null, 0);
                temporary.applyServerColumn(targetColumn.asServerColumn());
                validateServerDecimal(value, temporary);
                // toPlainString avoids exponent form; 1E+3 is written as 1000.
                return value.toPlainString();
            case REAL:
                double real = Double.parseDouble(cursor.getString(index));
                if (Double.isNaN(real) || Double.isInfinite(real)) {
                    throw new IllegalArgumentException("Invalid FLOAT value");
                }
                // Double.toString can produce exponent form such as 1.0E10, which SQL Server reads
                // as a float literal.
                return Double.toString(real);
            case DATETIME:
                String date = normalizeDate(cursor.getString(index));
                if (date == null) throw new IllegalArgumentException("Invalid DateTime value");
                // The normalized text is in ISO 8601 form, which CONVERT style 126 parses without
                // depending on server language settings.
                return "CONVERT(DATETIME, N'" + escapeSql(date) + "', 126)";
            case BOOLEAN:
                return parseBoolean(cursor, index) ? "1" : "0";
            case BINARY:
                byte[] bytes = cursor.getBlob(index);
                StringBuilder hex = new StringBuilder("0x");
                for (byte current : bytes) hex.append(String.format(
                        Locale.US, "%02X", current & 0xff));
                return hex.toString();
            default:
                throw new IllegalArgumentException("Unsupported SQLQuery_init type: "
                        + targetColumn.sqlType);
        }
    }

    /**
     * Case-insensitive lookup that returns -1 when absent. writeValues treats -1 as a missing
     * source column.
     */
    private static int columnIndex(List<ColumnInfo> columns, String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).name.equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    /**
     * Emits one SELECT per table joined with UNION ALL; three tables give two UNION ALL lines. The
     * expected values are the post-validation counts, so they match server_total only when the
     * tables were empty before import.
     */
    private static void writeVerifyCounts(Writer writer, Map<String, Long> expected) throws Exception {
        writer.write("-- 4. Verification: server_total must equal expected_client_rows on an empty Server.\r\n");
        int i = 0;
        for (Map.Entry<String, Long> entry : expected.entrySet()) {
            if (i++ > 0) writer.write("UNION ALL\r\n");
            writer.write("SELECT N'" + escapeSql(entry.getKey()) + "' AS table_name, "
                    + "COUNT_BIG(*) AS server_total, " + entry.getValue()
                    + " AS expected_client_rows FROM dbo." + quoteIdentifier(entry.getKey()) + "\r\n");
        }
        writer.write("ORDER BY table_name;\r\nGO\r\n");
    }

    /** แปลง value เป็น literal SQL ตาม Type ของ Column ปลายทาง */
    private static String sqlValue(Cursor cursor, int index, ColumnInfo column) throws Exception {
        // Formats a cell from ColumnInfo.serverKind alone. Unlike sqlValueForTarget it does no
        // range or precision checks, and it returns NULL for a missing blob.
        if (cursor.isNull(index)) return "NULL";
        switch (column.serverKind) {
            case STRING:
                return "N'" + escapeSql(cursor.getString(index)) + "'";
            case INTEGER:
                return parseInteger(cursor, index).toString();
            case DECIMAL:
                return parseDecimal(cursor, index).toPlainString();
            case REAL:
                double real = Double.parseDouble(cursor.getString(index));
                if (Double.isNaN(real) || Double.isInfinite(real)) {
                    throw new IllegalArgumentException("Invalid REAL value");
                }
                return Double.toString(real);
            case DATETIME:
                String date = normalizeDate(cursor.getString(index));
                if (date == null) throw new IllegalArgumentException("Invalid DateTime value");
                return "CONVERT(DATETIME, N'" + escapeSql(date) + "', 126)";
            case BOOLEAN:
                return parseBoolean(cursor, index) ? "1" : "0";
            case BINARY:
                byte[] bytes = cursor.getBlob(index);
                if (bytes == null) return "NULL";
                StringBuilder hex = new StringBuilder("0x");
                for (byte current : bytes) hex.append(String.format(
                        Locale.US, "%02X", current & 0xff));
                return hex.toString();
            default:
                throw new IllegalArgumentException("Unsupported Server type: "
                        + column.serverDataType);
        }
    }

    private static BigInteger parseInteger(Cursor cursor, int index) {
        String text = cursor.getString(index);
        // Requires the whole text to be digits with an optional sign. BigInteger then holds values
        // of any size, and the range checks decide whether they fit.
        if (text == null || !text.matches("[-+]?[0-9]+")) {
            throw new IllegalArgumentException("Integer แปลงไม่ได้");
        }
        return new BigInteger(text);
    }

    private static BigDecimal parseDecimal(Cursor cursor, int index) {
        String text = cursor.getString(index);
        // Accepts forms such as 12, 12., .5 and 1.5e-3. Surrounding spaces, NaN and an empty
        // string are rejected before BigDecimal parses the text.
        if (text == null || !text.matches(
                "[-+]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][-+]?[0-9]+)?")) {
            throw new IllegalArgumentException("Decimal แปลงไม่ได้");
        }
        return new BigDecimal(text);
    }

    /**
     * Only 1, 0, true and false are accepted, the last two in any case. Other numbers such as 2
     * are rejected rather than treated as true.
     */
    private static boolean parseBoolean(Cursor cursor, int index) {
        String value = cursor.getString(index);
        if ("1".equals(value) || "true".equalsIgnoreCase(value)) return true;
        if ("0".equals(value) || "false".equalsIgnoreCase(value)) return false;
        throw new IllegalArgumentException("Boolean ต้องเป็น 0/1/true/false");
    }

    /**
     * Tries each pattern in order with strict parsing, so an impossible month or day fails that
     * pattern. The first success is reformatted as ISO text with milliseconds, and a date-only
     * value gets a midnight time. Day-first slash patterns come before month-first ones, so an
     * ambiguous slash value is read day-first; slash values also need a time part. Returns null
     * when nothing matches.
     */
    private static String normalizeDate(String value) {
        if (value == null || value.length() == 0) return null;
        String[] patterns = {
                "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy HH:mm:ss.SSS",
                "dd/MM/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm:ss.SSS", "MM/dd/yyyy HH:mm:ss"
        };
        for (String pattern : patterns) {
            SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
            parser.setLenient(false);
            try {
                Date parsed = parser.parse(value);
                // Parsing and formatting both use the device's default time zone, so the
                // wall-clock value passes through unchanged.
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(parsed);
            } catch (ParseException ignored) {
                // ลองรูปถัดไป
            }
        }
        return null;
    }

    // -----------------------------------------------------------------
    // Schema และ Metadata ของ SQLite
    // -----------------------------------------------------------------

    private static List<ColumnInfo> readColumns(SQLiteDatabase db, String tableName) {
        List<ColumnInfo> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // table_info returns one row per column in declaration order. pk is 0 for non-key
            // columns and the 1-based position within a composite key otherwise.
            cursor = db.rawQuery("PRAGMA table_info(" + quoteIdentifier(tableName) + ")", null);
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            int typeIndex = cursor.getColumnIndexOrThrow("type");
            int notNullIndex = cursor.getColumnIndexOrThrow("notnull");
            int defaultIndex = cursor.getColumnIndexOrThrow("dflt_value");
            int primaryKeyIndex = cursor.getColumnIndexOrThrow("pk");
            while (cursor.moveToNext()) {
                result.add(new ColumnInfo(cursor.getString(nameIndex),
                        cursor.isNull(typeIndex) ? "" : cursor.getString(typeIndex),
                        cursor.getInt(notNullIndex) == 1,
                        cursor.isNull(defaultIndex) ? null : cursor.getString(defaultIndex),
                        cursor.getInt(primaryKeyIndex)));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Maps each table name to its CREATE text, using an empty string when SQLite stores none, so a
     * present table is never mistaken for a missing one.
     */
    private static Map<String, String> readSqliteMasterSchemas(SQLiteDatabase db) {
        Map<String, String> result = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery("SELECT name, sql FROM sqlite_master WHERE type='table'", null);
        try {
            while (cursor.moveToNext()) {
                result.put(cursor.getString(0), cursor.isNull(1) ? "" : cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static List<IndexInfo> readIndexes(SQLiteDatabase db, String tableName,
            String serverTableName) {
        List<IndexInfo> indexes = new ArrayList<>();
        Cursor indexList = db.rawQuery("PRAGMA index_list(" + quoteIdentifier(tableName) + ")", null);
        try {
            int nameIndex = indexList.getColumnIndexOrThrow("name");
            int uniqueIndex = indexList.getColumnIndexOrThrow("unique");
            // The origin column is looked up without throwing; when it is absent, no index is
            // treated as a primary-key index.
            int originIndex = indexList.getColumnIndex("origin");
            while (indexList.moveToNext()) {
                String name = indexList.getString(nameIndex);
                boolean unique = indexList.getInt(uniqueIndex) == 1;
                boolean primaryKey = originIndex >= 0
                        && "pk".equalsIgnoreCase(indexList.getString(originIndex));
                List<String> columns = new ArrayList<>();
                Cursor info = db.rawQuery("PRAGMA index_info(" + quoteIdentifier(name) + ")", null);
                try {
                    int columnIndex = info.getColumnIndexOrThrow("name");
                    while (info.moveToNext()) {
                        // index_info reports a NULL name for expression columns, and those are
                        // left out.
                        if (!info.isNull(columnIndex)) columns.add(info.getString(columnIndex));
                    }
                } finally {
                    info.close();
                }
                // SQLite's automatic index names are replaced with UX_ plus the server table and
                // column names, for example UX_sale_pos_code. A nameless column list yields
                // UX_sale_index.
                String serverName = name.startsWith("sqlite_autoindex_")
                        ? "UX_" + serverTableName + "_" + joinNameParts(columns) : name;
                indexes.add(new IndexInfo(serverName, unique, primaryKey, columns));
            }
        } finally {
            indexList.close();
        }
        return indexes;
    }

    /**
     * Orders the key columns by their pk position. Example: b with pk 1 and a with pk 2 gives [b,
     * a]. An empty result means the table has no declared key.
     */
    private static List<ColumnInfo> primaryKeyColumns(List<ColumnInfo> columns) {
        List<ColumnInfo> result = new ArrayList<>();
        for (int order = 1; order <= columns.size(); order++) {
            for (ColumnInfo column : columns) {
                if (column.primaryKeyOrder == order) result.add(column);
            }
        }
        return result;
    }

    /**
     * A legacy identity _id mapping wins. Otherwise the first column whose mapped server column is
     * an identity is used, and null means no IDENTITY_INSERT handling is written.
     */
    private static String identityColumn(TableSpec table, List<ColumnInfo> columns) {
        if (table.legacyIdIdentity && table.legacyIdServerColumn != null) {
            return table.legacyIdServerColumn;
        }
        for (ColumnInfo column : columns) {
            if (column.serverIdentity) return column.serverName;
        }
        return null;
    }

    /**
     * Builds an ORDER BY such as [b] ASC, [a] ASC. Null means no ORDER BY clause, and both export
     * passes then use the same unordered query.
     */
    private static String primaryKeyOrderBy(List<ColumnInfo> columns) {
        List<ColumnInfo> primaryKey = primaryKeyColumns(columns);
        if (primaryKey.isEmpty()) return null;
        StringBuilder order = new StringBuilder();
        for (ColumnInfo column : primaryKey) {
            if (order.length() > 0) order.append(", ");
            order.append(quoteIdentifier(column.name)).append(" ASC");
        }
        return order.toString();
    }

    // -----------------------------------------------------------------
    // Type Mapping SQLite -> SQL Server
    // -----------------------------------------------------------------

    private static String toSqlServerType(ColumnInfo column) {
        // Client integer types of any width all become INT. An UNSUPPORTED kind throws with the
        // declared type.
        switch (column.kind) {
            case STRING:
                int textLength = sqlTextLength(column);
                return textLength < 0 ? "NVARCHAR(MAX)" : "NVARCHAR(" + textLength + ")";
            case INTEGER:
                return "INT";
            case DECIMAL:
                int[] decimal = sqlDecimalSize(column);
                return "DECIMAL(" + decimal[0] + "," + decimal[1] + ")";
            case REAL:
                return "FLOAT";
            case DATETIME:
                return "DATETIME";
            case BOOLEAN:
                return "BIT";
            case BINARY:
                return "VARBINARY(MAX)";
            default:
                throw new IllegalStateException("ไม่รองรับ declared type: " + column.declaredType);
        }
    }

    /**
     * -1 means NVARCHAR(MAX). Otherwise the declared length is widened to the longest observed
     * value; for example, VARCHAR(50) with an observed maximum of 80 becomes NVARCHAR(80).
     */
    private static int sqlTextLength(ColumnInfo column) {
        if (column.requiresMax || column.declaredLength <= 0) return -1;
        return Math.max(column.declaredLength, column.actualMaxLength);
    }

    /**
     * A declared precision is kept, but observed values must fit it or the export fails. Without
     * one, the scale is at least 4 and the precision at least 18; 20 observed integer digits with
     * scale 6 give DECIMAL(26,6). A precision above 38 throws.
     */
    private static int[] sqlDecimalSize(ColumnInfo column) {
        if (column.declaredPrecision > 0) {
            if (column.actualScale > column.declaredScale
                    || column.actualIntegerDigits > column.declaredPrecision - column.declaredScale) {
                throw new IllegalStateException("Decimal เกิน declared precision/scale: column="
                        + column.name + ", declared=" + column.declaredPrecision + ","
                        + column.declaredScale + ", actualIntegerDigits="
                        + column.actualIntegerDigits + ", actualScale=" + column.actualScale);
            }
            return new int[]{column.declaredPrecision, column.declaredScale};
        }
        int scale = Math.max(4, column.actualScale);
        int precision = Math.max(18, column.actualIntegerDigits + scale);
        if (precision > 38) {
            throw new IllegalStateException("Decimal เกินขนาดสูงสุด SQL Server: column="
                    + column.name + ", integerDigits=" + column.actualIntegerDigits
                    + ", scale=" + column.actualScale);
        }
        return new int[]{precision, scale};
    }

    /**
     * Strips any number of wrapping parentheses first, so ('abc') becomes N'abc'. The SQLite
     * current date/time keywords become GETDATE(). A double-quoted string default is rewritten as
     * an N'' literal with its quotes escaped. Anything else is passed through as written.
     */
    private static String toSqlServerDefault(String sqliteDefault, ColumnKind kind) {
        if (sqliteDefault == null) return null;
        String value = sqliteDefault.trim();
        while (value.length() > 1 && value.startsWith("(") && value.endsWith(")")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        if ("CURRENT_DATE".equalsIgnoreCase(value) || "CURRENT_TIME".equalsIgnoreCase(value)
                || "CURRENT_TIMESTAMP".equalsIgnoreCase(value)) return "GETDATE()";
        if (kind == ColumnKind.STRING && value.length() >= 2
                && value.startsWith("'") && value.endsWith("'")) return "N" + value;
        if (kind == ColumnKind.STRING && value.length() >= 2
                && value.startsWith("\"") && value.endsWith("\"")) {
            String inner = value.substring(1, value.length() - 1);
            return "N'" + escapeSql(inner) + "'";
        }
        return value;
    }

    /**
     * Order matters: text and GUID names are checked before INT, and DATE/TIME before INT, so
     * DATETIME is a date and VARCHAR is text. Any other name containing INT, such as POINT or
     * BIGINT, is an integer. DOUBLE PRECISION is REAL, NUMERIC is DECIMAL, and an empty type is
     * UNSUPPORTED.
     */
    private static ColumnKind parseColumnKind(String declaredType) {
        String type = baseType(declaredType);
        if (type.length() == 0) return ColumnKind.UNSUPPORTED;
        if (type.contains("GUID") || type.contains("UUID")
                || type.contains("UNIQUEIDENTIFIER")) return ColumnKind.STRING;
        if (type.contains("CHAR") || type.contains("CLOB") || type.contains("TEXT")) {
            return ColumnKind.STRING;
        }
        if (type.contains("BLOB") || type.contains("BINARY") || type.contains("IMAGE")) {
            return ColumnKind.BINARY;
        }
        if (type.contains("BOOL") || type.equals("BIT")) return ColumnKind.BOOLEAN;
        if (type.contains("DATE") || type.contains("TIME")) return ColumnKind.DATETIME;
        if (type.contains("INT")) return ColumnKind.INTEGER;
        if (type.contains("DEC") || type.contains("NUM")) return ColumnKind.DECIMAL;
        if (type.contains("REAL") || type.contains("FLOA") || type.contains("DOUB")) {
            return ColumnKind.REAL;
        }
        return ColumnKind.UNSUPPORTED;
    }

    /**
     * Matches exact lowercase SQL Server type names only. Types outside these lists, timestamp and
     * rowversion among them, are UNSUPPORTED.
     */
    private static ColumnKind parseServerKind(String dataType) {
        String type = dataType == null ? "" : dataType.trim().toLowerCase(Locale.US);
        if ("char".equals(type) || "varchar".equals(type) || "text".equals(type)
                || "nchar".equals(type) || "nvarchar".equals(type) || "ntext".equals(type)
                || "uniqueidentifier".equals(type) || "xml".equals(type)) return ColumnKind.STRING;
        if ("tinyint".equals(type) || "smallint".equals(type) || "int".equals(type)
                || "bigint".equals(type)) return ColumnKind.INTEGER;
        if ("decimal".equals(type) || "numeric".equals(type) || "money".equals(type)
                || "smallmoney".equals(type)) return ColumnKind.DECIMAL;
        if ("float".equals(type) || "real".equals(type)) return ColumnKind.REAL;
        if ("date".equals(type) || "datetime".equals(type) || "datetime2".equals(type)
                || "smalldatetime".equals(type) || "time".equals(type)) return ColumnKind.DATETIME;
        if ("bit".equals(type)) return ColumnKind.BOOLEAN;
        if ("binary".equals(type) || "varbinary".equals(type) || "image".equals(type)) {
            return ColumnKind.BINARY;
        }
        return ColumnKind.UNSUPPORTED;
    }

    /**
     * Uppercased text before the first parenthesis; decimal(18,4) gives DECIMAL.
     */
    private static String baseType(String declaredType) {
        String type = (declaredType == null ? "" : declaredType.trim().toUpperCase(Locale.US));
        int parenthesis = type.indexOf('(');
        return parenthesis < 0 ? type : type.substring(0, parenthesis).trim();
    }

    /**
     * Returns {size, scale} from the parentheses, with -1 for each part that is absent. Examples:
     * DECIMAL(18,4) gives {18,4}, NVARCHAR(100) gives {100,-1}, and NVARCHAR(MAX), INT and X()
     * give {-1,-1}.
     */
    private static int[] declaredSize(String declaredType) {
        String type = declaredType == null ? "" : declaredType.trim();
        int open = type.indexOf('(');
        int close = type.indexOf(')', open + 1);
        if (open < 0 || close <= open + 1) return new int[]{-1, -1};
        String[] values = type.substring(open + 1, close).split(",");
        try {
            return new int[]{Integer.parseInt(values[0].trim()),
                    values.length > 1 ? Integer.parseInt(values[1].trim()) : -1};
        } catch (NumberFormatException ex) {
            return new int[]{-1, -1};
        }
    }

    // -----------------------------------------------------------------
    // Helper ทั่วไป
    // -----------------------------------------------------------------

    private static String[] columnNames(List<ColumnInfo> columns) {
        // Projection in ColumnInfo order, which keeps list index and cursor column index the same.
        String[] names = new String[columns.size()];
        for (int i = 0; i < columns.size(); i++) names[i] = columns.get(i).name;
        return names;
    }

    /**
     * Returns 0 when the query yields no row.
     */
    private static long queryCount(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + quoteIdentifier(tableName), null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes a fixed three-byte prefix to the stream, then wraps it in a 64 KiB buffered UTF-8
     * writer. The caller must close the writer to flush it and release the file.
     */
    private static Writer newWriter(File file) throws Exception {
        FileOutputStream output = new FileOutputStream(file);
        output.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
        return new BufferedWriter(new OutputStreamWriter(output, "UTF-8"), 64 * 1024);
    }

    /**
     * Tries prefix.sql, then prefix_1.sql, prefix_2.sql and so on. A leftover .tmp sibling also
     * makes a name count as taken.
     */
    private static File uniqueOutputFile(File directory, String prefix, String extension) {
        File file = new File(directory, prefix + extension);
        int index = 1;
        while (file.exists() || new File(file.getAbsolutePath() + ".tmp").exists()) {
            file = new File(directory, prefix + "_" + index + extension);
            index++;
        }
        return file;
    }

    /**
     * Progress is best effort: no listener means nothing to do, and a listener's RuntimeException
     * is logged rather than passed on.
     */
    private void notifyProgress(String table, long exported, long total, int filesCreated,
            String lastError) {
        if (listener == null) return;
        try {
            listener.onProgress(new Progress(table, exported, total, filesCreated, lastError));
        } catch (RuntimeException ex) {
            Log.w(TAG, "Progress listener failed: " + safeMessage(ex));
        }
    }

    /**
     * Uses the first non-null column named _id, ignoring case. Otherwise it returns row# plus the
     * 1-based position in the key-ordered cursor, which is why both passes must use the same query
     * order.
     */
    private static String rowIdentifier(Cursor cursor, List<ColumnInfo> columns, long fallback) {
        for (int i = 0; i < columns.size(); i++) {
            if ("_id".equalsIgnoreCase(columns.get(i).name) && !cursor.isNull(i)) {
                return cursor.getString(i);
            }
        }
        return "row#" + fallback;
    }

    /**
     * Blobs are described only by their size, so binary data never reaches the log or the script
     * header.
     */
    private static String valueForLog(Cursor cursor, int index, int type) {
        if (type == Cursor.FIELD_TYPE_BLOB) {
            byte[] bytes = cursor.getBlob(index);
            return bytes == null ? "NULL" : "<BLOB " + bytes.length + " bytes>";
        }
        return cursor.getString(index);
    }

    /**
     * Builds a multi-line detail. writeHeader later turns each line into a separate SQL comment.
     */
    private static String validationDetail(String table, String column, String rowId,
            String expectedType, String actualValue, String reason) {
        return "Table: " + table
                + "\nRow ID: " + rowId
                + "\nColumn: " + column
                + "\nExpected Type: " + expectedType
                + "\nActual Value: " + displayValue(actualValue)
                + "\nReason: " + reason;
    }

    /**
     * CR and LF are escaped as visible \r and \n, and text longer than 500 characters is cut.
     * Example: 800 characters give the first 500 plus ...<length=800>.
     */
    private static String displayValue(String value) {
        if (value == null) return "NULL";
        String singleLine = value.replace("\r", "\\r").replace("\n", "\\n");
        if (singleLine.length() <= 500) return singleLine;
        return singleLine.substring(0, 500) + "...<length=" + singleLine.length() + ">";
    }

    private static ColumnInfo findColumn(List<ColumnInfo> columns, String name) {
        for (ColumnInfo column : columns) {
            if (column.name.equalsIgnoreCase(name)) return column;
        }
        return null;
    }

    /**
     * True only for the same count and the same names in the same order, ignoring case.
     */
    private static boolean sameColumnNames(List<String> names, List<ColumnInfo> columns) {
        if (names.size() != columns.size()) return false;
        for (int i = 0; i < names.size(); i++) {
            if (!names.get(i).equalsIgnoreCase(columns.get(i).name)) return false;
        }
        return true;
    }

    private static String defaultConstraintName(String table, String column) {
        return normalizedConstraintName("DF_" + table + "_" + column);
    }

    /** SQL Server จำกัดชื่อ identifier ไม่เกิน 128 ตัว และต้องไม่ชนกัน */
    private static String normalizedConstraintName(String name) {
        // Names over 128 characters are cut and given an underscore plus the hex hash, always
        // totalling exactly 128. Example: an 8-digit hash keeps 119 characters, then _ and the 8
        // digits.
        if (name.length() <= 128) return name;
        String hash = Integer.toHexString(name.hashCode());
        return name.substring(0, 127 - hash.length()) + "_" + hash;
    }

    /**
     * An empty column list gives index, so a generated index name never ends in a bare underscore.
     */
    private static String joinNameParts(List<String> parts) {
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (result.length() > 0) result.append('_');
            result.append(part);
        }
        return result.length() == 0 ? "index" : result.toString();
    }

    /**
     * Bracket quoting with doubled closing brackets; a]b becomes [a]]b].
     */
    private static String quoteIdentifier(String identifier) {
        return "[" + identifier.replace("]", "]]") + "]";
    }

    /**
     * Doubles single quotes for use inside N'' literals, so it's becomes it''s. Null becomes an
     * empty string.
     */
    private static String escapeSql(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    private static String escapeSqlComment(String value) {
        return value == null ? "" : value.replace("\r", "").replace("*/", "* /");
    }

    /**
     * Close errors are swallowed so cleanup cannot replace an exception already being thrown.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) return;
        try { closeable.close(); } catch (Exception ignored) {}
    }

    /**
     * Falls back to the exception's class name when it has no message, so progress and log text
     * are never null.
     */
    private static String safeMessage(Throwable throwable) {
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }

    /** สถานะตาราง Client -> ตาราง SQL Server */
    private static final class TableSpec {
        /**
         * Instances live in the static INSERT_ORDER array, so the mutable fields below are shared
         * by every exporter and are cleared by resetExportState at the start of each export.
         */
        final String clientTable;
        final String serverTable;
        boolean serverTableMissing;
        /**
         * Set when the table has a derived server_sale_id target.
         */
        boolean deriveServerSaleId;
        /**
         * Legacy _id mapping filled by mapLegacyRequiredId: the client source, the server target,
         * whether it is an identity, and an optional ALTER type with the server's nullability.
         */
        String legacyIdSourceColumn;
        String legacyIdServerColumn;
        boolean legacyIdIdentity;
        String legacyIdAlterType;
        boolean legacyIdNullable;

        TableSpec(String clientTable, String serverTable) {
            this.clientTable = clientTable;
            this.serverTable = serverTable;
        }

        /**
         * Restores defaults before each export; legacyIdNullable goes back to true, not false.
         */
        void resetExportState() {
            serverTableMissing = false;
            deriveServerSaleId = false;
            legacyIdSourceColumn = null;
            legacyIdServerColumn = null;
            legacyIdIdentity = false;
            legacyIdAlterType = null;
            legacyIdNullable = true;
        }
    }

    private static final class ColumnInfo {
        /**
         * Client column metadata from table_info plus the server type it maps to. The server
         * fields start unmapped (UNSUPPORTED kind, lengths -1, nullable) until applyServerColumn
         * copies a target in.
         */
        final String name;
        final String declaredType;
        final ColumnKind kind;
        final boolean notNull;
        final String defaultValue;
        final int primaryKeyOrder;
        /**
         * Sizes parsed from the declared type: the length only for strings, the precision and
         * scale only for decimals.
         */
        final int declaredLength;
        final int declaredPrecision;
        final int declaredScale;
        /**
         * Observed maxima that widen generated types; they start at zero.
         */
        int actualMaxLength;
        int actualIntegerDigits;
        int actualScale;
        /**
         * When true, sqlTextLength returns -1 and the column becomes NVARCHAR(MAX).
         */
        boolean requiresMax;
        String serverName;
        String serverDataType = "";
        ColumnKind serverKind = ColumnKind.UNSUPPORTED;
        int serverLength = -1;
        int serverPrecision = -1;
        int serverScale = -1;
        boolean serverNullable = true;
        boolean serverIdentity;
        /**
         * Set by applyReferenceSchema: exportMapped decides whether the column is validated, and
         * hasExportFallback lets NULL pass.
         */
        boolean exportMapped;
        boolean hasExportFallback;
        /**
         * ALTER plan from planServerAlter: the client-derived type and the server column's
         * nullability.
         */
        String alterSqlType;
        boolean alterServerNullable;

        /**
         * Example: DECIMAL(10) gives precision 10 and scale 0, because a missing scale defaults to
         * 0 here, not -1.
         */
        ColumnInfo(String name, String declaredType, boolean notNull, String defaultValue,
                int primaryKeyOrder) {
            this.name = name;
            this.serverName = name;
            this.declaredType = declaredType == null ? "" : declaredType.trim();
            this.kind = parseColumnKind(this.declaredType);
            this.notNull = notNull;
            this.defaultValue = defaultValue;
            this.primaryKeyOrder = primaryKeyOrder;
            int[] sizes = declaredSize(this.declaredType);
            this.declaredLength = kind == ColumnKind.STRING ? sizes[0] : -1;
            this.declaredPrecision = kind == ColumnKind.DECIMAL ? sizes[0] : -1;
            this.declaredScale = kind == ColumnKind.DECIMAL && sizes[1] >= 0 ? sizes[1] : 0;
        }

        /**
         * Copies every server-side field except the default value, replacing any earlier mapping
         * on this column.
         */
        void applyServerColumn(ServerColumnInfo server) {
            serverName = server.name;
            serverDataType = server.dataType;
            serverKind = server.kind;
            serverLength = server.length;
            serverPrecision = server.precision;
            serverScale = server.scale;
            serverNullable = server.nullable;
            serverIdentity = server.identity;
        }

        /**
         * Takes type attributes from the client declaration but keeps the real server column's
         * name, nullability and identity flag, so the ALTER targets the existing column.
         */
        void planServerAlter(ServerColumnInfo server, String sqlType) {
            alterSqlType = sqlType;
            alterServerNullable = server.nullable;
            applyServerColumn(serverColumnFromClient(this));
            // ชื่อใน SQL Server ต้องอ่านและ ALTER ด้วยชื่อจริง ไม่สร้างชื่อ Column ใหม่
            serverName = server.name;
            serverNullable = server.nullable;
            serverIdentity = server.identity;
        }

        /**
         * Returns UNKNOWN before any mapping, or text such as NVARCHAR(100), DECIMAL(18,4) or INT
         * for error messages.
         */
        String expectedServerType() {
            if (serverDataType.length() == 0) return "UNKNOWN";
            String type = serverDataType.toUpperCase(Locale.US);
            if (serverKind == ColumnKind.STRING && serverLength >= 0) {
                return type + "(" + serverLength + ")";
            }
            if (serverKind == ColumnKind.DECIMAL && serverPrecision > 0) {
                return type + "(" + serverPrecision + "," + serverScale + ")";
            }
            return type;
        }
    }

    /**
     * UNSUPPORTED covers any type the parsers do not recognise; validation and literal writing
     * reject its non-null values.
     */
    private enum ColumnKind {
        STRING, INTEGER, DECIMAL, REAL, DATETIME, BOOLEAN, BINARY, UNSUPPORTED
    }

    private static final class ServerColumnInfo {
        /**
         * Column description read from the server catalogue or derived from a target or client
         * declaration, with its kind parsed from the type name.
         */
        final String name;
        final String dataType;
        final ColumnKind kind;
        final int length;
        final int precision;
        final int scale;
        final boolean nullable;
        final String defaultValue;
        final boolean identity;
        final boolean generated;

        ServerColumnInfo(String name, String dataType, int length, int precision,
                int scale, boolean nullable, String defaultValue, boolean identity) {
            this.name = name;
            this.dataType = dataType == null ? "" : dataType;
            this.kind = parseServerKind(this.dataType);
            this.length = length;
            this.precision = precision;
            this.scale = scale;
            this.nullable = nullable;
            this.defaultValue = defaultValue;
            this.identity = identity;
            // timestamp and rowversion columns are filled by the server, so applyServerSchema
            // never requires a client source for them.
            this.generated = "timestamp".equalsIgnoreCase(this.dataType)
                    || "rowversion".equalsIgnoreCase(this.dataType);
        }

        /**
         * Adds the length or precision and scale when known; for example nvarchar with length 100
         * displays as NVARCHAR(100).
         */
        String displayType() {
            String type = dataType.toUpperCase(Locale.US);
            if (kind == ColumnKind.STRING && length >= 0) {
                return type + "(" + length + ")";
            }
            if (kind == ColumnKind.DECIMAL && precision > 0) {
                return type + "(" + precision + "," + scale + ")";
            }
            return type;
        }
    }

    /**
     * Server table description: its name and target columns, in the order used for INSERT column
     * lists and VALUES.
     */
    private static final class TargetTable {
        final String name;
        final List<TargetColumn> columns;

        TargetTable(String name, List<TargetColumn> columns) {
            this.name = name;
            this.columns = columns;
        }
    }

    private static final class TargetColumn {
        /**
         * sourceName is the client column to read, null for a derived column. fallbackSql is raw
         * SQL used when the source is missing or NULL.
         */
        final String name;
        final String sqlType;
        final boolean nullable;
        final String sourceName;
        final String fallbackSql;
        final boolean derived;

        TargetColumn(String name, String sqlType, boolean nullable, String sourceName,
                String fallbackSql, boolean derived) {
            this.name = name;
            this.sqlType = sqlType;
            this.nullable = nullable;
            this.sourceName = sourceName;
            this.fallbackSql = fallbackSql;
            this.derived = derived;
        }

        /**
         * Builds a new description from the declared SQL text on each call. Examples:
         * DECIMAL(18,4) gives precision 18 and scale 4, NVARCHAR(MAX) gives length -1 so no length
         * check applies, and UNIQUEIDENTIFIER is a string kind with no length.
         */
        ServerColumnInfo asServerColumn() {
            int[] sizes = declaredSize(sqlType);
            String base = baseType(sqlType).toLowerCase(Locale.US);
            ColumnKind targetKind = parseServerKind(base);
            return new ServerColumnInfo(name, base,
                    targetKind == ColumnKind.STRING ? sizes[0] : -1,
                    targetKind == ColumnKind.DECIMAL ? sizes[0] : -1,
                    targetKind == ColumnKind.DECIMAL && sizes[1] >= 0 ? sizes[1] : -1,
                    nullable, null, false);
        }

        /**
         * Returns the declared text unchanged, for example NVARCHAR(MAX).
         */
        String displayType() {
            return sqlType;
        }
    }

    /** รายละเอียด Index ที่อ่านจาก SQLite metadata */
    private static final class IndexInfo {
        /**
         * serverName is the name used on the server, with SQLite automatic index names already
         * replaced. primaryKeyOrigin marks an index SQLite created for the primary key.
         */
        final String serverName;
        final boolean unique;
        final boolean primaryKeyOrigin;
        final List<String> columns;

        IndexInfo(String serverName, boolean unique, boolean primaryKeyOrigin, List<String> columns) {
            this.serverName = serverName;
            this.unique = unique;
            this.primaryKeyOrigin = primaryKeyOrigin;
            this.columns = columns;
        }
    }

    private static final class ValidationErrors {
        /**
         * count counts failed cells, so it can be larger than the number of skipped rows.
         */
        long count;
        /**
         * Short summary holding the first 20 details plus a pointer to logcat; allDetails keeps
         * every detail for the script header.
         */
        final StringBuilder details = new StringBuilder();
        final List<String> allDetails = new ArrayList<>();
        final Map<String, Set<String>> invalidRows = new LinkedHashMap<>();

        /**
         * Logs and keeps every detail, and adds the row to its table's set. Example: on the 21st
         * error the pointer line is appended once; from the 22nd on only the log and allDetails
         * grow.
         */
        void add(String table, String rowId, String detail) {
            count++;
            Log.e(TAG, detail);
            allDetails.add(detail);
            Set<String> rows = invalidRows.get(table);
            if (rows == null) {
                rows = new HashSet<>();
                invalidRows.put(table, rows);
            }
            rows.add(rowId);
            if (count <= 20) details.append(detail).append('\n');
            if (count == 21) {
                details.append("...ดูรายละเอียดที่ Logcat tag ").append(TAG).append('\n');
            }
        }

        /**
         * Returns an empty set for tables with no errors, so callers can test membership without
         * null checks.
         */
        Set<String> invalidRows(String table) {
            Set<String> rows = invalidRows.get(table);
            return rows == null ? Collections.<String>emptySet() : rows;
        }

        long invalidCount(String table) {
            return invalidRows(table).size();
        }

        /**
         * Sums the sizes of the per-table sets, so a row with several bad cells counts once.
         */
        long skippedRowCount() {
            long total = 0L;
            for (Set<String> rows : invalidRows.values()) total += rows.size();
            return total;
        }
    }
}

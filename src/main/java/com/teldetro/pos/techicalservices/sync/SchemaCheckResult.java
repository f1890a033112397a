/*
 * Accumulates the per-table outcomes of a schema check as lists, counters, per-table error and
 * warning text, and text summaries. success starts true and turns false only through addFailed. A
 * skipped table records an error but leaves success unchanged. The ready and warning counters
 * always equal the sizes of their deduplicated lists, while the migrated, skipped and failed
 * counters rise on every call, even for a repeated table.
 */
package com.teldetro.pos.techicalservices.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchemaCheckResult {
    public boolean success = true;
    public int readyTableCount = 0;
    public int migratedTableCount = 0;
    public int readyWithWarningTableCount = 0;
    public int skippedTableCount = 0;
    public int failedTableCount = 0;
    public int schemaVersion = 0;
    public final List<String> migratedTables = new ArrayList<String>();
    public final List<String> readyWithWarningTables = new ArrayList<String>();
    public final List<String> skippedTables = new ArrayList<String>();
    public final List<String> readyTables = new ArrayList<String>();
    public final Map<String, String> errors = new HashMap<String, String>();
    public final Map<String, String> warnings = new HashMap<String, String>();

    /**
     * A migrated table also counts as ready. Calling this twice for one table gives
     * migratedTableCount 2 but readyTableCount 1.
     */
    public void addMigrated(String table) {
        migratedTableCount++;
        migratedTables.add(table);
        if (!readyTables.contains(table)) {
            readyTables.add(table);
            readyTableCount = readyTables.size();
        }
    }

    public void addReady(String table) {
        if (!readyTables.contains(table)) {
            readyTables.add(table);
            readyTableCount = readyTables.size();
        }
    }

    /**
     * A later call for the same table replaces its stored warning detail.
     */
    public void addReadyWithWarning(String table, String detail) {
        if (!readyWithWarningTables.contains(table)) {
            readyWithWarningTables.add(table);
            readyWithWarningTableCount = readyWithWarningTables.size();
        }
        warnings.put(table, detail);
        addReady(table);
    }

    /**
     * Because the table lands in errors, isTableReady returns false for it even if it was also
     * marked ready.
     */
    public void addSkipped(String table, String detail) {
        skippedTableCount++;
        skippedTables.add(table);
        errors.put(table, detail);
    }

    /**
     * A failed table goes into no list; only the counter and the error map record it.
     */
    public void addFailed(String table, String detail) {
        success = false;
        failedTableCount++;
        errors.put(table, detail);
    }

    /**
     * A table that was passed to addReady and then to addFailed reports false here.
     */
    public boolean isTableReady(String table) {
        return readyTables.contains(table) && !errors.containsKey(table);
    }

    public String summary() {
        return "schemaVersion=" + schemaVersion
            + ", ready=" + readyTableCount
            + ", warning=" + readyWithWarningTableCount
            + ", migrated=" + migratedTableCount
            + ", skipped=" + skippedTableCount
            + ", failed=" + failedTableCount;
    }

    public String errorSummary() {
        if (errors.size() == 0) return "";
        StringBuilder out = new StringBuilder();
        // Entries are joined as "table: detail" separated by "; ", in HashMap order rather than
        // insertion order.
        for (String key : errors.keySet()) {
            if (out.length() > 0) out.append("; ");
            out.append(key).append(": ").append(errors.get(key));
        }
        return out.toString();
    }

    public String warningSummary() {
        if (warnings.size() == 0) return "";
        StringBuilder out = new StringBuilder();
        for (String key : warnings.keySet()) {
            if (out.length() > 0) out.append("; ");
            out.append(key).append(": ").append(warnings.get(key));
        }
        return out.toString();
    }
}

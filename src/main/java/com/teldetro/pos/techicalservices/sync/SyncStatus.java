/*
 * Mutable holder for sync, schema and initial-sync progress values. It starts disabled, with a
 * fixed status text, empty strings and zero counts.
 */
package com.teldetro.pos.techicalservices.sync;

public class SyncStatus {
    public boolean enabled = false;
    public String status = "ปิด Sync";
    public String lastSyncAt = "";
    public int pendingCount = 0;
    public String lastError = "";
    public int schemaVersion = 0;
    public String schemaReadyTables = "";
    public String schemaSkippedTables = "";
    public String schemaLastError = "";
    public int pushedCount = 0;
    public int pulledCount = 0;
    public String initialSyncStatus = "";
    public String initialSyncTable = "";
    public int initialSyncPushed = 0;
    public int initialSyncTotal = 0;
}

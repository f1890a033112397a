package com.teldetro.pos.techicalservices.sync;

import android.content.Context;

/**
 * Background sync with the SQL Server. (API only; the engine comes with the sync work.)
 */
public class BackgroundSyncManager {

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

    private static BackgroundSyncManager instance;
    private final BackgroundSyncRepository repository;

    private BackgroundSyncManager(Context context) {
        repository = new BackgroundSyncRepository(context.getApplicationContext());
    }

    public static synchronized BackgroundSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundSyncManager(context);
        }
        return instance;
    }

    public void startIfEnabled() {
    }

    public void syncNow() {
    }

    public void setEnabled(boolean enabled) {
        repository.setSyncEnabled(enabled);
    }

    public void onConnectionConfigChanged() {
    }

    public SyncStatus getStatus() {
        return repository.getStatus();
    }

    public SaleReconciliation inspectSaleData() throws Exception {
        throw new UnsupportedOperationException();
    }

    public SaleReconciliation resendMissingSaleData() throws Exception {
        throw new UnsupportedOperationException();
    }

    public SaleReconciliation forceResendAllSaleData() throws Exception {
        throw new UnsupportedOperationException();
    }

    public SaleReconciliation getLastSaleReconciliation() {
        return null;
    }
}

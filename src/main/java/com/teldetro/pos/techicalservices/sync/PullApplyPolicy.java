package com.teldetro.pos.techicalservices.sync;

/**
 * Missing rows are inserted and catalog rows are always updated.
 * Other rows with pending local changes are not overwritten by remote snapshots.
 */
public final class PullApplyPolicy {
    private PullApplyPolicy() {}

    /**
     * The catalog check comes before the pending-change check, so product_catalog rows take the
     * server copy even when they have unpushed local edits.
     */
    public static Action decide(String tableName, boolean localPrimaryKeyExists, boolean pendingLocalChange, int serverTimestampOrder) {
        if (!localPrimaryKeyExists) return Action.INSERT;
        if ("product_catalog".equals(tableName)) return Action.UPDATE;
        if (pendingLocalChange) return Action.SKIP;
        return Action.UPDATE;
    }

    public enum Action { INSERT, UPDATE, SKIP }
}

/*
 * A sale is pushed when the push is forced or when the server lacks it.
 */
package com.teldetro.pos.techicalservices.sync;

final class SaleRecoveryPolicy {
    private SaleRecoveryPolicy() {}

    static boolean shouldPush(boolean force, boolean missingOnServer) {
        return force || missingOnServer;
    }
}

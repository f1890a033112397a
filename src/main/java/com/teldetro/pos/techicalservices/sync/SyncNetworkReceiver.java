/*
 * Asks the shared BackgroundSyncManager for an immediate sync whenever a broadcast arrives while
 * the active network is connected. Otherwise it does nothing.
 */
package com.teldetro.pos.techicalservices.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks for a sync when the network comes back.
 */
public class SyncNetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline, so no sync is
        // started.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            BackgroundSyncManager.getInstance(context).syncNow();
        }
    }
}

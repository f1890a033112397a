/*
 * Lists Bluetooth devices for picking. onCreate adds the bonded devices and starts discovery, and
 * the ACTION_FOUND receiver adds each device reported through the same add(). Tapping a row
 * cancels discovery and returns that row's address as the result. onDestroy cancels discovery and
 * unregisters the receiver.
 */
package com.teldetro.pos.ui.sale;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.teldetro.pos.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth device picker: lists the paired devices and those a discovery finds; the chosen one's
 * address goes back to the caller as the extra "device_address".
 */
public class DeviceActivity extends Activity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter adapter;
    private ArrayAdapter<String> names;
    /**
     * Kept in step with names: row i of the list shows addresses.get(i), which is the address the
     * click handler returns.
     */
    private final List<String> addresses = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            add((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        // Leaving without a tap, for example with back, returns RESULT_CANCELED and no address.
        setResult(RESULT_CANCELED);
        names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.listDevices);
        list.setAdapter(names);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.cancelDiscovery();
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position)));
                finish();
            }
        });
        // Registered before the bonded devices are listed; a device reported by both paths is
        // filtered in add().
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            add(device);
        }
        adapter.startDiscovery();
    }

    private void add(BluetoothDevice device) {
        // Deduplicated by address, so a paired device that discovery also finds appears once. A
        // null device is ignored.
        if (device != null && !addresses.contains(device.getAddress())) {
            addresses.add(device.getAddress());
            // The row shows the name and the address on two lines. A device with no name shows the
            // text "null".
            names.add(device.getName() + "\n" + device.getAddress());
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any discovery still running when the screen closes, then unregisters the receiver.
        adapter.cancelDiscovery();
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}

/*
 * Stand-in for the Bluetooth printer SDK's BluetoothService (a device), written from the app's
 * calls. It works over Android's BluetoothAdapter: connect() reports CONNECTING and then CONNECTED
 * (or UNABLE_CONNECT when Bluetooth is off or there is no device) to the Handler, and every byte
 * written while connected is kept per device address; received(address) reads it back.
 */
package com.zj.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class BluetoothService {

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /** Message what values sent to the Handler; MESSAGE_STATE_CHANGE carries the state in arg1. */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_CONNECTION_LOST = 6;
    public static final int MESSAGE_UNABLE_CONNECT = 7;

    private static final Map<String, ByteArrayOutputStream> RECEIVED = new HashMap<>();

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler;
    private BluetoothDevice device;
    private int state = STATE_NONE;

    public BluetoothService(Context context, Handler handler) {
        this.handler = handler;
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isBTopen() {
        return adapter != null && adapter.isEnabled();
    }

    public BluetoothDevice getDevByMac(String mac) {
        return adapter.getRemoteDevice(mac);
    }

    public synchronized void connect(BluetoothDevice dev) {
        setState(STATE_CONNECTING);
        if (dev == null || !isBTopen()) {
            state = STATE_NONE;
            handler.obtainMessage(MESSAGE_UNABLE_CONNECT).sendToTarget();
            return;
        }
        device = dev;
        setState(STATE_CONNECTED);
    }

    public synchronized int getState() {
        return state;
    }

    /** Sends the bytes to the connected printer; without a connection they go nowhere. */
    public synchronized void write(byte[] out) {
        if (state != STATE_CONNECTED) {
            return;
        }
        if (!isBTopen()) {
            state = STATE_NONE;
            handler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
            return;
        }
        synchronized (RECEIVED) {
            ByteArrayOutputStream kept = RECEIVED.get(device.getAddress());
            if (kept == null) {
                kept = new ByteArrayOutputStream();
                RECEIVED.put(device.getAddress(), kept);
            }
            kept.write(out, 0, out.length);
        }
    }

    /** Writes the text in the charset (the default one when the name is unknown) and ends the line. */
    public void sendMessage(String message, String charset) {
        if (message.length() > 0) {
            byte[] send;
            try {
                send = message.getBytes(charset);
            } catch (Exception e) {
                send = message.getBytes();
            }
            write(send);
            write(new byte[]{0x0a, 0x0d, 0x00});
        }
    }

    /** Everything the printer at this address has received so far. */
    public static byte[] received(String address) {
        synchronized (RECEIVED) {
            ByteArrayOutputStream kept = RECEIVED.get(address);
            return kept == null ? new byte[0] : kept.toByteArray();
        }
    }

    public static void clearReceived() {
        synchronized (RECEIVED) {
            RECEIVED.clear();
        }
    }

    private void setState(int newState) {
        state = newState;
        handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }
}

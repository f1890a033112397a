/*
 * Maps BluetoothService messages onto the HandlerInterface callbacks. A state change to connected
 * or connecting, a lost connection and a failed connect each reach one callback; any other code or
 * state is dropped.
 */
package com.teldetro.pos.ui.sale;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zj.btsdk.BluetoothService;

/**
 * Turns BluetoothService's state messages into the four HandlerInterface calls, on the main
 * thread.
 */
public class BluetoothHandler extends Handler {

    public interface HandlerInterface {
        void onDeviceConnected();

        void onDeviceConnecting();

        void onDeviceConnectionLost();

        void onDeviceUnableToConnect();
    }

    private final HandlerInterface callback;

    public BluetoothHandler(HandlerInterface callback) {
        // Bound to the main looper, so callbacks run on the UI thread whichever thread sends the
        // message.
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case BluetoothService.MESSAGE_STATE_CHANGE:
                // arg1 carries the new state; any state other than these two produces no callback.
                if (msg.arg1 == BluetoothService.STATE_CONNECTED) {
                    callback.onDeviceConnected();
                } else if (msg.arg1 == BluetoothService.STATE_CONNECTING) {
                    callback.onDeviceConnecting();
                }
                break;
            case BluetoothService.MESSAGE_CONNECTION_LOST:
                callback.onDeviceConnectionLost();
                break;
            case BluetoothService.MESSAGE_UNABLE_CONNECT:
                callback.onDeviceUnableToConnect();
                break;
        }
    }
}

/*
 * Stand-in for the TSC label printer SDK (a device), written from PrintBCFragment's calls. openport
 * opens the printer at a Bluetooth address when Bluetooth is on; the TSPL commands sent while it
 * is open are kept per address, and received(address) reads them back.
 */
package com.example.tscdll;

import android.bluetooth.BluetoothAdapter;

import java.util.HashMap;
import java.util.Map;

public class TSCActivity {

    private static final Map<String, StringBuilder> RECEIVED = new HashMap<>();

    private String port;

    public void openport(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled() && BluetoothAdapter.checkBluetoothAddress(address)) {
            port = address;
        }
    }

    public void sendcommand(String command) {
        if (port == null) {
            return;
        }
        synchronized (RECEIVED) {
            StringBuilder kept = RECEIVED.get(port);
            if (kept == null) {
                kept = new StringBuilder();
                RECEIVED.put(port, kept);
            }
            kept.append(command);
        }
    }

    public void clearbuffer() {
        sendcommand("CLS\r\n");
    }

    public void barcode(int x, int y, String type, int height, int humanReadable, int rotation,
                        int narrow, int wide, String content) {
        sendcommand("BARCODE " + x + "," + y + ",\"" + type + "\"," + height + "," + humanReadable
                + "," + rotation + "," + narrow + "," + wide + ",\"" + content + "\"\r\n");
    }

    public void printlabel(int sets, int copies) {
        sendcommand("PRINT " + sets + "," + copies + "\r\n");
    }

    public void closeport(int timeout) {
        port = null;
    }

    /** The commands the label printer at this address has received so far. */
    public static String received(String address) {
        synchronized (RECEIVED) {
            StringBuilder kept = RECEIVED.get(address);
            return kept == null ? "" : kept.toString();
        }
    }

    public static void clearReceived() {
        synchronized (RECEIVED) {
            RECEIVED.clear();
        }
    }
}

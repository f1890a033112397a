/*
 * Checks the device step by step in the constructor: that it is present, has a printer interface,
 * has a bulk OUT endpoint, and can be opened and claimed. Each failed step throws an IOException
 * with its own message. After that, every write is split into bulk transfers until all bytes are
 * sent.
 */
package com.teldetro.pos.ui.component;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a USB printer: opens the device, claims its printer interface and sends the bytes as
 * bulk transfers to the interface's OUT endpoint.
 */
public class UsbOutputStream extends OutputStream {

    private static final int TIMEOUT = 3000;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private UsbEndpoint endpoint;

    public UsbOutputStream(UsbManager usbManager, UsbDevice device) throws IOException {
        if (device == null) {
            throw new IOException("USB printer not found");
        }
        usbInterface = UsbDeviceHelper.findPrinterInterface(device);
        if (usbInterface == null) {
            throw new IOException("USB device has no printer interface");
        }
        // There is no break, so when there are several bulk OUT endpoints the last one is used.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint e = usbInterface.getEndpoint(i);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == UsbConstants.USB_DIR_OUT) {
                endpoint = e;
            }
        }
        if (endpoint == null) {
            throw new IOException("USB printer has no bulk OUT endpoint");
        }
        // The device is opened only after the interface checks pass, so those failures leave no
        // connection open.
        connection = usbManager.openDevice(device);
        // Passing true forces the claim, detaching any kernel driver that holds the interface.
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            throw new IOException("USB printer cannot be opened");
        }
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            // A transfer may send fewer bytes than asked. For 10000 bytes with 4096 sent, the next
            // call starts at offset 4096 with 5904 left.
            int sent = connection.bulkTransfer(endpoint, b, off, len, TIMEOUT);
            // A negative result, meaning an error or timeout, and a zero result both stop the
            // loop, so it cannot spin forever.
            if (sent <= 0) {
                throw new IOException("USB transfer failed");
            }
            off += sent;
            len -= sent;
        }
    }

    @Override
    public void close() {
        // The interface is released before the connection is closed.
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}

/*
 * Stand-in for a USB receipt printer under Robolectric. Robolectric's UsbDeviceConnection shadow
 * passes bulk transfers through a small pipe, made when the interface is claimed, that blocks the
 * writer once full unless someone reads it. This shadow reads every pipe it makes and keeps the
 * bytes; received() reads them. Use it with @Config(shadows = ShadowUsbPrinter.class) and attach a
 * printer made by device(name, serial) through shadowOf(usbManager).addOrUpdateUsbDevice(device,
 * true).
 */
package com.teldetro.pos.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinter extends ShadowUsbDeviceConnection {

    private static final ByteArrayOutputStream RECEIVED = new ByteArrayOutputStream();

    /**
     * A USB printer as the system lists it: device class 0, one printer-class (7) interface with a
     * bulk OUT endpoint, and the given serial number.
     */
    public static UsbDevice device(String name, final String serial) {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[]{out});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(new Parcelable[]{printer});
        return new UsbDevice.Builder(name, 0x0416, 0x5011, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0,
                "maker", "printer", "1.0", new UsbConfiguration[]{config}, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return serial;
            }
        });
    }

    private InputStream pipe;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        if (!super.claimInterface(intf, force)) {
            return false;
        }
        final InputStream in = pipe = getOutgoingDataStream();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[1024];
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        synchronized (RECEIVED) {
                            RECEIVED.write(buf, 0, n);
                            RECEIVED.notifyAll();
                        }
                    }
                } catch (IOException closed) {
                    // The pipe is closed on release, or broken once its writer has ended.
                }
            }
        }, "usb-printer");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    /** Lets the reader take what is still in the pipe before the release closes it. */
    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        try {
            for (int i = 0; i < 100 && pipe != null && pipe.available() > 0; i++) {
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException ignored) {
            // Released as it is.
        }
        return super.releaseInterface(intf);
    }

    /** Every byte the USB printers have received so far. */
    public static byte[] received() {
        synchronized (RECEIVED) {
            return RECEIVED.toByteArray();
        }
    }

    /** Waits up to timeoutMillis for at least minBytes bytes, then returns what has arrived. */
    public static byte[] await(int minBytes, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (RECEIVED) {
            long left;
            while (RECEIVED.size() < minBytes && (left = end - System.currentTimeMillis()) > 0) {
                RECEIVED.wait(left);
            }
            return RECEIVED.toByteArray();
        }
    }

    public static void clearReceived() {
        synchronized (RECEIVED) {
            RECEIVED.reset();
        }
    }
}

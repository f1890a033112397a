/*
 * Stand-in for the network receipt printer: a raw TCP printer port (9100 by default) on this
 * machine's loopback address. It keeps every byte it receives on any connection; received() reads
 * them. Runs point the app at it by setting printer row 1's address to 127.0.0.1.
 */
package com.teldetro.pos.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.stream.Collectors;

public class NetworkPrinter implements Closeable {

    private final ServerSocket server = new ServerSocket();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public NetworkPrinter() throws IOException {
        this(9100);
    }

    public NetworkPrinter(int port) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        start(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = server.accept();
                        start(new Runnable() {
                            @Override
                            public void run() {
                                read(client);
                            }
                        });
                    }
                } catch (IOException closed) {
                    // close() ends the accepting.
                }
            }
        });
    }

    private void read(Socket client) {
        byte[] buf = new byte[4096];
        try (InputStream in = client.getInputStream()) {
            int n;
            while ((n = in.read(buf)) > 0) {
                synchronized (received) {
                    received.write(buf, 0, n);
                    received.notifyAll();
                }
            }
        } catch (IOException closed) {
            // The printer keeps what arrived before the connection closed.
        }
    }

    private static void start(Runnable job) {
        Thread thread = new Thread(job, "network-printer");
        thread.setDaemon(true);
        thread.start();
    }

    /** The live threads of every such printer: one accepts, one reads each open connection. */
    public static Set<Thread> threads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("network-printer")).collect(Collectors.toSet());
    }

    /** Every byte received so far. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** Waits up to timeoutMillis for at least minBytes bytes, then returns what has arrived. */
    public byte[] await(int minBytes, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            long left;
            while (received.size() < minBytes && (left = end - System.currentTimeMillis()) > 0) {
                received.wait(left);
            }
            return received.toByteArray();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}

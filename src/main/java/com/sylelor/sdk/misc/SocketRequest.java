/*
 * Sends a byte array as one UDP datagram to DataClientCore.SERVER_HOST on port 5001, without
 * waiting for a reply. execute returns at once, and a single-thread executor shared by all calls
 * runs the sends one at a time in the order they were submitted. Each send resolves the host,
 * opens a new socket, sends and closes it; errors are only logged.
 */
package com.sylelor.sdk.misc;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class SocketRequest {

    private static final int SOCKET_PORT = 5001;

    private static final int DEFAULT_READ_TIMEOUT = 10000;

    /**
     * One background thread serves all calls, so sends never overlap and never block the caller.
     */
    private static Executor socketExecutor = Executors.newSingleThreadExecutor();

    public static void execute(final byte[] body) {

        socketExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The host name is resolved on each send inside the worker, which keeps DNS
                    // lookups off the calling thread.
                    DatagramPacket dataPacket = new DatagramPacket(body, body.length,
                            InetAddress.getByName(DataClientCore.SERVER_HOST), SOCKET_PORT);
                    DatagramSocket dataSocket = new DatagramSocket();
                    try {
                        dataSocket.send(dataPacket);
                    } finally {
                        // Closing in finally frees the socket even when send throws.
                        dataSocket.close();
                    }
                } catch (Exception e) {
                    Utils.Log(Log.DEBUG, "SocketRequest : exception " + e.getMessage());
                }
            }
        });

    }

}

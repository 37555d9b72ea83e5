/*
 * Advertises a TCP endpoint on the local network and relays bytes between one TCP client at a time
 * and a consumer. start binds UDP port 7311 on all interfaces and a TCP server on a free port,
 * then runs two workers on a two-thread pool. The discovery worker answers each datagram equal to
 * GREETING with RESPONSE followed by a JSON object. The server worker accepts clients one after
 * another and hands each read chunk to the consumer. Both loops run while isActive holds. stop
 * closes the UDP socket, the discovery worker then closes the TCP server, and that ends the server
 * worker's accept. send writes to whichever client is connected.
 */
package com.dorlerix.devices;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DiscoServer {
    private static final String TAG = "disco";
    private static final String RESPONSE = "BYO DISCO PARTY";
    private static final byte[] GREETING =  "BYO DISCO QUERY".getBytes(StandardCharsets.UTF_8);

    public interface IConsumer {

        void consume(byte [] packet);
        void onConnected();
        void onDisconnected();
    }

    /**
     * Created eagerly, and the constructor is private, so all callers share one pair of sockets
     * and one thread pool.
     */
    private static final DiscoServer INSTANCE = new DiscoServer();

    private final ExecutorService m_executor;
    private DatagramSocket m_discoSocket;
    private ServerSocket m_server;
    private Socket m_client;
    private OutputStream m_outStream;

    private Future<?> m_broadcastWorker;
    private Future<?> m_serverWorker;

    /**
     * Serves as the shared run flag for both workers. It turns false once the UDP socket is closed
     * or nulled.
     */
    private boolean isActive() {
        return m_discoSocket != null && !m_discoSocket.isClosed() && m_discoSocket.isBound();
    }

    private DiscoServer () {
        Log.d(TAG, "CREATE " + this);
        m_executor = Executors.newFixedThreadPool(2);
    }

    public static DiscoServer getInstance () {
        return INSTANCE;
    }

    public boolean start (IConsumer consumer, String serviceName) {

        Log.i(TAG, "Starting discovery service for " + serviceName);

        // Waits up to one second each for workers from a previous start. Timeouts and failures are
        // ignored and the old futures are simply dropped.
        if (m_broadcastWorker != null) {
            Log.i(TAG, "Waiting for discovery worker.");
            try {
                m_broadcastWorker.get(1, TimeUnit.SECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException ignore) {}
            m_broadcastWorker = null;
        }

        if (m_serverWorker != null) {
            Log.i(TAG, "Waiting for server worker.");
            try {
                m_serverWorker.get(1, TimeUnit.SECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException ignore) {}
            m_serverWorker = null;
        }


        try {
            m_discoSocket = new DatagramSocket(7311, InetAddress.getByName("0.0.0.0"));
            m_discoSocket.setBroadcast(true);
        } catch (IOException e) {
            Log.e(TAG, "Failed to open UDP listener: " + e.getMessage());
            return false;
        }

        try {
            // Port 0 lets the system choose a free port. That chosen port is the one advertised in
            // discovery replies.
            m_server = new ServerSocket(0);
        } catch (IOException e) {
            Log.e(TAG, "Failed to open TCP listener: " + e.getMessage());
            m_discoSocket.close();
            return false;
        }

        Log.i(TAG, "UDP bound to " + m_discoSocket.getInetAddress() + ":" + m_discoSocket.getLocalPort() + " ok: " + m_discoSocket.isBound());
        Log.i(TAG, "TCP bound to " + m_server.getInetAddress() + ":" + m_server.getLocalPort());

        // For example, with service "x" and port 40000 the reply reads BYO DISCO
        // PARTY{"id":"<random UUID>","service":"x","port":40000}. A new UUID is made on each
        // start.
        final String result = String.format(RESPONSE + "{\"id\":\"%s\",\"service\":\"%s\",\"port\":%s}",
                UUID.randomUUID().toString(), serviceName, m_server.getLocalPort());
        final byte[] response = result.getBytes(StandardCharsets.UTF_8);

        m_broadcastWorker = m_executor.submit(() -> {

            Log.i(TAG, "Starting discovery worker.");

            // The buffer is exactly as long as the greeting, and the whole buffer is compared, so
            // a query matches only if those bytes equal GREETING.
            final byte [] buf = new byte[GREETING.length];
            final DatagramPacket packet = new DatagramPacket(buf, buf.length);

            while (isActive()) {

                try {
                    m_discoSocket.receive(packet);
                }
                catch (IOException e) {
                    Log.e(TAG, "Failed to receive datagram.");
                    break;
                }

                // While a client is connected, queries get no reply, so other peers do not see the
                // endpoint as available.
                if (m_client != null) continue; // ignore further queries while a client is connected

                if (!Arrays.equals(buf, GREETING)) {
                    Log.e(TAG, "Not a greeting: " + new String(buf, 0, buf.length, StandardCharsets.UTF_8));
                    continue;
                }

                try {
                    final DatagramPacket reply = new DatagramPacket(response, response.length);
                    // The reply is sent only to the address and port the query came from.
                    reply.setSocketAddress(packet.getSocketAddress());
                    m_discoSocket.send(reply);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to send datagram.");
                }
            }

            Log.i(TAG, "Shutting down discovery worker.");

            // Closing the TCP server here makes the server worker's blocked accept throw, which
            // lets that worker leave its loop.
            m_discoSocket.close();
            m_discoSocket = null;
            try {
                m_server.close();
            } catch (IOException ignore) {}

            m_server = null;
        });

        m_serverWorker = m_executor.submit(() -> {
            Log.i(TAG, "Starting server worker.");
            byte[] buf;
            while (isActive()) {

                try {
                    Log.i(TAG, "Waiting for clients...");

                    // Clients are served strictly one after another: the next accept happens only
                    // after this client's stream ends. m_client is also what the discovery worker
                    // checks to stay silent.
                    m_client = m_server.accept();
                    consumer.onConnected();

                    Log.i(TAG, "Client connected: " + m_client.getRemoteSocketAddress());

                    InputStream inStream = m_client.getInputStream();
                    m_outStream = m_client.getOutputStream();

                    Log.i(TAG, "Opened socket streams: " + inStream + " / " + m_outStream);

                    int bytesRead;
                    buf = new byte[64];
                    // Reads in chunks of up to 64 bytes, and the consumer gets a copy of just the
                    // bytes read. End of stream (-1) ends the loop and counts as a normal
                    // disconnect.
                    while ((bytesRead = inStream.read(buf)) > 0) {
                        consumer.consume(Arrays.copyOfRange(buf, 0, bytesRead));
                    }

                    Log.i(TAG, "bytesRead=" + bytesRead);

                    consumer.onDisconnected();

                    m_outStream.close();
                    m_outStream = null;
                    m_client.close();
                    m_client = null;

                } catch (IOException e) {
                    // Reached when accept fails because the server socket was closed, or when a
                    // read fails because stop() closed the client.
                    Log.e(TAG, "TCP communication failed: " + e);
                    if (m_client != null) {
                        // Not told after stop(), whose caller ended the connection itself.
                        if (isActive()) consumer.onDisconnected();
                        try {
                            m_client.close();
                        } catch (IOException ignore) {}
                    }
                    m_client = null;
                    m_outStream = null;
                }
            }

            // Final cleanup in case a client is still referenced when the loop ends.
            if (m_client != null) {
                try {
                    m_client.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close TCP connection.");
                }
            }

            Log.i(TAG, "Shutting down server worker.");

            m_client = null;
            m_outStream = null;
        });
        return true;
    }

    /**
     * Returns without waiting for the workers. A later start waits for them instead.
     */
    public void stop () {

        Log.i(TAG, "Stopping discovery service.");

        if (m_discoSocket != null) {
            m_discoSocket.close();
        }
        // Ends the server worker's read of a connected client.
        final Socket client = m_client;
        if (client != null) {
            try {
                client.close();
            } catch (IOException ignore) {}
        }
    }

    /**
     * Does nothing when no client is connected, and write failures are only logged, so the caller
     * gets no signal of a lost packet.
     */
    public void send (byte [] packet) {

        if (m_outStream != null) {
            try {
                m_outStream.write(packet);
                m_outStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "Failed to send data to client.");
            }
        }
    }

    /**
     * Returns -1 before start, or after the discovery worker has shut down and cleared the server.
     */
    public int listenPort () {
        return m_server != null ? m_server.getLocalPort() : -1;
    }
}

/*
 * Drives an HID-style device through the raw Android USB API. It claims interface 0 and uses its
 * endpoint 0 for reads and endpoint 1 for writes. One worker thread keeps five 64-byte read
 * requests queued and hands each completed packet with data to the consumer, then requeues it.
 * close sets a shutdown flag, waits up to a second for the worker, shuts the executor down and
 * closes the connection. Since the executor is shut down there, a closed instance cannot be opened
 * again.
 */
package com.dorlerix.devices;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class HidDevice implements IByoDevice {

    private static final String TAG = "HidDevice";
    private static final int PACKET_SIZE = 64;
    private static final int PARALLEL_READ_OPERATIONS = 5;
    private final ExecutorService m_executor;
    private UsbDeviceConnection m_connection;
    private UsbEndpoint m_readEndpoint;
    private UsbEndpoint m_writeEndpoint;
    private Future<?> m_usbWorkerFuture;
    /**
     * Set by close() on the caller's thread and checked by the worker loop. It also makes write
     * refuse new transfers.
     */
    private boolean m_isShuttingDown = false;

    public HidDevice() {
        m_executor = Executors.newSingleThreadExecutor();
    }


    @Override
    public void open(UsbManager usbManager, UsbDevice device, IConsumer consumer) throws IOException {
        m_connection = usbManager.openDevice(device);
        if (m_connection == null) {
            Log.e(TAG, "Cannot open device.");
            throw new  IOException("Cannot open device.");
        }

        final UsbInterface usbInterface = device.getInterface(0);
        // Passing true forces the kernel driver to detach so the interface can be claimed.
        if (!m_connection.claimInterface(usbInterface, true)) {
            Log.e(TAG, "Cannot claim interface.");
            close();
            throw new IOException("Cannot claim interface.");
        }

        // Assumes the interface lists the IN endpoint first and the OUT endpoint second.
        m_readEndpoint = usbInterface.getEndpoint(0);
        m_writeEndpoint = usbInterface.getEndpoint(1);
        Log.d(TAG, "USB HID device open.");

        m_usbWorkerFuture =  m_executor.submit(() -> {

            Log.d(TAG, "Starting USB read worker thread.");

            // Keeping several reads queued at once means the device can keep delivering packets
            // while one completed request is being processed.
            UsbRequest requests[] = new UsbRequest[PARALLEL_READ_OPERATIONS];

            for (int i = 0; i < PARALLEL_READ_OPERATIONS; ++i) {
                final ByteBuffer buffer = ByteBuffer.wrap(new byte[PACKET_SIZE]);
                final UsbRequest request = new UsbRequest();
                request.setClientData(buffer);
                request.initialize(m_connection, m_readEndpoint);
                request.queue(buffer, PACKET_SIZE);
                requests[i] = request;
            }

            while (m_connection != null && !m_isShuttingDown) {
                // Blocks until any queued request on this connection completes. A null result ends
                // the loop, and it is reported as an error only when close() did not cause it.
                UsbRequest request = m_connection.requestWait();
                if (request == null) {
                    // The connection was closed or the device is gone.
                    if (!m_isShuttingDown) {
                        consumer.onError();
                    }
                    break;
                }
                // Completions from any other endpoint are closed and dropped rather than requeued.
                if (request.getEndpoint() != m_readEndpoint) {
                    request.close();
                    continue;
                }
                final ByteBuffer buffer = (ByteBuffer) request.getClientData();
                // Skip messages without data
                if (buffer.getChar(0) != 0) {
                    // The full 64 bytes are always delivered, whatever length arrived. Because the
                    // buffer is zero-filled before each requeue, any unused tail bytes are zero.
                    consumer.onNewData(Arrays.copyOf(buffer.array(), PACKET_SIZE));
                }
                buffer.clear();
                Arrays.fill(buffer.array(), (byte)0);
                // The same buffer is requeued on the same request, so exactly five reads stay
                // outstanding. A failed requeue is reported as an error.
                if (!request.queue(buffer, PACKET_SIZE)) {
                    Log.d(TAG, "Can't queue read request.");
                    consumer.onError();
                    break;
                }
            }
            Log.d(TAG, "USB read worker thread is shutting down...");
            for (int i = 0; i < PARALLEL_READ_OPERATIONS; ++i) {
                requests[i].close();
            }
            Log.d(TAG, "Stopping USB read worker thread.");
        });
    }

    @Override
    public void close() {

        m_isShuttingDown = true;
        if (m_usbWorkerFuture != null) {
            Log.d(TAG, "Waiting for USB worker...");
            try {
                m_usbWorkerFuture.get(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException ignore) {}
            m_usbWorkerFuture = null;
        }
        m_executor.shutdown();

        if (m_connection != null) {
            m_connection.close();
            m_connection = null;
        }

        m_readEndpoint = null;
        m_writeEndpoint = null;
    }

    @Override
    public int write(byte[] data) {

        if (m_isShuttingDown || m_connection == null || m_writeEndpoint == null) {
            Log.w(TAG, "write: no connection.");
            // -10 means not open or shutting down, the same code SerialDevice uses.
            return -10;
        }

        // Synchronous transfer with a 100 ms timeout. It returns the number of bytes sent, or a
        // negative value on failure.
        return m_connection.bulkTransfer(m_writeEndpoint, data, data.length, 100);
    }

    @Override
    public String identifier() {
        return "com.dorlerix.absorbance1";
    }


}

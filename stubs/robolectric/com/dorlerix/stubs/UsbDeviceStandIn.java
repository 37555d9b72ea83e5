/*
 * Test-scope stand-in for the instrument at the other end of the USB cable, registered for every
 * Robolectric run in robolectric.properties in place of Robolectric's shadows of
 * UsbDeviceConnection and UsbRequest, which model no device that answers. The test plays the
 * device: send() gives the bytes that the device sends, received() the bytes the app wrote to it,
 * fail() makes every read from the device fail from then on, unplug() takes the device away under
 * a waiting read, and reset() ends a test.
 */
package com.dorlerix.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class UsbDeviceStandIn {

    private static final long POLL_MILLIS = 20;
    private static final LinkedBlockingQueue<byte[]> s_fromDevice = new LinkedBlockingQueue<>();
    private static final LinkedBlockingQueue<byte[]> s_toDevice = new LinkedBlockingQueue<>();
    private static volatile boolean s_failed = false;
    private static volatile boolean s_unplugged = false;

    private UsbDeviceStandIn() {}

    /** The device sends these bytes: one HID report, or what the serial chip puts on its bulk IN endpoint. */
    public static void send(byte[] data) {
        s_fromDevice.add(data);
    }

    /** The next bytes the app wrote to the device, or null when none come within the timeout. */
    public static byte[] received(long timeoutMillis) throws InterruptedException {
        return s_toDevice.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public static void fail() {
        s_failed = true;
    }

    public static void unplug() {
        s_unplugged = true;
    }

    /** At the end of a test. */
    public static void reset() {
        s_fromDevice.clear();
        s_toDevice.clear();
        s_failed = false;
        s_unplugged = false;
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection {

        private final ArrayDeque<Request> m_queued = new ArrayDeque<>();
        private volatile boolean m_closed = false;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return !m_closed;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return !m_closed;
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            return m_closed ? -1 : length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (m_closed) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                s_toDevice.add(Arrays.copyOf(buffer, length));
                return length;
            }
            if (s_failed) {
                return -1;
            }
            try {
                byte[] data = s_fromDevice.poll(timeout, TimeUnit.MILLISECONDS);
                if (data == null) {
                    return -1;
                }
                int count = Math.min(length, data.length);
                System.arraycopy(data, 0, buffer, 0, count);
                return count;
            } catch (InterruptedException e) {
                return -1;
            }
        }

        /** Waits until the device has bytes for a queued request and returns it filled; null once closed or unplugged. */
        @Implementation
        protected UsbRequest requestWait() {
            try {
                while (!m_closed && !s_unplugged) {
                    Request request;
                    synchronized (m_queued) {
                        request = m_queued.peek();
                    }
                    if (request == null) {
                        Thread.sleep(POLL_MILLIS);
                        continue;
                    }
                    // A failed device completes the request with no data; queuing it again fails.
                    byte[] data = s_failed ? new byte[0] : s_fromDevice.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
                    if (data != null) {
                        synchronized (m_queued) {
                            m_queued.remove(request);
                        }
                        request.m_buffer.put(data, 0, Math.min(data.length, request.m_buffer.remaining()));
                        return request.m_real;
                    }
                }
            } catch (InterruptedException ignored) {
            }
            return null;
        }

        @Implementation
        protected void close() {
            m_closed = true;
        }
    }

    @Implements(UsbRequest.class)
    public static class Request {

        @RealObject
        private UsbRequest m_real;
        private Connection m_connection;
        private UsbEndpoint m_endpoint;
        private ByteBuffer m_buffer;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            m_connection = Shadow.extract(connection);
            m_endpoint = endpoint;
            return true;
        }

        @Implementation
        protected UsbEndpoint getEndpoint() {
            return m_endpoint;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            if (s_failed || m_connection.m_closed) {
                return false;
            }
            m_buffer = buffer;
            synchronized (m_connection.m_queued) {
                m_connection.m_queued.add(this);
            }
            return true;
        }

        @Implementation
        protected void close() {
            if (m_connection != null) {
                synchronized (m_connection.m_queued) {
                    m_connection.m_queued.remove(this);
                }
            }
        }
    }
}

/*
 * Stand-in for the usb-serial library (com.hoho.android.usbserial), which no registry here
 * serves: a thread that reads the port and hands the data to a listener, and writes what
 * writeAsync queued.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * One thread alternates a port read, passing any bytes to the listener, with writing whatever
 * writeAsync has queued since.
 */
public class SerialInputOutputManager implements Runnable {

    private static final int BUFFER_SIZE = 4096;
    private static final int WRITE_TIMEOUT = 1000;

    public interface Listener {
        void onNewData(byte[] data);
        void onRunError(Exception e);
    }

    private final UsbSerialPort m_port;
    private final Listener m_listener;
    private final ByteArrayOutputStream m_writeBuffer = new ByteArrayOutputStream();
    private int m_readTimeout = 0;
    private volatile boolean m_running = false;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        m_port = port;
        m_listener = listener;
    }

    public void setReadTimeout(int timeout) {
        m_readTimeout = timeout;
    }

    public void writeAsync(byte[] data) {
        synchronized (m_writeBuffer) {
            m_writeBuffer.write(data, 0, data.length);
        }
    }

    public void start() {
        m_running = true;
        new Thread(this, "SerialInputOutputManager").start();
    }

    /** The thread ends after the read under way. */
    public void stop() {
        m_running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (m_running) {
                int length = m_port.read(buffer, m_readTimeout);
                if (length > 0 && m_running) {
                    m_listener.onNewData(Arrays.copyOf(buffer, length));
                }
                byte[] pending;
                synchronized (m_writeBuffer) {
                    pending = m_writeBuffer.toByteArray();
                    m_writeBuffer.reset();
                }
                if (pending.length > 0) {
                    m_port.write(pending, WRITE_TIMEOUT);
                }
            }
        } catch (IOException e) {
            // Only IOException reaches onRunError here, unlike the library, which catches any
            // Exception.
            if (m_running) {
                m_running = false;
                m_listener.onRunError(e);
            }
        }
    }
}

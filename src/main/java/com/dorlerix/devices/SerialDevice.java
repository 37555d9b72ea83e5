/*
 * Drives a USB serial device through the usb-serial-for-android library. It probes a driver, opens
 * the first port at 115200 baud, 8 data bits, no parity and one stop bit, and starts a
 * SerialInputOutputManager. That manager's thread passes received bytes and run errors to the
 * consumer. Writes are queued to the manager rather than sent directly. close stops the manager
 * before closing the port.
 */
package com.dorlerix.devices;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;

public class SerialDevice implements IByoDevice {

    private final static String TAG = "SerialDevice";
    private UsbSerialPort m_port;
    private SerialInputOutputManager m_ioManager;

    @Override
    public void open(UsbManager usbManager, UsbDevice device, IConsumer consumer) throws IOException {

        final UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);

        if (driver == null) {
            Log.e(TAG, "No driver for device.");
            throw new IOException("No driver for device.");
        }

        final UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            Log.e(TAG, "Cannot open device.");
            throw new IOException("Cannot open device.");
        }

        // Only the driver's first port is used.
        m_port = driver.getPorts().get(0);

        try {
            m_port.open(connection);
            m_port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        }  catch (IOException ex) {
            Log.e(TAG, "Cannot open serial port.");
            // If opening or configuring the port fails, the connection is closed before the
            // exception is rethrown, so the device is not left held.
            connection.close();
            throw ex;
        }

        m_ioManager = new SerialInputOutputManager(m_port, new SerialInputOutputManager.Listener() {
            @Override
            public void onNewData(byte[] data) {
                consumer.onNewData(data);
            }

            @Override
            public void onRunError(Exception e) {
                Log.e(TAG, "Serial port error.");
                consumer.onError();
            }
        });
        // A 100 ms read timeout lets the manager's loop wake periodically instead of blocking
        // forever in a read.
        m_ioManager.setReadTimeout(100);
        m_ioManager.start();
    }

    @Override
    public void close() {
        // The reader is stopped before the port closes, so its loop does not run against a closed
        // port.
        m_ioManager.stop();
        try {
            m_port.close();
        } catch (IOException ignored) {}

        m_port = null;
        m_ioManager = null;
    }

    @Override
    public int write(byte[] data) {

        if (m_port == null || !m_port.isOpen()) {
            Log.w(TAG, "write: no connection.");
            // -10 means no open port, the same code HidDevice uses.
            return -10;
        }

        m_ioManager.writeAsync(data);

        // Reports that the bytes were queued, not that they reached the device.
        return data.length;
    }

    @Override
    public String identifier() {
        return "com.dorlerix.absorbance96";
    }
}

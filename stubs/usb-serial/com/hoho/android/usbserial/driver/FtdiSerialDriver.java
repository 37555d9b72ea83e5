/*
 * Stand-in for the usb-serial library (com.hoho.android.usbserial), which no registry here
 * serves: a driver for a single-port FTDI FT-X chip, talking to it over the UsbDeviceConnection
 * with the chip's vendor control requests and its two bulk endpoints.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class FtdiSerialDriver implements UsbSerialDriver {

    static final int VENDOR_ID = 0x0403;
    static final int PRODUCT_ID_FT_X = 0x6015;

    private static final int REQUEST_TYPE_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    private static final int SIO_RESET = 0;
    private static final int SIO_SET_BAUD_RATE = 3;
    private static final int SIO_SET_DATA = 4;
    private static final int CONTROL_TIMEOUT = 5000;
    /** Each bulk IN packet of the chip starts with two modem status bytes. */
    private static final int STATUS_LENGTH = 2;
    /** Eighths of the 3 MHz base clock's divisor, as the chip encodes them in bits 14 to 16. */
    private static final int[] FRACTION_CODES = {0, 3, 2, 4, 1, 5, 6, 7};

    private final UsbDevice m_device;
    private final UsbSerialPort m_port = new FtdiSerialPort();

    FtdiSerialDriver(UsbDevice device) {
        m_device = device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        // This stub always gives one port, on interface 0, unlike the usb-serial library, whose
        // FTDI driver makes a port for each interface of multi-port chips.
        return Collections.singletonList(m_port);
    }

    private class FtdiSerialPort implements UsbSerialPort {

        private UsbDeviceConnection m_connection;
        private UsbInterface m_interface;
        private UsbEndpoint m_readEndpoint;
        private UsbEndpoint m_writeEndpoint;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            m_interface = m_device.getInterface(0);
            if (!connection.claimInterface(m_interface, true)) {
                throw new IOException("Cannot claim interface");
            }
            m_connection = connection;
            for (int i = 0; i < m_interface.getEndpointCount(); ++i) {
                UsbEndpoint endpoint = m_interface.getEndpoint(i);
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    m_readEndpoint = endpoint;
                } else {
                    m_writeEndpoint = endpoint;
                }
            }
            control(SIO_RESET, 0, 0);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (stopBits != STOPBITS_1) {
                throw new UnsupportedOperationException("Only one stop bit is supported");
            }
            int eighths = Math.round(24000000f / baudRate);
            int code = FRACTION_CODES[eighths & 7];
            control(SIO_SET_BAUD_RATE, (eighths >> 3) | (code << 14) & 0xffff, code >> 2);
            control(SIO_SET_DATA, dataBits | parity << 8, 0);
        }

        @Override
        public boolean isOpen() {
            return m_connection != null;
        }

        @Override
        public void close() throws IOException {
            if (m_connection == null) {
                throw new IOException("Already closed");
            }
            m_connection.releaseInterface(m_interface);
            m_connection.close();
            m_connection = null;
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            UsbDeviceConnection connection = m_connection;
            if (connection == null) {
                throw new IOException("Not open");
            }
            byte[] packets = new byte[dest.length];
            long start = System.currentTimeMillis();
            int length = connection.bulkTransfer(m_readEndpoint, packets, packets.length, timeout);
            if (length < 0) {
                // bulkTransfer answers -1 for a timeout and for a failure alike; a failure comes
                // back before the timeout has passed.
                if (System.currentTimeMillis() - start < timeout) {
                    throw new IOException("Read failed");
                }
                return 0;
            }
            int count = 0;
            int packetSize = m_readEndpoint.getMaxPacketSize();
            for (int packet = 0; packet < length; packet += packetSize) {
                int data = Math.min(packet + packetSize, length) - packet - STATUS_LENGTH;
                if (data > 0) {
                    System.arraycopy(packets, packet + STATUS_LENGTH, dest, count, data);
                    count += data;
                }
            }
            return count;
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            if (m_connection == null) {
                throw new IOException("Not open");
            }
            if (m_connection.bulkTransfer(m_writeEndpoint, src, src.length, timeout) != src.length) {
                throw new IOException("Write failed");
            }
        }

        private void control(int request, int value, int index) throws IOException {
            if (m_connection.controlTransfer(REQUEST_TYPE_OUT, request, value, index, null, 0, CONTROL_TIMEOUT) < 0) {
                throw new IOException("Control request " + request + " failed");
            }
        }
    }
}

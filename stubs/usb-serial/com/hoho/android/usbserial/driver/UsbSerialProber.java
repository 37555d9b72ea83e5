/*
 * Stand-in for the usb-serial library (com.hoho.android.usbserial), which no registry here
 * serves: knows the one chip that the app uses, the FTDI FT-X (0403:6015).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** Returns a driver for the device, or null when there is none for it. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        if (device.getVendorId() == FtdiSerialDriver.VENDOR_ID && device.getProductId() == FtdiSerialDriver.PRODUCT_ID_FT_X) {
            return new FtdiSerialDriver(device);
        }
        return null;
    }
}

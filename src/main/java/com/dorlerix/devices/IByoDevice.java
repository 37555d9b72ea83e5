/*
 * Defines the contract for a USB device backend: open with a consumer for data and errors, write
 * bytes, close, report an identifier.
 */
package com.dorlerix.devices;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;

interface IByoDevice {

    interface IConsumer {
        void onNewData(byte[] data);
        void onError();
    }

    void open(UsbManager usbManager, UsbDevice device, IConsumer consumer) throws IOException;
    void close();
    int write(byte [] data);
    String identifier();

}

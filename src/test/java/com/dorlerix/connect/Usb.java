/*
 * Test helper that constructs UsbDevice objects directly, with one interface, an IN and an OUT
 * endpoint, and a fixed serial, then adds or removes them in Robolectric's UsbManager shadow.
 * After each change it sends the matching broadcast and idles the main looper, so receivers have
 * run by the time the caller asserts. Usb.await repeats that idling with short sleeps for changes
 * made on other threads, and Usb.discover makes one UDP round trip to the loopback discovery port.
 */
package com.dorlerix.connect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Builds the two devices of the app, plugs them in and out as Android would, and asks for discovery. */
final class Usb {

    private Usb() {}

    static UsbDevice hidDevice() {
        // HID interface class, with interrupt endpoints.
        return device(0x16d0, 0x106a, UsbConstants.USB_CLASS_HID, UsbConstants.USB_ENDPOINT_XFER_INT);
    }

    static UsbDevice serialDevice() {
        // The ids equal FtdiSerialDriver's VENDOR_ID and PRODUCT_ID_FT_X; vendor-specific class,
        // with bulk endpoints.
        return device(0x0403, 0x6015, UsbConstants.USB_CLASS_VENDOR_SPEC, UsbConstants.USB_ENDPOINT_XFER_BULK);
    }

    static UsbDevice device(int vendorId, int productId, int interfaceClass, int endpointType) {
        // Address 0x81 has the USB direction bit set, so it is the IN endpoint, and 0x02 is OUT;
        // both take 64-byte packets, the size FtdiSerialDriver.read uses to split packets.
        UsbInterface usbInterface = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, endpointType, 64, 1), new UsbEndpoint(0x02, endpointType, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // The same serial "1" is returned whatever package asks.
                        return "1";
                    }
                });
    }

    static UsbManager manager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    static void attach(UsbDevice device, boolean permitted) {
        // The permitted flag decides what the shadow's hasPermission reports for this device.
        shadowOf(manager()).addOrUpdateUsbDevice(device, permitted);
        // The intent has only the action, with no UsbManager.EXTRA_DEVICE.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    static void detach(UsbDevice device) {
        shadowOf(manager()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // Idling runs the receivers and whatever they post to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // An already true condition returns after one idle without sleeping; otherwise 250 checks
        // 20 ms apart last a little over five seconds.
        for (int i = 0; i < 250; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Sends the datagram to the discovery port on the loopback address; the answer, or null. */
    static String discover(String query) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // One second without a reply raises SocketTimeoutException, which becomes null, so
            // each null answer costs a second.
            socket.setSoTimeout(1000);
            byte[] data = query.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 7311));
            // Only the first 512 bytes of a reply are kept.
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            socket.receive(answer);
            // Decodes just the received length, not the whole 512-byte buffer.
            return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
        } catch (SocketTimeoutException e) {
            return null;
        }
    }
}

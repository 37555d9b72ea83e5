/*
 * End-to-end tests in which a TCP client on the port DiscoServer advertises trades bytes with
 * UsbDeviceStandIn, which plays the device, for both the HID and the serial device. Each
 * connection is confirmed through the screen's pictures, which change on the main looper, so
 * helpers poll them with Usb.await. The tests also check that unplugging drops the client, that a
 * replug accepts a new one, and that a failed or lost device read ends the connection and silences
 * discovery while DeviceService itself still exists.
 */
package com.dorlerix.connect;

import static com.dorlerix.connect.MainActivityTest.launch;
import static com.dorlerix.connect.MainActivityTest.picture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import com.dorlerix.devices.DeviceService;
import com.dorlerix.devices.DiscoServer;
import com.dorlerix.stubs.ServiceHost;
import com.dorlerix.stubs.UsbDeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {

    /**
     * Written by the client and expected unchanged on the device side.
     */
    private static final byte[] PING = "PING".getBytes(StandardCharsets.UTF_8);

    @After
    public void stopServices() {
        ServiceHost.reset();
        UsbDeviceStandIn.reset();
    }

    /** A TCP client on the advertised port, once the screen shows it connected. */
    private static Socket connect(MainActivity activity) throws Exception {
        Socket client = new Socket(InetAddress.getLoopbackAddress(), DiscoServer.getInstance().listenPort());
        // Five seconds bounds each read, so missing relayed bytes fail the test instead of hanging
        // it.
        client.setSoTimeout(5000);
        // Both pictures must change before the relay counts as connected, and await keeps idling
        // the main looper until they do.
        assertTrue(Usb.await(() -> picture(activity, R.id.net_await) == R.drawable.ic_net_connected
                && picture(activity, R.id.pc) == R.drawable.ic_pc));
        return client;
    }

    /** Closes the client and waits for the screen to show the relay waiting again. */
    private static void leave(MainActivity activity, Socket client) throws Exception {
        client.close();
        // The PC picture going back to disabled shows that the app noticed the client was gone.
        assertTrue(Usb.await(() -> picture(activity, R.id.pc) == R.drawable.ic_pc_disabled));
    }

    private static byte[] read(Socket client, int length) throws Exception {
        byte[] data = new byte[length];
        // readFully blocks until exactly length bytes arrive, so fewer relayed bytes end in the
        // five-second timeout.
        new DataInputStream(client.getInputStream()).readFully(data);
        return data;
    }

    @Test
    public void hidDeviceRelaysBothWaysUntilTheClientLeaves() throws Exception {
        Usb.attach(Usb.hidDevice(), true);
        MainActivity activity = launch();

        Socket client = connect(activity);
        client.getOutputStream().write(PING);
        // received() waits up to 5000 ms for the next transfer the app wrote to the device.
        assertArrayEquals(PING, UsbDeviceStandIn.received(5000));

        byte[] empty = new byte[64];
        empty[2] = 7;
        byte[] report = new byte[64];
        report[0] = 1;
        report[63] = 2;
        // Two reports are sent: the first has 0 in byte 0 and a 7 in byte 2, the second has 1 in
        // byte 0 and 2 in byte 63.
        UsbDeviceStandIn.send(empty);
        UsbDeviceStandIn.send(report);
        // The first 64 bytes the client reads equal the second report, so the first one, with byte
        // 0 zero, must not have been relayed.
        assertArrayEquals(report, read(client, 64));
        // While a client is connected, discovery does not answer.
        assertNull(Usb.discover("BYO DISCO QUERY"));
        leave(activity, client);

        // A client that resets the connection leaves too.
        Socket reset = connect(activity);
        // Linger zero makes close send a reset instead of a normal end of stream.
        reset.setSoLinger(true, 0);
        leave(activity, reset);
        // A third client still connects after the reset, so the relay keeps accepting.
        leave(activity, connect(activity));
    }

    @Test
    public void serialDeviceConnectsAndRelaysBothWays() throws Exception {
        Usb.attach(Usb.serialDevice(), true);
        MainActivity activity = launch();
        assertEquals(R.drawable.device_com_dorlerix_absorbance96, picture(activity, R.id.device_type));

        Socket client = connect(activity);
        client.getOutputStream().write(PING);
        assertArrayEquals(PING, UsbDeviceStandIn.received(5000));
        // The chip puts two status bytes before the data of each packet.
        UsbDeviceStandIn.send(new byte[] {0x01, 0x60, 'h', 'i'});
        assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), read(client, 2));
        leave(activity, client);
    }

    @Test
    public void unplugDropsTheClientAndAfterReplugANewClientConnects() throws Exception {
        UsbDevice device = Usb.hidDevice();
        Usb.attach(device, true);
        MainActivity activity = launch();
        Socket client = connect(activity);

        Usb.detach(device);
        // A read of -1, end of stream, shows that the app closed the client's socket on detach.
        assertEquals(-1, client.getInputStream().read());
        Usb.attach(device, true);
        leave(activity, connect(activity));
    }

    @Test
    public void hidReadErrorClosesTheConnectionAndStopsTheServer() throws Exception {
        // fail() makes every later device read fail, without any detach broadcast.
        assertReadErrorClosesTheConnection(Usb.hidDevice(), UsbDeviceStandIn::fail);
    }

    /** With the screen stopped, no detach broadcast is seen: the lost read is the only sign. */
    @Test
    public void hidDeviceGoneUnderAWaitingReadClosesTheConnectionAndStopsTheServer() throws Exception {
        // unplug() makes the device's waiting read return null instead of data.
        assertReadErrorClosesTheConnection(Usb.hidDevice(), UsbDeviceStandIn::unplug);
    }

    @Test
    public void serialReadErrorClosesTheConnectionAndStopsTheServer() throws Exception {
        assertReadErrorClosesTheConnection(Usb.serialDevice(), UsbDeviceStandIn::fail);
    }

    /**
     * No client connects here; only the device side breaks, and discovery must fall silent
     * afterwards.
     */
    private static void assertReadErrorClosesTheConnection(UsbDevice device, Runnable error) throws Exception {
        Usb.attach(device, true);
        launch();
        error.run();
        // ServiceHost must still hold the service here, or the call throws, so the connection is
        // expected to end while DeviceService keeps running.
        assertTrue(Usb.await(() -> !ServiceHost.service(DeviceService.class).isConnectionActive()));
        assertNull(Usb.discover("BYO DISCO QUERY"));
    }
}

/*
 * Robolectric tests of MainActivity that set the attached USB device and its permission through
 * Usb, launch the activity, and check which screen fragment, pictures and texts it shows. They
 * cover an unknown device, a device awaiting permission, a permitted device with its foreground
 * service and notification, a taken discovery port, discovery replies, and unplugging and
 * replugging. The Usb.attach call comes before launch in every test, so the activity finds the
 * device when it starts. Static state in ServiceHost and UsbDeviceStandIn outlives a test, so each
 * test ends by resetting both.
 */
package com.dorlerix.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.usb.UsbDevice;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlerix.devices.DeviceService;
import com.dorlerix.devices.DiscoServer;
import com.dorlerix.devices.IDeviceHandler;
import com.dorlerix.stubs.ServiceHost;
import com.dorlerix.stubs.UsbDeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void stopServices() {
        // Destroys any service left running, so the next test starts with no DeviceService.
        ServiceHost.reset();
        // Clears queued device bytes and the fail and unplug flags, which are static and would
        // otherwise leak into the next test.
        UsbDeviceStandIn.reset();
    }

    static MainActivity launch() {
        // setup() runs create, start, postCreate, resume and visible, so the activity has reacted
        // to the already attached device before the test asserts.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Object screen(MainActivity activity) {
        // The screen is the fragment currently in fragment_container, and tests compare its class.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static int picture(MainActivity activity, int id) {
        // Gives the resource id the ImageView's drawable was loaded from, as recorded by
        // Robolectric, so it can be compared with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutKnownDeviceShowsNoDeviceScreenAndIgnoresBack() {
        // The device is permitted, so only its ids, which the app does not recognise, can account
        // for the no-device screen.
        Usb.attach(Usb.device(0x1234, 0x5678, 0, 0), true);
        MainActivity activity = launch();

        assertTrue(screen(activity) instanceof NoDeviceFragment);
        activity.onBackPressed();
        // Back on this screen leaves the activity running instead of finishing it.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void grantButtonAsksForPermissionAndTheAnswerIsHandled() {
        UsbDevice device = Usb.hidDevice();
        // Attached without permission, so the app must show the permission screen first.
        Usb.attach(device, false);
        MainActivity activity = launch();
        assertTrue(screen(activity) instanceof NoPermissionFragment);
        assertEquals(R.drawable.device_com_dorlerix_absorbance1, picture(activity, R.id.permission_missing_device));

        activity.findViewById(R.id.button_grant_permissions).performClick();
        // Clicking only asks UsbManager, so the state stays Pending until the answer broadcast
        // arrives.
        assertEquals(IDeviceHandler.DevicePermissionState.Pending, activity.getDevicePermissionState());
        // The broadcast carries no extras, and the manager still has not granted the device, so
        // the answer counts as Denied and a toast says so.
        Usb.broadcast("com.dorlerix.connect.grant_usb");
        assertEquals(IDeviceHandler.DevicePermissionState.Denied, activity.getDevicePermissionState());
        assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());

        // Robolectric's UsbManager now reports the device as permitted, so the same broadcast this
        // time yields Granted and the connected screen.
        Usb.manager().grantPermission(device);
        Usb.broadcast("com.dorlerix.connect.grant_usb");
        assertEquals(IDeviceHandler.DevicePermissionState.Granted, activity.getDevicePermissionState());
        assertTrue(screen(activity) instanceof ConnectedFragment);
        assertEquals(String.valueOf(DiscoServer.getInstance().listenPort()), text(activity, R.id.port));
    }

    @Test
    public void permittedDeviceRunsServiceAndShowsConnectedScreen() throws Exception {
        // Robolectric's WifiManager reports this address, which the connected screen is expected
        // to show at R.id.ip.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Usb.attach(Usb.hidDevice(), true);
        MainActivity activity = launch();

        // ServiceHost keeps every service it started, which gives the test the running
        // DeviceService instance.
        DeviceService service = ServiceHost.service(DeviceService.class);
        assertTrue(service.isConnectionActive());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Dorlerix Device Connected", shadowOf(notification).getContentTitle());
        assertEquals("Tap to return to app", shadowOf(notification).getContentText());
        // Tapping the notification leads back to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        assertTrue(screen(activity) instanceof ConnectedFragment);
        assertEquals(R.drawable.device_com_dorlerix_absorbance1, picture(activity, R.id.device_type));
        // With no client connected yet, the network picture is an animation and the PC picture is
        // the disabled one.
        assertTrue(((ImageView) activity.findViewById(R.id.net_await)).getDrawable() instanceof AnimationDrawable);
        assertEquals(R.drawable.ic_pc_disabled, picture(activity, R.id.pc));
        assertEquals("192.168.1.23", text(activity, R.id.ip));
        assertEquals(String.valueOf(DiscoServer.getInstance().listenPort()), text(activity, R.id.port));
    }

    @Test
    public void takenDiscoveryPortShowsOffline() throws Exception {
        // Binds 7311, the port Usb.discover queries, before the app starts, so the port field
        // shows the offline text instead of a number.
        try (DatagramSocket taken = new DatagramSocket(7311)) {
            Usb.attach(Usb.hidDevice(), true);
            MainActivity activity = launch();
            assertEquals(activity.getString(R.string.connection_offline), text(activity, R.id.port));
        }
    }

    @Test
    public void discoveryAnswersQueriesOnly() throws Exception {
        Usb.attach(Usb.hidDevice(), true);
        launch();

        // The query string gets a reply naming the device's service and the same port the screen
        // shows.
        String answer = Usb.discover("BYO DISCO QUERY");
        assertTrue(answer, answer.matches("BYO DISCO PARTY\\{\"id\":\"[0-9a-f-]{36}\",\"service\":\"device:com.dorlerix.absorbance1\",\"port\":"
                + DiscoServer.getInstance().listenPort() + "}"));
        // Any other datagram gets no reply, so discover times out after one second and returns
        // null.
        assertNull(Usb.discover("HELLO"));
    }

    @Test
    public void unplugShowsNoDeviceAndStopsServerAndReplugConnectsAgain() throws Exception {
        UsbDevice device = Usb.hidDevice();
        Usb.attach(device, true);
        MainActivity activity = launch();

        // After unplugging, the service is gone and discovery is silent.
        Usb.detach(device);
        assertTrue(screen(activity) instanceof NoDeviceFragment);
        assertNull(ServiceHost.service(DeviceService.class));
        assertNull(Usb.discover("BYO DISCO QUERY"));
        // A write with no device attached returns -4 rather than reaching anything.
        assertEquals(-4, activity.write(new byte[] {1}));

        // Replugging the same permitted device reconnects the running activity without a relaunch.
        Usb.attach(device, true);
        assertTrue(screen(activity) instanceof ConnectedFragment);
        assertEquals(String.valueOf(DiscoServer.getInstance().listenPort()), text(activity, R.id.port));
        assertNotNull(Usb.discover("BYO DISCO QUERY"));
    }
}

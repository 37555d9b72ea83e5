/*
 * Runs a foreground Android service that keeps at most one USB device open and passes that
 * device's data and lifecycle events to a single registered handler. On each start command it
 * tries to open the first matching device, choosing a SerialDevice or a HidDevice by vendor and
 * product ID. It stays sticky only if that open succeeded, and otherwise stops itself. Clients
 * bind through LocalBinder to reach the instance, set a handler, and then write or close using the
 * current connection ID. Every close path notifies the handler before the device is released.
 */
package com.dorlerix.devices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dorlerix.connect.MainActivity;
import com.dorlerix.connect.R;

import java.io.IOException;
import java.util.HashMap;

public class DeviceService extends Service {

    private static final String NOTIFICATION_CHANNEL_ID = "device_status";
    private static final String NOTIFICATION_CHANNEL_TITLE = "Device Status";
    private static final int NOTIFICATION_ID = 1;
    private static final String TAG = "ByoDeviceService";

    public enum DeviceAvailability {
        NoDevice, MissingPermissions, OK
    }

    /**
     * Incremented before each open attempt that passes the permission check, so the first
     * connection gets ID 1. write and close(int) refuse any other value, which keeps a caller
     * holding an ID from an earlier connection from touching the current device.
     */
    private int m_connectionId = 0;
    private IByoDevice m_currentDevice;
    private final LocalBinder m_binder = new LocalBinder();
    /**
     * May be null. The handle* methods then drop events instead of queuing them.
     */
    private IDeviceHandler m_connectionHandler;


    /**
     * In-process binding only: getService has package access, so only code in this package can get
     * the service instance from the binder.
     */
    public class LocalBinder extends Binder {
        DeviceService getService () {
            return DeviceService.this;
        }
    }

    public void handleIncomingData(int connectionId, byte[] data) {
            if (m_connectionHandler != null)
                m_connectionHandler.handleIncomingData(connectionId, data);
    }

    public void handleNewConnection(int connectionId) {
        if (m_connectionHandler != null)
            m_connectionHandler.handleNewConnection(connectionId);
    }

    public void handleConnectionClosed(int connectionId) {
        Log.d(TAG, "Connection closed.");
        if (m_connectionHandler != null)
            m_connectionHandler.handleConnectionClosed(connectionId);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "Creating service...");
        super.onCreate();

        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
        int pendingFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlags = PendingIntent.FLAG_IMMUTABLE;
        }

        // Tapping the notification reopens MainActivity.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this, 0,
                        new Intent(this, MainActivity.class), pendingFlags);

        // Notification channels exist only from API 26. On older versions the builder's channel ID
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel serviceChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_TITLE, NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setLightColor(Color.BLUE);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }

        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Dorlerix Device Connected")
                .setContentText("Tap to return to app")
                .setSmallIcon(R.drawable.ic_baseline_usb_24)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setColor(getResources().getColor(R.color.primaryColor))
                .setColorized(true)
                .build();

        // Runs in onCreate, so the service is already in the foreground before onStartCommand
        // opens the device.
        startForeground(NOTIFICATION_ID, notification);

        Log.d(TAG, "Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service started");

        // A start command with a device already open just keeps the existing connection and stays
        // sticky.
        tryOpenDevice();
        if (isConnectionActive()) {
            Log.d(TAG, "Service is now sticky");
            return START_STICKY;
        } else {
            // onDestroy will then call close(), which does nothing because no device is held.
            stopSelf();
            Log.d(TAG, "No connection, service shutting down.");
            return START_NOT_STICKY;
        }
    }

    @Override
    public boolean stopService(Intent name) {
        close();
        Log.d(TAG, "Service stopped");
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        close();
        Log.d(TAG, "Service destroyed");
        super.onDestroy();
    }

    public void setConnectionHandler(IDeviceHandler handler) {
        m_connectionHandler = handler;
    }

    public void clearConnectionHandler() {
        m_connectionHandler = null;
    }

    /**
     * Availability is judged on the first compatible device only. For example, a plugged-in device
     * without granted permission yields MissingPermissions.
     */
    public static DeviceAvailability getDeviceAvailability(UsbManager usbManager) {
        UsbDevice device = getCompatibleDevice(usbManager);
        if (device == null)
            return DeviceAvailability.NoDevice;
        else if (!usbManager.hasPermission(device))
            return DeviceAvailability.MissingPermissions;
        else
            return DeviceAvailability.OK;
    }

    public static UsbDevice getCompatibleDevice(UsbManager usbManager) {
        Log.d(TAG, "Begin device discovery...");

        // Iteration follows the HashMap's order, so when several matching devices are attached,
        // which one is returned is not defined.
        final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device: deviceList.values()) {
            Log.d(TAG, "Found device:" + device.getDeviceName());
            if ((device.getVendorId() == 0x16d0 && device.getProductId() == 0x106a) ||
                    (device.getVendorId() == 0x403 && device.getProductId() == 0x6015))
                return device;
        }
        Log.d(TAG, "No device found.");
        return null;
    }

    /**
     * Only the second vendor/product pair accepted by getCompatibleDevice is treated as serial.
     * Every other match is opened as HID.
     */
    public static boolean isSerialDevice(UsbDevice device) {
        return (device.getVendorId() == 0x403 && device.getProductId() == 0x6015);
    }

    public String currentDeviceIdentification () {
        return m_currentDevice != null ? m_currentDevice.identifier() : "";
    }

    /**
     * Predicts the identifier without opening anything. The strings match what SerialDevice and
     * HidDevice return from identifier().
     */
    public static String preliminaryDeviceIdentification (UsbManager usbManager) {
        UsbDevice device = getCompatibleDevice(usbManager);
        if (device == null)
            return "";
        if (isSerialDevice(device))
            return "com.dorlerix.absorbance96";
        else
            return "com.dorlerix.absorbance1";
    }


    /**
     * A stale or wrong ID is logged and ignored, so an old client cannot close a newer connection.
     */
    public void close(int connectionId) {
        if (connectionId != m_connectionId) {
            Log.w(TAG, "close: invalid connection ID.");
            return;
        }
        close();
    }

    public void close() {
        if (!isConnectionActive())
            return;

        Log.d(TAG, "Closing device.");

        // The handler hears about the close while the device is still open, with the ID of the
        // connection being closed.
        handleConnectionClosed(m_connectionId);
        m_currentDevice.close();
        m_currentDevice = null;
    }

    public void tryOpenDevice() {
        if (isConnectionActive()) {
            Log.d(TAG, "tryOpenDevice: Device already open.");
            return;
        }

        final UsbManager usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
        final UsbDevice device = getCompatibleDevice(usbManager);
        if (device == null) {
            Log.d(TAG, "tryOpenDevice: No device.");
            return;
        }

        // The implementation is picked before the permission check and dropped again if permission
        // is missing, so the connection ID is not consumed in that case.
        if (isSerialDevice(device))
            m_currentDevice = new SerialDevice();
        else
            m_currentDevice = new HidDevice();

        if (!usbManager.hasPermission(device)) {
            Log.d(TAG, "tryOpenDevice: Missing permission.");
            m_currentDevice = null;
            return;
        }

        // Captured in a final local so that data from this device carries its own ID even after
        // m_connectionId moves on.
        final int newConnectionId = ++m_connectionId;
        try {
            m_currentDevice.open(usbManager, device, new IByoDevice.IConsumer() {
                @Override
                public void onNewData(byte[] data) {
                    handleIncomingData(newConnectionId, data);
                }
                @Override
                public void onError() {
                    Log.e(TAG, "Device error. Closing connection.");
                    // Any device-level error tears down the whole connection and tells the handler
                    // through close().
                    close();
                }
            });
            // The handler is told about the connection only after open returned without throwing.
            handleNewConnection(newConnectionId);
        } catch (IOException ex) {
            Log.e(TAG, "tryOpenDevice: " + ex.getMessage());
            // The incremented ID stays consumed even though no device was opened.
            m_currentDevice = null;
        }
    }

    /**
     * Returns -2 for a stale ID and -3 when no device is open. Otherwise it passes on the device's
     * own result: a transfer count or negative value from HidDevice, or data.length or -10 from
     * SerialDevice.
     */
    public int write(int connectionId, byte[] data) {
        if (connectionId != m_connectionId) {
            Log.w(TAG, "write: invalid connection ID.");
            return -2;
        }

        if (m_currentDevice == null) {
            Log.w(TAG, "write: no device.");
            return -3;
        }

        return m_currentDevice.write(data);
    }

    public boolean isConnectionActive() {
        return m_currentDevice != null;
    }

    public int currentConnectionId() {
        return m_connectionId;
    }
}

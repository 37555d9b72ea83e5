/*
 * Base activity that finds a compatible USB device, obtains permission for it, and keeps a
 * DeviceService started and bound while the device is present. Receivers registered in onStart and
 * removed in onStop react to permission results, attach and detach events. onResume checks the
 * device only while no service is bound. Every path reports availability to the subclass through
 * handleDeviceAvailability. Once bound, the activity registers itself as the service's connection
 * handler so IDeviceHandler callbacks reach it. m_deviceService is set only between
 * onServiceConnected and a stop or disconnect, and write and the queries use the service only
 * then.
 */
package com.dorlerix.devices;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Generic activity that includes support for dorlerix devices.
 *
 * @see IDeviceHandler
 * @see DeviceService
 */
public abstract class DeviceActivity extends AppCompatActivity implements IDeviceHandler {
    private static final String TAG = "com.dorlerix.connect";
    /**
     * Action of the permission-result broadcast; it must match the filter registered in onStart.
     */
    private static final String BYO_ACTION_GRANT_USB = "com.dorlerix.connect.grant_usb";

    /**
     * Non-null only while bound; every delegating method checks it and falls back to a default.
     */
    private DeviceService m_deviceService = null;
    /**
     * Set true only in onServiceConnected, so it guards startDeviceService and stopDeviceService
     * against repeating bind or unbind.
     */
    private boolean m_deviceServiceBound = false;
    /**
     * Written only through setDevicePermissionState and exposed through the getter; no logic in
     * this class branches on it.
     */
    private DevicePermissionState m_devicePermissionState = DevicePermissionState.Unknown;

    public DevicePermissionState getDevicePermissionState() {
        return m_devicePermissionState;
    }

    /**
     * Without a bound service, the identification comes from the DeviceService static helper
     * querying UsbManager directly.
     */
    public String currentDeviceIdentification() {
        if (m_deviceService != null) {
            return m_deviceService.currentDeviceIdentification();
        }
        // Best effort
        return DeviceService.preliminaryDeviceIdentification((UsbManager) getSystemService(Context.USB_SERVICE));
    }

    /**
     * NoDevice resets the state to Unknown and OK marks it Granted; both return without asking.
     * Only the remaining case (missing permission) sets Pending and asks the system. The answer
     * arrives later as the BYO_ACTION_GRANT_USB broadcast handled by grantUsbReceiver.
     */
    public void requestDevicePermissions() {
        Log.d(TAG, "Request device permissions");
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        DeviceService.DeviceAvailability deviceAvailability = DeviceService.getDeviceAvailability(usbManager);
        if (deviceAvailability == DeviceService.DeviceAvailability.NoDevice) {
            Log.w(TAG, " > No device available.");
            setDevicePermissionState(DevicePermissionState.Unknown);
            return;
        } else if (deviceAvailability == DeviceService.DeviceAvailability.OK) {
            Log.w(TAG, " > Permissions already granted.");
            setDevicePermissionState(DevicePermissionState.Granted);
            return;
        }

        setDevicePermissionState(DevicePermissionState.Pending);

        // FLAG_IMMUTABLE exists only from API 23, so older releases pass no flags.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(BYO_ACTION_GRANT_USB), flag);
        UsbDevice device = DeviceService.getCompatibleDevice(usbManager);
        usbManager.requestPermission(device, permissionIntent);
        Log.d(TAG, " > Permissions successfully requested.");
    }

    /**
     * Uses the service's current connection id; when unbound, the two-argument write returns -4
     * before the id matters.
     */
    public int write(byte buffer[]) {
        return write(currentConnectionId(), buffer);
    }

    public int write(final int connectionId, byte buffer[]) {
        if (m_deviceService != null) {
            return m_deviceService.write(connectionId, buffer);
        }
        Log.w(TAG, "write: not connected to device service");
        // -4 marks "no service bound"; any other code comes from DeviceService.write.
        return -4;
    }

    public boolean isConnectionActive() {
        return m_deviceService != null && m_deviceService.isConnectionActive();
    }

    /**
     * True for both OK and MissingPermissions, so a device counts as connected before permission
     * is granted.
     */
    public boolean isDeviceConnected() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        return DeviceService.getDeviceAvailability(usbManager) != DeviceService.DeviceAvailability.NoDevice;
    }

    public int currentConnectionId() {
        if (m_deviceService != null) {
            return m_deviceService.currentConnectionId();
        }
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Permission, attach and detach events are observed only between onStart and onStop, where
        // onStop unregisters these same three receivers. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two methods must stay paired.
        registerReceiver(grantUsbReceiver, new IntentFilter(BYO_ACTION_GRANT_USB));
        registerReceiver(usbDetachedReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        registerReceiver(usbAttachedReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume [begin]");
        super.onResume();

        // Initial state when the activity is brought to foreground.
        if (!m_deviceServiceBound) {
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            DeviceService.DeviceAvailability deviceAvailability = DeviceService.getDeviceAvailability(usbManager);
            if (deviceAvailability == DeviceService.DeviceAvailability.OK) {
                setDevicePermissionState(DevicePermissionState.Granted);
                startDeviceService();
            }
            handleDeviceAvailability(deviceAvailability);
        }
        Log.d(TAG, "onResume [done]");
    }
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop [begin]");
        super.onStop();
        unregisterReceiver(grantUsbReceiver);
        unregisterReceiver(usbAttachedReceiver);
        unregisterReceiver(usbDetachedReceiver);
        Log.d(TAG, "onStop [done]");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy [begin]");
        // Runs before super.onDestroy; it closes the service and reports NoDevice, so MainActivity
        // commits NoDeviceFragment during destruction.
        stopDeviceService();
        super.onDestroy();
        Log.d(TAG, "onDestroy [done]");
    }

    private void setDevicePermissionState(DevicePermissionState devicePermissionState) {
        m_devicePermissionState = devicePermissionState;
    }

    private void startDeviceService() {
        Log.w(TAG, "Service start requested");
        if (m_deviceServiceBound) {
            // Already started.
            Log.w(TAG, "Service already started.");
            return;
        }

        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        DeviceService.DeviceAvailability deviceAvailability = DeviceService.getDeviceAvailability(usbManager);
        // Shown before binding, so the screen's views exist when onServiceConnected arrives.
        handleDeviceAvailability(deviceAvailability);
        // Start the service or request permissions, depending on the device availability.
        if (deviceAvailability == DeviceService.DeviceAvailability.OK) {
            Log.d(TAG, "Service starting...");
            Intent intent = new Intent(this, DeviceService.class);
            // Starting as well as binding keeps the service running beyond the binding until
            // stopService. BIND_AUTO_CREATE creates it if the start has not yet done so.
            ContextCompat.startForegroundService(this, intent);
            this.bindService(intent, m_deviceServiceConnection, Context.BIND_AUTO_CREATE);
        } else if (deviceAvailability == DeviceService.DeviceAvailability.MissingPermissions) {
            // Permissions are missing. Request them.
            Log.w(TAG, "Need permissions first.");
            // After the request, flow returns here through grantUsbReceiver, which calls
            // startDeviceService again.
            requestDevicePermissions();
        }
    }

    private void stopDeviceService() {
        Log.w(TAG, "Service stop requested");
        // Unbinding does not trigger onServiceDisconnected, so the fields are cleared here by
        // hand. The service is closed before unbind and stop while the reference is still valid.
        if (m_deviceServiceBound) {
            m_deviceService.close();
            this.unbindService(m_deviceServiceConnection);
            final Intent intent = new Intent(this, DeviceService.class);
            this.stopService(intent);
            m_deviceServiceBound = false;
            m_deviceService = null;
        } else {
            Log.w(TAG, "Service already stopped.");
        }

        // Disconnecting the device, also toggle the disconnected UI.
        handleDeviceAvailability(DeviceService.DeviceAvailability.NoDevice);
    }

    // Monitor device connected, disconnected and permission changes
    private final ServiceConnection m_deviceServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "Service connected");
            // Cast the IBinder and get the DeviceService instance.
            DeviceService.LocalBinder binder = (DeviceService.LocalBinder) service;
            m_deviceService = binder.getService();
            m_deviceServiceBound = true;
            // Callbacks are registered only after the reference and flag are set, because
            // handleNewConnection may immediately call write or currentDeviceIdentification.
            registerDeviceServiceCallbacks();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "Service disconnected");
            // Called when the service's host goes away unexpectedly; afterwards write returns -4
            // and currentConnectionId returns -1.
            m_deviceServiceBound = false;
            m_deviceService = null;
        }
    };

    private final BroadcastReceiver grantUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received intent");
            String action = intent.getAction();
            if (action.equals(BYO_ACTION_GRANT_USB)) {
                UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                // Whether permission was granted is decided by re-querying availability rather
                // than by reading the broadcast's extras, so a device removed meanwhile also
                // counts as denied.
                boolean granted = DeviceService.getDeviceAvailability(usbManager) == DeviceService.DeviceAvailability.OK;
                Log.d(TAG, "Received GRAB_USB intent. Granted: " + (granted ? "yes" : "no"));

                if (!granted) {
                    setDevicePermissionState(DevicePermissionState.Denied);
                    showToast("Permission denied.");
                } else {
                    setDevicePermissionState(DevicePermissionState.Granted);
                    // startDeviceService reports availability, then binds; the bound flag still
                    // guards against a second bind.
                    startDeviceService();
                }
            }
        }
    };

    private final BroadcastReceiver usbAttachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received ACTION_USB_DEVICE_ATTACHED intent");
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            DeviceService.DeviceAvailability deviceAvailability = DeviceService.getDeviceAvailability(usbManager);
            // Only an OK device starts the service; any other availability, including an attached
            // device that is not compatible, marks the state Missing without asking for
            // permission.
            if (deviceAvailability == DeviceService.DeviceAvailability.OK) {
                setDevicePermissionState(DevicePermissionState.Granted);
                startDeviceService();
            } else {
                setDevicePermissionState(DevicePermissionState.Missing);
            }
        }
    };

    private final BroadcastReceiver usbDetachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received ACTION_USB_DEVICE_DETACHED intent");
            // The detached device is not checked, so removing any USB device stops the service and
            // shows the no-device screen.
            setDevicePermissionState(DevicePermissionState.Unknown);
            stopDeviceService();
        }
    };

    private void registerDeviceServiceCallbacks() {
        Log.d(TAG, "Registering device service callbacks...");
        if (m_deviceService != null) {
            // This activity becomes the handler before the forced call below, so later events
            // follow the same path.
            m_deviceService.setConnectionHandler(this);
            // Force connection state.
            handleNewConnection(m_deviceService.currentConnectionId());
        }
    }

    private void showToast(final String toast) {
        // Posted to the UI thread so callers on any thread can show the toast.
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show());
    }
}

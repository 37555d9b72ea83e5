/*
 * Relays bytes between the USB device connection held by DeviceActivity and the DiscoServer.
 * Device data goes out through m_disco.send, and data the DiscoServer hands to consume is written
 * to the current device connection. Availability reports from DeviceActivity pick one of three
 * fragments. Each new device connection restarts the DiscoServer under the device identification
 * and shows the Wi-Fi IP and listen port. The DiscoServer's onConnected and onDisconnected then
 * switch the connected screen's icons.
 */
package com.dorlerix.connect;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorlerix.devices.DeviceActivity;
import com.dorlerix.devices.DeviceService;
import com.dorlerix.devices.DiscoServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

public class MainActivity extends DeviceActivity implements DiscoServer.IConsumer {

    private static final String TAG = "main";

    /**
     * Fetched once in the constructor, before onCreate, and used by both relay directions and by
     * connection setup and teardown.
     */
    private final DiscoServer m_disco;

    public MainActivity() {
        super();
        m_disco = DiscoServer.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "DESTRYYOED IN SECONDS");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "STOPPED IN SECONDS");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "start");
    }

    @Override
    public void handleDeviceAvailability(DeviceService.DeviceAvailability deviceAvailability) {
        // Define which fragment to display based on the device availability.
        Class<? extends Fragment> fragmentClass;
        // Only OK and MissingPermissions get their own screens; NoDevice and any other value fall
        // to NoDeviceFragment.
        if (deviceAvailability == DeviceService.DeviceAvailability.OK) {
            fragmentClass = ConnectedFragment.class;
        } else if (deviceAvailability == DeviceService.DeviceAvailability.MissingPermissions) {
            fragmentClass = NoPermissionFragment.class;
        } else {
            fragmentClass = NoDeviceFragment.class;
        }

        // The transaction can be committed from onDestroy (through stopDeviceService) or from a
        // broadcast receiver, after state may already be saved. commitAllowingStateLoss lets it
        // proceed there, where commit would throw. runOnCommit waits until the new fragment's
        // views exist before findViewById looks them up.
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, fragmentClass, null)
            .setReorderingAllowed(true)
            .runOnCommit(() -> {
                // The connected screen starts in its waiting look, with the animation and a
                // disabled PC icon, until the DiscoServer calls onConnected.
                if (deviceAvailability == DeviceService.DeviceAvailability.OK) {
                    updateConnectedScreenState(false);
                } else if (deviceAvailability == DeviceService.DeviceAvailability.MissingPermissions) {
                    // This view belongs to the no-permission layout; getCurrentDeviceIcon shows
                    // the icon for the device that still lacks permission.
                    ImageView permissionMissingDevice = findViewById(R.id.permission_missing_device);
                    permissionMissingDevice.setImageDrawable(getCurrentDeviceIcon());
                }
            })
            .commitAllowingStateLoss();
    }

    @Override
    public void handleIncomingData(int connectionId, byte[] data) {
        // The connection id is not checked; every device packet goes to the DiscoServer.
        m_disco.send(data);
    }

    @Override
    public void handleNewConnection(int connectionId) {
        // Connected to device
        m_disco.stop();
        m_disco.start(this, "device:" + currentDeviceIdentification());
        TextView ipLabel = findViewById(R.id.ip);
        ipLabel.setText(wifiIpAddress());
        TextView portLabel = findViewById(R.id.port);
        int listenPort = m_disco.listenPort();
        // A port of zero or below means the server is not listening, so the offline string is
        // shown instead of a number.
        if (listenPort > 0) {
            portLabel.setText(String.valueOf(listenPort));
        } else {
            portLabel.setText(R.string.connection_offline);
        }
    }

    @Override
    public void handleConnectionClosed(int connectionId) {
        // Closed connection to device
        Log.d(TAG, "Connection closed.");
        m_disco.stop();
    }

    @Override
    public void consume(byte[] data) {
        // Goes to the current connection id; the return code is dropped, so data is lost silently
        // when no service is bound (-4).
        write(data);
    }

    @Override
    public void onConnected() {
        updateConnectedScreenState(true);
    }

    @Override
    public void onDisconnected() {
        updateConnectedScreenState(false);
    }

    protected Drawable getCurrentDeviceIcon() {
        Resources res = getResources();
        // Identification "com.dorlerix.absorbance96" maps to drawable
        // device_com_dorlerix_absorbance96; an unknown identification gives id 0, and getDrawable
        // then throws.
        return res.getDrawable(res.getIdentifier("device_" + currentDeviceIdentification().replace('.', '_'), "drawable", getPackageName()));
    }

    protected String wifiIpAddress() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        int ipInt = wifiManager.getConnectionInfo().getIpAddress();
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipInt = Integer.reverseBytes(ipInt);
        }
        byte[] ipByteArray = BigInteger.valueOf(ipInt).toByteArray();
        try {
            return InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException e) {
            // Null reaches the label, which then shows no address.
            return null;
        }
    }

    /**
     * Posted with runOnUiThread so DiscoServer callbacks can call it from any thread. Each view is
     * looked up afresh and skipped when the shown layout lacks it.
     */
    private void updateConnectedScreenState(boolean isConnected) {
        runOnUiThread(() -> {
            Resources res = getResources();
            ImageView netAwait = findViewById(R.id.net_await);
            if (netAwait != null) {
                if (isConnected) {
                    netAwait.setImageDrawable(res.getDrawable(R.drawable.ic_net_connected));
                } else {
                    netAwait.setImageDrawable(res.getDrawable(R.drawable.net_anim));
                    // The cast requires net_anim to be an animation drawable; the animation has to
                    // be started explicitly or it shows only its first frame.
                    AnimationDrawable anim = (AnimationDrawable)netAwait.getDrawable();
                    anim.start();
                }
            }

            ImageView pc = findViewById(R.id.pc);
            if (pc != null) {
                pc.setImageDrawable(res.getDrawable(isConnected ? R.drawable.ic_pc : R.drawable.ic_pc_disabled));
            }

            ImageView deviceType = findViewById(R.id.device_type);
            if (deviceType != null) {
                deviceType.setImageDrawable(getCurrentDeviceIcon());
            }
        });
    }

    /**
     * super is not called, so pressing back does nothing and the activity stays in front.
     */
    @Override
    public void onBackPressed() {
        // Do not allow user to go back manually.
        return;
    }
}

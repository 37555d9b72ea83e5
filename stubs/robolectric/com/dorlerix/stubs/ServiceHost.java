/*
 * Test-scope stand-in for the part of Android that hosts services, registered for every
 * Robolectric run in robolectric.properties. Robolectric records startService and bindService but
 * creates no service: this creates and starts the service as Android does, before bindService
 * hands its binder on, and destroys it on stopService, or at the end of a test by reset(). As on
 * Android, unbindService calls no onServiceDisconnected.
 */
package com.dorlerix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {

    private static final Map<ComponentName, ServiceController<? extends Service>> s_running = new HashMap<>();
    private static int s_startId = 0;

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        super.startForegroundService(intent);
        return start(intent);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        super.stopService(intent);
        ServiceController<? extends Service> controller = s_running.remove(intent.getComponent());
        if (controller != null) {
            controller.destroy();
        }
        return controller != null;
    }

    /** The running service of that class, or null. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = s_running.get(new ComponentName(RuntimeEnvironment.getApplication(), type));
        return controller != null ? type.cast(controller.get()) : null;
    }

    public static void reset() {
        List<ServiceController<? extends Service>> running = new ArrayList<>(s_running.values());
        s_running.clear();
        for (ServiceController<? extends Service> controller : running) {
            controller.destroy();
        }
    }

    private static ComponentName start(Intent intent) {
        ComponentName name = intent.getComponent();
        ServiceController<? extends Service> controller = s_running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                return null;
            }
            s_running.put(name, controller);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name, controller.get().onBind(intent));
            shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        }
        controller.withIntent(intent).startCommand(0, ++s_startId);
        return name;
    }
}

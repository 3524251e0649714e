package org.fendarel.startfx.forex.club.trading.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part of binding that Robolectric leaves out: the first bind of one of the app's
 * services creates it and calls its onBind with the caller's intent, later binds share the binder,
 * the last unbind calls onUnbind, and a bind after that calls onRebind when onUnbind asked for it.
 * Connections are told on the main looper, as Android does.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceHost extends ShadowContextImpl {

    private static final Map<ComponentName, Hosted> SERVICES = new HashMap<ComponentName, Hosted>();
    private static Context sApplication;

    private static class Hosted {
        Service service;
        IBinder binder;
        boolean rebind;
        final List<ServiceConnection> connections = new ArrayList<ServiceConnection>();
    }

    /** The services of this run's application; those of an earlier run are destroyed. */
    private static Map<ComponentName, Hosted> services() {
        if (sApplication != RuntimeEnvironment.getApplication()) {
            reset();
            sApplication = RuntimeEnvironment.getApplication();
        }
        return SERVICES;
    }

    /** Destroys the services the host created, as Android does when the app ends. */
    public static void reset() {
        for (Hosted hosted : SERVICES.values()) {
            hosted.service.onDestroy();
        }
        SERVICES.clear();
    }

    /** @return the running instance of the service class, or null. */
    public static <T extends Service> T getService(Class<T> cls) {
        for (Hosted hosted : services().values()) {
            if (cls.isInstance(hosted.service)) {
                return cls.cast(hosted.service);
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        final ComponentName name = intent.getComponent();
        if (name == null || !name.getPackageName().equals("org.fendarel.startfx.forex.club.trading")) {
            return super.bindService(intent, connection, flags);
        }
        Hosted hosted = services().get(name);
        if (hosted == null) {
            hosted = new Hosted();
            hosted.service = Robolectric.buildService(serviceClass(name), intent).create().get();
            hosted.binder = hosted.service.onBind(intent);
            services().put(name, hosted);
        } else if (hosted.connections.isEmpty() && hosted.rebind) {
            hosted.service.onRebind(intent);
        }
        hosted.connections.add(connection);
        final IBinder binder = hosted.binder;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(name, binder);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        for (Hosted hosted : services().values()) {
            if (hosted.connections.remove(connection)) {
                if (hosted.connections.isEmpty()) {
                    hosted.rebind = hosted.service.onUnbind(new Intent(hosted.service, hosted.service.getClass()));
                }
                return;
            }
        }
        throw new IllegalArgumentException("Service not registered: " + connection);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName name) {
        try {
            return (Class<? extends Service>) Class.forName(name.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

}

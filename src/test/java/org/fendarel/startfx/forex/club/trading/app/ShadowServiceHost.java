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
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
        int startId;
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

    /**
     * Creates the app's service on the first start, or anew after it stopped itself while
     * unbound; its onStartCommand gets the caller's intent on the main looper, as Android does.
     */
    @Implementation
    @Override
    protected ComponentName startService(final Intent intent) {
        ComponentName name = intent.getComponent();
        if (!isAppService(name)) {
            return super.startService(intent);
        }
        Hosted stopped = services().get(name);
        if (stopped != null && stopped.connections.isEmpty() && Shadows.shadowOf(stopped.service).isStoppedBySelf()) {
            stopped.service.onDestroy();
            services().remove(name);
        }
        // The device plays whatever sound a service hands to its media player.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(300, 0);
            }
        });
        final Hosted hosted = host(name, intent);
        final int startId = ++hosted.startId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                hosted.service.onStartCommand(intent, 0, startId);
            }
        });
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        final ComponentName name = intent.getComponent();
        if (!isAppService(name)) {
            return super.bindService(intent, connection, flags);
        }
        Hosted hosted = host(name, intent);
        if (hosted.connections.contains(connection)) {
            // Android keeps one binding per connection.
            return true;
        }
        if (hosted.binder == null) {
            hosted.binder = hosted.service.onBind(intent);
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

    private static boolean isAppService(ComponentName name) {
        return name != null && name.getPackageName().equals("org.fendarel.startfx.forex.club.trading");
    }

    /** The running service, created if there is none; it is known before its onCreate runs. */
    private static Hosted host(ComponentName name, Intent intent) {
        Hosted hosted = services().get(name);
        if (hosted == null) {
            hosted = new Hosted();
            ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass(name), intent);
            hosted.service = controller.get();
            services().put(name, hosted);
            controller.create();
        }
        return hosted;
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

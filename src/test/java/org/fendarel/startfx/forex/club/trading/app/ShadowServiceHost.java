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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of binding that Robolectric leaves out: the first bind of one of the app's
 * services creates it and calls its onBind with the caller's intent, later binds share the binder,
 * the last unbind calls onUnbind, and a bind after that calls onRebind when onUnbind asked for it.
 * A service that stopped itself while unbound is destroyed, and the next start or bind creates a
 * new one. As on Android, creation, onBind and the connections' callbacks run on the main looper
 * after the caller's call returns; a connection unbound before that is not connected, and onUnbind
 * follows only an onBind.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceHost extends ShadowContextImpl {

    /**
     * Static, so every context in the run shares the same services. services() clears the map when
     * the application changes.
     */
    private static final Map<ComponentName, Hosted> SERVICES = new HashMap<ComponentName, Hosted>();
    /**
     * The application the map belongs to. A different one means a new test.
     */
    private static Context sApplication;

    private static class Hosted {
        Service service;
        boolean created;
        IBinder binder;
        /**
         * What the last onUnbind returned. It decides whether the next first bind after a full
         * unbind calls onRebind.
         */
        boolean rebind;
        /**
         * Counts starts on this instance, so onStartCommand gets 1, 2, 3 and so on. A new instance
         * starts again from 1.
         */
        int startId;
        /**
         * Connections in bind order, each at most once. Empty means nobody is bound.
         */
        final List<ServiceConnection> connections = new ArrayList<ServiceConnection>();
    }

    /** The services of this run's application; those of an earlier run are destroyed. */
    private static Map<ComponentName, Hosted> services() {
        // Compared by identity. Services left by an earlier application are destroyed before the
        // map is reused.
        if (sApplication != RuntimeEnvironment.getApplication()) {
            reset();
            sApplication = RuntimeEnvironment.getApplication();
        }
        return SERVICES;
    }

    /** Destroys the services the host created, as Android does when the app ends. */
    public static void reset() {
        for (Hosted hosted : SERVICES.values()) {
            if (hosted.created) {
                // Only instances whose posted creation ran got onCreate, so only they get
                // onDestroy.
                hosted.service.onDestroy();
            }
        }
        SERVICES.clear();
    }

    /** @return the running instance of the service class, or null. */
    public static <T extends Service> T getService(Class<T> cls) {
        // This may return an instance whose onCreate has not run yet, until the main looper runs.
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
        // The device plays whatever sound a service hands to its media player.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(300, 0);
            }
        });
        final Hosted hosted = host(name, intent);
        // Taken now rather than in the runnable, so start ids follow call order even though
        // onStartCommand runs later.
        final int startId = ++hosted.startId;
        // Posted, so nothing of the service runs until the test idles the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                create(hosted);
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
        final Hosted hosted = host(name, intent);
        if (hosted.connections.contains(connection)) {
            // Android keeps one binding per connection.
            return true;
        }
        // Decided at bind time. Only the first connection after a full unbind rebinds, and only if
        // onUnbind returned true.
        final boolean rebind = hosted.connections.isEmpty() && hosted.rebind;
        hosted.connections.add(connection);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                create(hosted);
                // The service is created even so. A connection unbound in the meantime gets no
                // onBind and no callback.
                if (!hosted.connections.contains(connection)) {
                    return;
                }
                // The binder stays set across unbinds. Only the very first connection calls
                // onBind, and later ones share its binder.
                if (hosted.binder == null) {
                    hosted.binder = hosted.service.onBind(intent);
                } else if (rebind) {
                    hosted.service.onRebind(intent);
                }
                connection.onServiceConnected(name, hosted.binder);
            }
        });
        return true;
    }

    private static boolean isAppService(ComponentName name) {
        // Components of other packages go to Robolectric's own handling.
        return name != null && name.getPackageName().equals("org.fendarel.startfx.forex.club.trading");
    }

    /**
     * The running service, or a new one if there is none or it stopped itself while unbound; a new
     * one is created by {@link #create} on the main looper.
     */
    private static Hosted host(ComponentName name, Intent intent) {
        Hosted hosted = services().get(name);
        // A service that stopped itself is replaced only while nobody is bound. With connections
        // left, it keeps running.
        if (hosted != null && hosted.connections.isEmpty() && Shadows.shadowOf(hosted.service).isStoppedBySelf()) {
            hosted.service.onDestroy();
            hosted = null;
        }
        if (hosted == null) {
            hosted = new Hosted();
            // The instance comes without onCreate. create() calls it later on the main looper.
            hosted.service = Robolectric.buildService(serviceClass(name), intent).get();
            services().put(name, hosted);
        }
        return hosted;
    }

    /** Calls onCreate once, without running the main looper as ServiceController.create() does. */
    private static void create(Hosted hosted) {
        // Every queued start and bind calls this, but only the first runs onCreate.
        if (!hosted.created) {
            hosted.created = true;
            hosted.service.onCreate();
        }
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        for (Hosted hosted : services().values()) {
            if (hosted.connections.remove(connection)) {
                // onUnbind runs only after the last connection goes and only if onBind ran. The
                // intent is rebuilt from the class because bind intents are not kept.
                if (hosted.connections.isEmpty() && hosted.binder != null) {
                    hosted.rebind = hosted.service.onUnbind(new Intent(hosted.service, hosted.service.getClass()));
                }
                return;
            }
        }
        // An unknown or already unbound connection throws, as Android does.
        throw new IllegalArgumentException("Service not registered: " + connection);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName name) {
        try {
            // The class name must be a class on the test classpath. Otherwise the start or bind
            // fails with IllegalStateException.
            return (Class<? extends Service>) Class.forName(name.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

}

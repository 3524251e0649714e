package org.fendarel.startfx.forex.club.trading.app;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.EditText;

import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.app.events.dealing.DealingLoginEvents;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.TransportPreferences;
import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.services.DealingService;
import org.fendarel.startfx.forex.club.trading.ui.activities.LoginActivity;
import org.fendarel.startfx.forex.club.trading.ui.activities.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Helpers for tests that run the app against the stand-in servers (stubs/servers): point the app
 * at a server, let the main looper run while waiting (the connections run on their own threads
 * and post to the main looper), record bus events, log in through DealingService.
 * Use with {@code @Config(shadows = ShadowServiceHost.class)}.
 */
public final class StubSession {

    /**
     * Real milliseconds, used by waitFor and Recorder.await.
     */
    public static final long TIMEOUT_MS = 15000;

    public interface Condition {
        boolean met();
    }

    private StubSession() {
    }

    /**
     * Runs the main looper until the condition holds; fails after {@link #TIMEOUT_MS}. The looper's
     * clock moves on with the real one, so the app's delayed runnables (retries, polls) run as on
     * a device.
     */
    public static void waitFor(String what, Condition condition) {
        // A wall-clock deadline, because the work being awaited runs on other threads.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // Advances the looper clock by 20 ms and runs what is due. A condition already met
            // returns after one such step.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.met()) {
                return;
            }
            // Checked after the condition, so a condition met at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + TIMEOUT_MS + " ms waiting for " + what);
            }
            // Gives the connection threads real time to post, and keeps the looper clock roughly
            // in step with the wall clock.
            sleep(20);
        }
    }

    /** Runs the main looper for the given real time, e.g. to see that nothing more arrives. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            sleep(20);
        }
        // Runs what was posted during the last sleep. With ms of zero or less, only this runs.
        ShadowLooper.idleMainLooper();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing the test.
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }

    /** Stores 127.0.0.1:port for the server type, as the transport settings screen does. */
    public static void pointAt(TransportPreferences.ServerType type, int port) {
        TransportPreferences preferences = TransportPreferences.get(RuntimeEnvironment.getApplication());
        // Loopback, since the servers the tests use run on this machine.
        preferences.setAddress(type, "127.0.0.1");
        preferences.setPort(type, port);
    }

    /** Points both dealing connections, REAL and DEALER, at one port. */
    public static void pointDealingAt(int port) {
        pointAt(TransportPreferences.ServerType.REAL, port);
        pointAt(TransportPreferences.ServerType.DEALER, port);
    }

    /**
     * Points the dealing connections at the port, clears the dealing data a previous test left in
     * DataContext, and binds DealingService (created by ShadowServiceHost).
     */
    public static DealingService bindDealing(int port) {
        pointDealingAt(port);
        // DataContext outlives a test. Without this, users, positions and instruments from earlier
        // tests would mix in.
        DataContext.getInstance().resetDealing();
        Application app = RuntimeEnvironment.getApplication();
        // The callbacks do nothing, since the service is fetched from ShadowServiceHost. The
        // connection is never unbound.
        app.bindService(new Intent(app, DealingService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the posted onCreate and onBind. Without it, the returned service would not be
        // created yet.
        ShadowLooper.idleMainLooper();
        return ShadowServiceHost.getService(DealingService.class);
    }

    /** Posts the login event the login screen posts. */
    public static void postLogin(String login, String password) {
        BusProvider.getInstance().post(new DealingLoginEvents.In.MakeLogin(login, password));
    }

    /**
     * Binds DealingService, logs in as the login screen does and waits for LoggedIn (DataContext
     * then holds the user, options, instruments and positions).
     */
    public static DealingService loginDealing(int port, String login, String password) {
        DealingService service = bindDealing(port);
        // Registered before the login is posted, so no outcome is missed. Each of the four types
        // ends the wait.
        Recorder recorder = new Recorder() {
            @Subscribe
            public void on(DealingLoginEvents.Out.LoggedIn e) {
                record(e);
            }

            @Subscribe
            public void on(DealingLoginEvents.Out.LoginRejected e) {
                record(e);
            }

            @Subscribe
            public void on(DealingLoginEvents.Out.NetworkError e) {
                record(e);
            }

            @Subscribe
            public void on(DealingLoginEvents.Out.Blocked e) {
                record(e);
            }
        }.register();
        try {
            postLogin(login, password);
            waitFor("the dealing login", () -> !recorder.events().isEmpty());
        } finally {
            // Unregistered even on timeout, so this recorder gets no events from later tests.
            recorder.unregister();
        }
        // Only the first outcome decides. Later ones are ignored.
        Object outcome = recorder.events().get(0);
        if (!(outcome instanceof DealingLoginEvents.Out.LoggedIn)) {
            throw new AssertionError("login failed: " + outcome);
        }
        return service;
    }

    /**
     * Logs in on the login screen as a user does, and opens the main screen it starts.
     *
     * @return the login and the main screens' controllers, to be destroyed by the caller.
     */
    public static ActivityController<?>[] openMainScreen(String login, String password) {
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity activity = loginScreen.get();
        ((EditText) activity.findViewById(R.id.authorization_login)).setText(login);
        ((EditText) activity.findViewById(R.id.authorization_password)).setText(password);
        activity.findViewById(R.id.authorization_login_button).performClick();
        // Peeked, so the intent is still there for getNextStartedActivity.
        waitFor("the main screen", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent main = Shadows.shadowOf(activity).getNextStartedActivity();
        // The main screen is built from the intent the login screen started, so it gets that
        // intent's extras.
        return new ActivityController<?>[]{loginScreen, Robolectric.buildActivity(MainActivity.class, main).setup()};
    }

    /**
     * Records bus events. Subclass it with public {@code @Subscribe} methods that call
     * {@link #record}, one per event type (Otto finds them on the subclass), then
     * {@link #register()} it and {@link #unregister()} it when done.
     */
    public static class Recorder {

        private final List<Object> mEvents = new ArrayList<Object>();

        protected void record(Object event) {
            mEvents.add(event);
        }

        public Recorder register() {
            BusProvider.getInstance().register(this);
            return this;
        }

        public void unregister() {
            // Otto throws IllegalArgumentException for an object it does not hold. That lets
            // unregister run twice or without register.
            try {
                BusProvider.getInstance().unregister(this);
            } catch (IllegalArgumentException ignored) {
                // not registered
            }
        }

        public List<Object> events() {
            // The live list, not a copy. It grows as events arrive.
            return mEvents;
        }

        public <T> List<T> all(Class<T> type) {
            List<T> result = new ArrayList<T>();
            for (Object event : mEvents) {
                if (type.isInstance(event)) {
                    result.add(type.cast(event));
                }
            }
            return result;
        }

        /** The latest event of the type, or null. */
        public <T> T last(Class<T> type) {
            List<T> all = all(type);
            return all.isEmpty() ? null : all.get(all.size() - 1);
        }

        /** Waits until an event of the type has been recorded and returns the latest. */
        public <T> T await(Class<T> type) {
            // Returns the latest event of the type, not the first.
            waitFor(type.getName(), () -> last(type) != null);
            return last(type);
        }

        public void clear() {
            mEvents.clear();
        }
    }
}

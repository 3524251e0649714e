package org.fendarel.startfx.forex.club.trading.services;

import java.util.ArrayList;
import java.util.List;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Binds a set of services together: the services are named once with keep(), then bound on
 * onBind() and unbound on onUnbind(). A bundle given with keep() goes into the bind intent as its
 * extras, so the service reads it in its onBind(intent).
 */
public class BindHelper {

    public interface OnServiceConnectedListener {
        void onServiceConnected();
    }

    private final List<Binding> mBindings = new ArrayList<Binding>();

    /**
     * Each keep adds one binding. Keeping a service twice binds it twice, and each binding is
     * unbound separately.
     */
    public void keep(Class<? extends Service> serviceClass) {
        mBindings.add(new Binding(serviceClass, null, null));
    }

    public void keep(Class<? extends Service> serviceClass, Bundle extras) {
        mBindings.add(new Binding(serviceClass, extras, null));
    }

    /**
     * The listener runs on each connect, so it runs again after every onBind, not once.
     */
    public void keep(Class<? extends Service> serviceClass, OnServiceConnectedListener listener) {
        mBindings.add(new Binding(serviceClass, null, listener));
    }

    /**
     * The Binding objects themselves are the connections, so onUnbind matches them to these same
     * binds. A service kept after onBind is not bound until the next onBind.
     */
    public void onBind(Context context) {
        for (Binding binding : mBindings) {
            Intent intent = new Intent(context, binding.serviceClass);
            if (binding.extras != null) {
                intent.putExtras(binding.extras);
            }
            // BIND_AUTO_CREATE creates the service if needed. The connect callback arrives later,
            // on the main thread.
            context.bindService(intent, binding, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * @throws IllegalArgumentException if the services are not bound.
     */
    public void onUnbind(Context context) {
        for (Binding binding : mBindings) {
            // A connection that is not bound throws here and ends the loop, so the bindings after
            // it stay as they are.
            context.unbindService(binding);
        }
    }

    private static class Binding implements ServiceConnection {

        final Class<? extends Service> serviceClass;
        final Bundle extras;
        final OnServiceConnectedListener listener;

        Binding(Class<? extends Service> serviceClass, Bundle extras, OnServiceConnectedListener listener) {
            this.serviceClass = serviceClass;
            this.extras = extras;
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (listener != null) {
                listener.onServiceConnected();
            }
        }

        /**
         * Nothing to do; the listener is only told about connects.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

}

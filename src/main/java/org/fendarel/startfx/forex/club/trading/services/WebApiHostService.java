/*
 * Hosts three web API request handlers on the event bus inside a service whose lifetime
 * StableBoundServiceHelper stretches past short unbinds. onCreate creates the handlers and marks
 * the service as started in MainActivityContext; onBind registers them with the bus, and onDestroy
 * unregisters them and clears the mark. The handlers therefore answer bus requests only after the
 * first bind and until the service is destroyed.
 */
package org.fendarel.startfx.forex.club.trading.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.data.MainActivityContext;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.fxBank.AccountOpeningRequestHandler;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.fxBank.LocationsListRequestHandler;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.fxBank.PaymentSettingsRequestHandler;

public class WebApiHostService extends Service {

    private static final String TAG = WebApiHostService.class.getSimpleName();

    private final IBinder mBinder = new LocalBinder();

    private StableBoundServiceHelper mStableBoundServiceHelper;
    private PaymentSettingsRequestHandler paymentSettingsRequestHandler;
    private LocationsListRequestHandler locationsListRequestHandler;
    private AccountOpeningRequestHandler mAccountOpeningRequestHandler;

    /**
     * Exposes no methods; binding only affects the service's lifetime through the helper.
     */
    private class LocalBinder extends Binder {

    }

    @Override
    public void onCreate() {
        FLog.v(TAG, "onCreate WebApiHostService");
        super.onCreate();
        mStableBoundServiceHelper = new StableBoundServiceHelper(this);
        initRequestHandlers();
        MainActivityContext.getInstance().setWebApiHostServiceHasStarted(true);
    }

    @Override
    public void onDestroy() {
        FLog.v(TAG, "onDestroy WebApiHostService");
        // The started mark is cleared before the handlers are unregistered.
        MainActivityContext.getInstance().setWebApiHostServiceHasStarted(false);
        super.onDestroy();
        unregisterHandlers();

    }

    @Override
    public IBinder onBind(Intent intent) {
        FLog.v(TAG, "onBind WebApiHostService");
        mStableBoundServiceHelper.onBind();
        // Registration happens only here, not in onRebind; the handlers stay registered across
        // unbind and rebind until onDestroy.
        registerHandlers();
        return mBinder;
    }

    private void registerHandlers(){
        BusProvider.getInstance().register(paymentSettingsRequestHandler);
        BusProvider.getInstance().register(locationsListRequestHandler);
        BusProvider.getInstance().register(mAccountOpeningRequestHandler);
    }

    private void unregisterHandlers(){
        BusProvider.getInstance().unregister(paymentSettingsRequestHandler);
        BusProvider.getInstance().unregister(locationsListRequestHandler);
        BusProvider.getInstance().unregister(mAccountOpeningRequestHandler);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        FLog.v(TAG, "onUnbind WebApiHostService");
        // Schedules stopSelf after the helper's stable time; returning true routes later binds to
        // onRebind.
        return mStableBoundServiceHelper.onUnbind();
    }

    @Override
    public void onRebind(Intent intent) {
        FLog.v(TAG, "onRebind WebApiHostService");
        super.onRebind(intent);
        mStableBoundServiceHelper.onRebind();
    }

    /**
     * Handlers are created once per service instance, before any bind registers them, and each
     * gets this service as its context.
     */
    private void initRequestHandlers(){
        paymentSettingsRequestHandler = new PaymentSettingsRequestHandler(this);
        locationsListRequestHandler = new LocationsListRequestHandler(this);
        mAccountOpeningRequestHandler =new AccountOpeningRequestHandler(this);
    }
}

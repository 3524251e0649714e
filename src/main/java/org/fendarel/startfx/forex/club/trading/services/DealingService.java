/*
 * Runs a bound Android service that holds two dealing server connections, named "real" and
 * "dealer", logs in over both, and turns Otto bus events from the UI into requests made through
 * per-task master objects, posting their outcomes back on the bus. When the login master reaches
 * LOGGED_IN, its stored responses are parsed into server, user, option, instrument and position
 * models kept in the shared DataContext singleton. Session listeners are then attached for later
 * pushed packets, and a periodic ping is started. Network failures post events and schedule a
 * fresh login with the saved credentials, waiting for connectivity when there is none. Positions
 * closed by take profit, stop loss or stop out are queued in batches and delivered one batch at a
 * time, while two updaters report how much of a requote's or a fixed price's validity window has
 * passed.
 */
package org.fendarel.startfx.forex.club.trading.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.events.AccountRefundingEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangeDemoDepositEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangeLimitationEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangePasswordEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangeQuoteTypeEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ConnectionLostEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.DealTimeExpireOfflineEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.DealingLoginEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.FixedPriceDealEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.InstantDealEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.LoginInOtherTerminalEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.NotConnectedToDealingEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.NotWorkTimeEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.PositionsAutoClosedEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ReportsEvents;
import org.fendarel.startfx.forex.club.trading.app.events.other.ChangeLevelEvents;
import org.fendarel.startfx.forex.club.trading.classes.SmartUpdater;
import org.fendarel.startfx.forex.club.trading.classes.ValidTimeInfo;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.LeverageInterval;
import org.fendarel.startfx.forex.club.trading.data.TransportPreferences;
import org.fendarel.startfx.forex.club.trading.model.ServerInfo;
import org.fendarel.startfx.forex.club.trading.model.ServerInfo.ServerInfoItem;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.OptionsDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL.PositionStatus;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL.PositionType;
import org.fendarel.startfx.forex.club.trading.model.dealing.TRADER_SKILL_LEVEL;
import org.fendarel.startfx.forex.club.trading.model.dealing.UserInfoDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.UserInfoDL.TariffName;
import org.fendarel.startfx.forex.club.trading.model.dealing.UserInfoDL.TariffType;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingConnection;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingLoginPreferences;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingResponseListener;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtLoginAcceptEx;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtPing;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtRejectMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtServerVersionInfo;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.NtUserStateInfo;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtDealerExecuted;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtInitControl;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtQuoteType;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtTraderOptions;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlFixPrice;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtConfirmMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtNotWorkTime;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtPlatformInformation;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtTariffName;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlInstruments;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlMarginCalculateConfig;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlMessage;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlPositions;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlRejectMessage;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlSkillLevelInfo;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlUserInfo;
import org.fendarel.startfx.forex.club.trading.utils.AndroidUtils;
import org.fendarel.startfx.forex.club.trading.utils.ConnectivityUtils;
import org.fendarel.startfx.forex.club.trading.utils.ForexAlgorithmUtils;
import org.fendarel.startfx.forex.club.trading.utils.ForexProtocolUtils;
import org.fendarel.startfx.forex.club.trading.utils.LogUtils;
import org.fendarel.startfx.forex.club.trading.utils.StringUtils;

/**
 * Bus subscriber and producer for dealing events; all state lives in the fields below and is set
 * up in onCreate before the bus registration.
 */
public class DealingService extends Service {

  public static final String TAG = DealingService.class.getSimpleName();

  /**
   * Boolean intent extra read in onBind; when true, binding logs in at once with the saved
   * credentials and marks that login as a reconnect.
   */
  public static final String INTENT_FORCE_AUTO_LOGIN = "auto_login";

  /**
   * Returned from every onBind; LocalBinder declares no members, so it gives a client no way to
   * reach this service.
   */
  private final IBinder mBinder = new LocalBinder();

  /**
   * Written with the parsed login results and later pushes; the deal handlers read userId and
   * options from it, so they rely on a login having completed.
   */
  private DataContext mDataContext = DataContext.getInstance();

  /**
   * Both connections are built in onCreate from TransportPreferences; each master below is given
   * one of them in its constructor, so the connections must exist first.
   */
  private DealingConnection mDealerConnection;
  private DealingConnection mRealConnection;
  private DealingLoginPreferences mDealingLoginPreferences;
  private DealingLoginMaster mDealingLoginMaster;
  private DealingInstantMaster mDealingInstantMaster;
  private DealingFixedPriceMaster mDealingFixedPriceMaster;
  private DealingLimitationMaster mDealingLimitationMaster;
  private DealingQuoteTypeMaster mDealingQuoteTypeMaster;
  private DealingReportsMaster mDealingReportsMaster;
  private DealingPasswordMaster mDealingPasswordMaster;
  private DealingAccountFoundingMaster mDealingAccountFoundingMaster;
  private DealingChangeLevelMaster mDealingRealChangeLevelMaster;
  private DealingMessageMaster mDealingRealMessageMaster;
  private DealingMessageMaster mDealingDealerMessageMaster;
  private DealingDemoDepositMaster mDealingDemoDepositMaster;
  /**
   * Kept as fields so the listeners of an earlier login can be removed before new ones are added.
   */
  private DealingResponseListener mRealSessionListener;
  private DealingResponseListener mDealerSessionListener;
  private ConnectivityUtils.ConnectivityMaster mConnectivityMaster;

  private StableBoundServiceHelper mStableBoundServiceHelper;

  private XmlMessage mXmlDealerMessage;
  /**
   * Not-work-time text from the latest login; produceNotWorkTime hands it out once and then clears
   * it.
   */
  private String mMessageNotWorkingTime;

  private Bus mBus = BusProvider.getInstance();

  /**
   * FIFO of auto-closed batches; LinkedBlockingQueue allows the connection listeners and bus
   * handlers to touch it from different threads, and the head is the batch that is waiting for the
   * UI to confirm it.
   */
  private Queue<PositionsAutoClosedEvents.Out.PositionsAutoClosed> mPositionsAutoClosedEventsQueue;

  /**
   * Becomes true after a successful login or an auto-login bind; it decides whether a network
   * error during login schedules a retry.
   */
  private boolean mForceAutoLogin = false;
  /**
   * Passed to the login master on each login; a reject with sub code 164 clears it.
   */
  private boolean mIsReconnect = false;
  /**
   * Set in onDestroy so a reconnect that is already scheduled returns without logging in.
   */
  private boolean mFinished = true;

  @Override
  public void onCreate() {
    // Order matters: the connections come first because every master takes one in its constructor,
    // and the bus is registered last so no event arrives before the masters exist.
    super.onCreate();
    FLog.v(TAG, "onCreate");
    TransportPreferences transportPreferences = TransportPreferences.get(this);

    mRealConnection = new DealingConnection(
        transportPreferences.getAddress(TransportPreferences.ServerType.REAL),
        transportPreferences.getPort(TransportPreferences.ServerType.REAL));
    mRealConnection.setName("real");
    mDealerConnection = new DealingConnection(
        transportPreferences.getAddress(TransportPreferences.ServerType.DEALER),
        transportPreferences.getPort(TransportPreferences.ServerType.DEALER));
    mDealerConnection.setName("dealer");

    mDealingLoginPreferences = DealingLoginPreferences.get(this);

    mStableBoundServiceHelper = new StableBoundServiceHelper(this);
    mDealingLimitationMaster = new DealingLimitationMaster(mDealerConnection);
    mDealingQuoteTypeMaster = new DealingQuoteTypeMaster(mDealerConnection);
    mDealingReportsMaster = new DealingReportsMaster(mRealConnection);
    mDealingPasswordMaster = new DealingPasswordMaster(mDealerConnection);
    mDealingRealMessageMaster = new DealingMessageMaster(mRealConnection);
    mDealingDealerMessageMaster = new DealingMessageMaster(mDealerConnection);
    mDealingDemoDepositMaster = new DealingDemoDepositMaster(mRealConnection);

    // The queue must exist before mBus.register, because registering makes Otto call
    // producePositionAutoClosed for subscribers that are already registered.
    mPositionsAutoClosedEventsQueue =
            new LinkedBlockingQueue<PositionsAutoClosedEvents.Out.PositionsAutoClosed>();
    mDealingRealChangeLevelMaster = new DealingChangeLevelMaster(mRealConnection);
    mDealingAccountFoundingMaster = new DealingAccountFoundingMaster(mDealerConnection);

    mConnectivityMaster = new ConnectivityUtils.ConnectivityMaster();

    setupLoginMaster();
    setupInstantMaster();
    setupFixedMaster();

    // Otto may invoke this service's @Produce methods during this call.
    mBus.register(this);
    mFinished = false;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    FLog.v(TAG, "onStartCommand with intent " + LogUtils.logIntent(intent) + ", flags " + flags + ", " +
        "startId " + startId);
    // Starting the service does nothing beyond the default; connecting and logging in begin from
    // onBind or from a MakeLogin event.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public IBinder onBind(Intent intent) {
    FLog.v(TAG, "onBind for intent " + LogUtils.logIntent(intent));

    // The helper is told of each bind, rebind and unbind; onUnbind returns its answer.
    mStableBoundServiceHelper.onBind();
    mForceAutoLogin = intent.getBooleanExtra(INTENT_FORCE_AUTO_LOGIN, false);

    // An auto-login bind is sent as a reconnect; a plain bind leaves the login to a later
    // MakeLogin event.
    mIsReconnect = mForceAutoLogin;
    if (mForceAutoLogin) {
      login(mDealingLoginPreferences.login, mDealingLoginPreferences.password);
    }

    return mBinder;
  }

  @Override
  public void onRebind(Intent intent) {
    FLog.v(TAG, "onRebind for intent " + LogUtils.logIntent(intent));
    mStableBoundServiceHelper.onRebind();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    FLog.v(TAG, "onUnbind for intent " + LogUtils.logIntent(intent));
    // Returning true makes Android call onRebind when a client binds again after every client has
    // unbound.
    return mStableBoundServiceHelper.onUnbind();
  }

  @Override
  public void onDestroy() {
    // The updaters are stopped so they post no more progress or pings, and the connectivity
    // listener is removed before mFinished is set.
    super.onDestroy();
    FLog.v(TAG, "onDestroy");
    mBus.unregister(this);
    mDealingLoginMaster.disconnect();
    mRequoteValidTimeUpdater.stop();
    mPriceValidTimeUpdater.stop();
    mPingUpdater.stop();
    mConnectivityMaster.unregisterConnectivityListener(this);

    mFinished = true;
  }

  @Subscribe
  public void login(DealingLoginEvents.In.MakeLogin e) {
    logReceivingEvent(e);

    // The login is trimmed and compared case-insensitively, and the password is not trimmed. For
    // example, saved "Trader1" and input " trader1 " give "trader1", which matches, so only the
    // password is replaced and the stored login stays "Trader1". A login that does not match
    // resets the preferences before the new credentials are saved.
    String login = e.login.trim();
    String password = e.password;

    if (login.equalsIgnoreCase(mDealingLoginPreferences.login)) {
      mDealingLoginPreferences.password = password;
      mDealingLoginPreferences.save();
    } else {
      mDealingLoginPreferences.reset();
      mDealingLoginPreferences.login = login;
      mDealingLoginPreferences.password = password;
      mDealingLoginPreferences.save();
    }

    // The private overload also clears the auto-close queue before logging in.
    login(login, password);
  }

  @Subscribe
  public void cancelLogin(DealingLoginEvents.In.CancelLogin e) {
    logReceivingEvent(e);
    // Cancelling needs no connection, so it skips doIfConnected.
    mDealingLoginMaster.cancel();
  }

  @Subscribe
  public void instantOpen(final InstantDealEvents.In.Open e) {
    logReceivingEvent(e);
    // Each deal handler runs its request through doIfConnected, so while disconnected it only
    // posts NotConnectedToDealingEvent and sends nothing.
    doIfConnected(new Runnable() {
      @Override
      public void run() {
        // Parameters are read from DataContext at the moment of the request, so they reflect the
        // options of the current session and the tick the UI sent.
        DealingInstantMaster.Parameters parameters = new DealingInstantMaster.Parameters(
                mDataContext.getUserInfo().userId,
                mDataContext.getOptions().btnCancelInstantMs,
                e.quoteTickRT,
                mDataContext.getOptions().marketRange);

        mDealingInstantMaster.openInstant(parameters, e.dealParametersDL);
      }
    });
  }

  @Subscribe
  public void instantClose(final InstantDealEvents.In.Close closeEvent) {
    logReceivingEvent(closeEvent);
    doIfConnected(new Runnable() {
      @Override
      public void run() {
        // Only an open position for the event's instrument can be closed; when there is none,
        // nothing is sent and no event is posted.
        PositionDL openPositionForInstrument = mDataContext
                .getOpenPositionForInstrument(closeEvent.instrumentDL);
        if (openPositionForInstrument != null) {
          DealingInstantMaster.Parameters parameters = new DealingInstantMaster.Parameters(
                  mDataContext.getUserInfo().userId,
                  mDataContext.getOptions().btnCancelInstantMs,
                  closeEvent.quoteTickRT,
                  mDataContext.getOptions().marketRange);

          mDealingInstantMaster.closeInstant(parameters, openPositionForInstrument);
        }
      }
    });
  }

  @Subscribe
  public void instantConfirmRequote(InstantDealEvents.In.ConfirmRequote e) {
    logReceivingEvent(e);
    doIfConnected(new Runnable() {
      @Override
      public void run() {
        mDealingInstantMaster.confirmRequote();
        // Stopping the updater ends the RequoteValidProgress events once the user has answered the
        // requote.
        mRequoteValidTimeUpdater.stop();
      }
    });
  }

  @Subscribe
  public void instantCancel(InstantDealEvents.In.Cancel cancelEvent) {
    logReceivingEvent(cancelEvent);
    doIfConnected(new Runnable() {
      @Override
      public void run() {
        // A cancel also stops requote progress, even when no requote is pending.
        mDealingInstantMaster.cancel();
        mRequoteValidTimeUpdater.stop();
      }
    });
  }

  @Subscribe
  public void fixedOpen(final FixedPriceDealEvents.In.Open e) {
    logReceivingEvent(e);
    doIfConnected(new Runnable() {
      @Override
      public void run() {
        DealingFixedPriceMaster.Parameters parameters = new DealingFixedPriceMaster.Parameters(
                mDataContext.getUserInfo().userId,
                mDataContext.getOptions().btnCancelInstantMs);

        // The fixed-price path carries no tick or market range, only the user id and the
        // cancel-button time.
        mDealingFixedPriceMaster.fixedOpen(parameters, e.dealParametersDL);
      }
    });
  }

  @Subscribe
  public void fixedClose(final FixedPriceDealEvents.In.Close closeEvent) {
    logReceivingEvent(closeEvent);
    doIfConnected(new Runnable() {
      @Override
      public void run() {
        PositionDL openPositionForInstrument = mDataContext
                .getOpenPositionForInstrument(closeEvent.instrumentDL);
        if (openPositionForInstrument != null) {
          DealingFixedPriceMaster.Parameters parameters = new
                  DealingFixedPriceMaster.Parameters(
                  mDataContext.getUserInfo().userId,
                  mDataContext.getOptions().btnCancelInstantMs);

          mDealingFixedPriceMaster.fixedClose(parameters, openPositionForInstrument);
        }
      }
    });
  }

  @Subscribe
  public void fixedConfirmPrice(FixedPriceDealEvents.In.ConfirmPrice e) {
    logReceivingEvent(e);
    doIfConnected(new Runnable() {
      @Override
      public void run() {
        mDealingFixedPriceMaster.confirmPrice();
        // Stopping the updater ends the PriceValidProgress events once the price has been
        // accepted.
        mPriceValidTimeUpdater.stop();
      }
    });
  }

  @Subscribe
  public void fixedCancel(FixedPriceDealEvents.In.Cancel e) {
    logReceivingEvent(e);
    doIfConnected(new Runnable() {
      @Override
      public void run() {
        mDealingFixedPriceMaster.cancel();
        mPriceValidTimeUpdater.stop();
      }
    });
  }

  @Subscribe
  public void onChangeLimitation(final ChangeLimitationEvents.In.Change e) {
    logReceivingEvent(e);
    doIfConnected(new Runnable() {
      @Override
      public void run() {
        mDealingLimitationMaster.change(e.limitParametersDL);
      }
    });
  }

  @Subscribe
  public void onCancelChangeLimitation(ChangeLimitationEvents.In.Cancel e) {
    logReceivingEvent(e);
    doIfConnected(new Runnable() {
      @Override
      public void run() {
        mDealingLimitationMaster.cancel();
      }
    });
  }

  @Subscribe
  public void onReportRequest(final ReportsEvents.In.Request event) {
    logReceivingEvent(event);
    doIfConnected(new Runnable() {
      @Override
      public void run() {
        // Reports go over the real connection, and password, limitation and quote-type changes go
        // over the dealer connection, as set in onCreate.
        mDealingReportsMaster.request(event.reportParametersDL);
      }
    });
  }

  @Subscribe
  public void onReportRequestCancel(ReportsEvents.In.Cancel event) {
    logReceivingEvent(event);
    // Cancelling a report is done even while disconnected.
    mDealingReportsMaster.cancel();
  }

  @Subscribe
  public void onChangePasswordRequest(final ChangePasswordEvents.In.Request event) {
    logReceivingEvent(event);
    doIfConnected(new Runnable() {
      @Override
      public void run() {
        mDealingPasswordMaster.change(event.oldPassword, event.newPassword);
      }
    });
  }

  @Subscribe
  public void onChangeLevel(final ChangeLevelEvents.In.ChangeLevel event) {
    doIfConnected(new Runnable() {
      @Override
      public void run() {
        mDealingRealChangeLevelMaster.request(event.changeLevel);
      }
    });
  }

  @Subscribe
  public void onRequestPaymentUrl(final AccountRefundingEvent.In.RequestPaymentUrl event) {
    doIfConnected(new Runnable() {
      @Override
      public void run() {
        // The request fields are forwarded as they arrive, over the dealer connection.
        mDealingAccountFoundingMaster.request(event.PaymentMethod, event.Amount, event.Currency,
                event.ClientAccountId);
      }
    });
  }

  @Subscribe
  public void onChangeDemoDeposit(final ChangeDemoDepositEvent.In.Change e) {
    logReceivingEvent(e);
    doIfConnected(new Runnable() {
      @Override
      public void run() {
        mDealingDemoDepositMaster.change(e.depositValue);
      }
    });
  }

  @Subscribe
  public void onChangeQuoteType(final ChangeQuoteTypeEvents.In.Change e) {
    logReceivingEvent(e);
    doIfConnected(new Runnable() {
      @Override
      public void run() {
        mDealingQuoteTypeMaster.change(e.type, e.marketRange);
      }
    });
  }

  @Subscribe
  public void onAutoCloseConfirmed(final PositionsAutoClosedEvents.In.ConfirmPositionsAutoClosed
                                       confirmEvent) {
    logReceivingEvent(confirmEvent);
    doIfConnected(new Runnable() {
      @Override
      public void run() {
        // A batch delivered by peek is still queued, so this removes it; a batch that
        // autoCloseSafeNotify already polled is no longer queued, and remove leaves the queue
        // unchanged. Each position in the batch is then confirmed by its closedId on the real
        // connection, and the next batch, if any, is polled and posted.
        mPositionsAutoClosedEventsQueue.remove(confirmEvent.positionsAutoClosed);
        for (PositionDL positionDL : confirmEvent.positionsAutoClosed.positionsDL) {
          mRealConnection.sendRequest(new NtConfirmMD(positionDL.closedId));
        }
        autoCloseSafeNotify();
      }
    });
  }

  @Produce
  public PositionsAutoClosedEvents.Out.PositionsAutoClosed producePositionAutoClosed() {
    // Gives a new subscriber the head batch without removing it, so it stays queued until it is
    // confirmed; null means Otto dispatches nothing.
    return mPositionsAutoClosedEventsQueue.size() > 0 ? mPositionsAutoClosedEventsQueue.peek()
            : null;
  }

  @Produce
  public NotWorkTimeEvent.OnStart produceNotWorkTime() {
    NotWorkTimeEvent.OnStart result = null;

    // The text is delivered to one registration only; later subscribers get null until a later
    // login sets it again.
    if(mMessageNotWorkingTime != null) {
      result = new NotWorkTimeEvent.OnStart(mMessageNotWorkingTime);
      mMessageNotWorkingTime = null;
    }

    return result;
  }

  private void setupLoginMaster() {
    // The login master drives both connections together and reports its progress through the state
    // listener below.
    mDealingLoginMaster = new DealingLoginMaster(mRealConnection, mDealerConnection,
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
    mDealingLoginMaster.setOnStateChangeListener(
        new DealingLoginMaster.OnStateChangeListener() {
          @Override
          public void onStateChanged(DealingLoginMaster.State newState) {
            if (newState == DealingLoginMaster.State.LOGGED_IN) {
              // Set from here on, so a later network error during a relogin also schedules a
              // retry.
              mForceAutoLogin = true;

              // Each response is looked up by class on the connection that sends it, either dealer
              // or real.
              NtLoginAcceptEx ntLoginAcceptEx = mDealingLoginMaster
                  .getDealerResponse(NtLoginAcceptEx.class);
              XmlUserInfo xmlUserInfo = mDealingLoginMaster
                  .getRealResponse(XmlUserInfo.class);
              NtTariffName ntTariffName = mDealingLoginMaster
                  .getRealResponse(NtTariffName.class);
              XmlInstruments xmlInstruments = mDealingLoginMaster
                  .getRealResponse(XmlInstruments.class);
              XmlMarginCalculateConfig xmlMarginCalculateConfig = mDealingLoginMaster
                  .getRealResponse(XmlMarginCalculateConfig.class);
              XmlPositions xmlPositions = mDealingLoginMaster
                  .getRealResponse(XmlPositions.class);
              NtQuoteType ntQuoteType = mDealingLoginMaster
                  .getDealerResponse(NtQuoteType.class);
              NtInitControl ntInitControl = mDealingLoginMaster
                  .getDealerResponse(NtInitControl.class);
              XmlSkillLevelInfo xmlSkillLevelInfo = mDealingLoginMaster
                  .getRealResponse(XmlSkillLevelInfo.class);
              NtNotWorkTime ntNotWorkTime = mDealingLoginMaster
                      .getDealerResponse(NtNotWorkTime.class);
              NtTraderOptions ntTraderOptions = mDealingLoginMaster
                      .getRealResponse(NtTraderOptions.class);
              NtServerVersionInfo ntServerVersionInfoDealer = mDealingLoginMaster
                      .getDealerResponse(NtServerVersionInfo.class);
              NtServerVersionInfo ntServerVersionInfoReal = mDealingLoginMaster
                      .getRealResponse(NtServerVersionInfo.class);

              // A message received during login is handled before the models are set.
              XmlMessage xmlMessage = mDealingLoginMaster.getRealResponse(XmlMessage.class);
              if (xmlMessage != null) {
                mDealingRealMessageMaster.processMessage(xmlMessage);
              }

              // Server info goes first because parseServerInfo reuses an existing ServerInfo;
              // instruments must be parsed before positions, which look up their instrument by id
              // in that list.
              ServerInfo serverInfo = parseServerInfo(ntServerVersionInfoDealer,
                      ntServerVersionInfoReal);
              mDataContext.setServerInfo(serverInfo);

              UserInfoDL userInfoDL = parseUser(ntLoginAcceptEx, xmlUserInfo, ntTariffName,
                  xmlSkillLevelInfo);
              mDataContext.setUserInfo(userInfoDL);

              OptionsDL optionsDL = parseOptions(ntQuoteType, ntInitControl, xmlUserInfo,
                      ntTraderOptions);
              mDataContext.setOptions(optionsDL);

              long level1 = parseLevel1(xmlMarginCalculateConfig);
              mDataContext.setLevel1(level1);

              List<InstrumentDL> instrumentDLs = parseInstruments(xmlInstruments,
                  xmlMarginCalculateConfig);
              List<PositionDL> positionDLs = parsePositions(xmlPositions, instrumentDLs);

              mDataContext.setInstruments(instrumentDLs);
              mDataContext.setPositions(positionDLs);

              // Login data is handled as offline: the first new batch is posted by peek and stays
              // queued until it is confirmed.
              autoCloseAnalyze(positionDLs, false);

              // These listeners are added on every LOGGED_IN; those of the previous login are
              // removed first, so after a reconnect each packet is still processed once.
              mRealConnection.removeResponseListener(mRealSessionListener);
              mDealerConnection.removeResponseListener(mDealerSessionListener);
              mRealConnection.addResponseListener(mRealSessionListener = new DealingResponseListener() {
                @Override
                public boolean onResponse(BasePacket response) {
                  // A reject with this sub code on the real connection clears the reconnect flag,
                  // disconnects both sessions through the login master and posts
                  // LoginInOtherTerminalEvent with the server's text and code.
                  if (response instanceof NtRejectMD &&
                          ((NtRejectMD)response).subCode == 164) {
                    mIsReconnect = false;
                    mDealingLoginMaster.disconnect();

                    sendEvent(new LoginInOtherTerminalEvent(((NtRejectMD) response).description,
                            ((NtRejectMD) response).offsetCode));
                  }
                  // Only tariff type, deposit and login are refreshed, in place on the stored
                  // UserInfoDL; userId, skill level and tariff name keep their login values, and
                  // the object is set again so DataContext holds the update.
                  if (response instanceof XmlUserInfo) {
                    UserInfoDL userInfo = mDataContext.getUserInfo();
                    XmlUserInfo xmlUserInfo = (XmlUserInfo) response;
                    userInfo.tariffType = parseTariffType(xmlUserInfo);
                    userInfo.deposit = xmlUserInfo.deposit;
                    userInfo.login = xmlUserInfo.login;
                    mDataContext.setUserInfo(userInfo);
                  }
                  if (response instanceof NtTariffName) {
                    UserInfoDL userInfo = mDataContext.getUserInfo();
                    NtTariffName ntTariffName = (NtTariffName) response;
                    // The tariff label is kept in step with the tariff name pushed in the same
                    // packet.
                    userInfo.tariffName = parseTariffName(ntTariffName);
                    userInfo.tariffNameLabel = StringUtils.capitalize(ntTariffName.tariffName);
                    mDataContext.setUserInfo(userInfo);
                  }
                  if (response instanceof XmlPositions) {
                    // A push replaces the whole position list; the positions are parsed against
                    // the instruments stored at login.
                    List<PositionDL> positionDLs = parsePositions((XmlPositions) response,
                        mDataContext.getInstruments());
                    mDataContext.setPositions(positionDLs);

                    // Online pushes poll the first new batch and post it at once.
                    autoCloseAnalyze(positionDLs, true);
                  }
                  if (response instanceof XmlMessage) {
                    mDealingRealMessageMaster.processMessage((XmlMessage) response);
                  }
                  return false;
                }
              });
              mDealerConnection.addResponseListener(mDealerSessionListener = new DealingResponseListener() {
                @Override
                public boolean onResponse(BasePacket response) {
                  if (response instanceof XmlMessage) {
                    // The dealer connection's listener only forwards messages; positions and user
                    // data come from the real connection alone.
                    mDealingDealerMessageMaster.processMessage((XmlMessage) response);
                  }
                  return false;
                }
              });

              // The event carries the credentials the login master used, which can differ from the
              // saved preferences when the login was not automatic.
              DealingLoginEvents.Out.LoggedIn loggedInEvent =
                  new DealingLoginEvents.Out.LoggedIn(mDealingLoginMaster.getLogin(),
                      mDealingLoginMaster.getPassword());
              FLog.v(TAG, "loggedIn! :) send event " + loggedInEvent);
              mBus.post(loggedInEvent);

              if (ntNotWorkTime != null) {
                // Set after LoggedIn has been posted, so it is not produced to the subscribers
                // that are already registered; it reaches the next one that registers for
                // NotWorkTimeEvent.OnStart.
                mMessageNotWorkingTime = ntNotWorkTime.description;

              } else {
                mMessageNotWorkingTime = null;
              }

              // IPs are stored before the connection flags so updateConnectionInfo finds a
              // ServerInfo to update.
              processLogin();

            } else if (newState == DealingLoginMaster.State.REJECTED) {

              // The reject packet is read with getResponse, without choosing the real or dealer
              // connection.
              NtRejectMD ntRejectMD = mDealingLoginMaster
                  .getResponse(NtRejectMD.class);

              DealingLoginEvents.Out.LoginRejected loginRejectedEvent =
                  new DealingLoginEvents.Out.LoginRejected(mDealingLoginMaster.getLogin(),
                      mDealingLoginMaster.getPassword(), ntRejectMD.offsetCode,
                      ntRejectMD.description);
              FLog.v(TAG, "login reject! :( send event " + loginRejectedEvent);
              sendEvent(loginRejectedEvent);

            } else if (newState == DealingLoginMaster.State.EXCEPTION_DURING_LOGIN) {
              // A retry follows only when mForceAutoLogin is set: a first login that fails on the
              // network posts NetworkError and stops there, while a relogin after a successful
              // session tries again after 3000 ms.
              processError();

              DealingLoginEvents.Out.NetworkError loginNetworkErrorEvent =
                  new DealingLoginEvents.Out.NetworkError();
              FLog.v(TAG, "login network error. %) send event " + loginNetworkErrorEvent);
              sendEvent(loginNetworkErrorEvent);

              if (mForceAutoLogin) {
                reconnectWithDelay(3000);
              }
            } else if (newState == DealingLoginMaster.State.EXCEPTION_AFTER_LOGIN) {
              // After a session was up, every network error is retried after 3000 ms, and
              // ConnectionLostEvent is posted rather than NetworkError.
              processError();

              FLog.v(TAG, "network error will try to reconnect");

              ConnectionLostEvent connectionLostEvent = new ConnectionLostEvent();
              sendEvent(connectionLostEvent);

              reconnectWithDelay(3000);
            } else if(newState == DealingLoginMaster.State.BLOCKED) {
              FLog.v(TAG, "account blocked");
              // A blocked account is not retried; the event carries the server's message.
              NtUserStateInfo ntUserStateInfo = mDealingLoginMaster.getResponse(NtUserStateInfo.class);
              DealingLoginEvents.Out.Blocked blockedEvent = new DealingLoginEvents.Out.Blocked(ntUserStateInfo.message);
              sendEvent(blockedEvent);
            }
          }
        }
    );
  }

  private void processError() {
    // Marks both servers disconnected and stops pinging; it is used by both network-error
    // branches.
    updateConnectionInfo(false);
    mPingUpdater.stop();
  }

  private void processLogin() {
    // IPs, connection flags and the ping start are set up only after LOGGED_IN has been fully
    // processed.
    updateIps();
    updateConnectionInfo(true);
    mPingUpdater.start();
  }

  private void updateIps() {
    // Creates a ServerInfo when none exists, so the IPs are recorded even before any version info.
    ServerInfo si = mDataContext.getServerInfo();
    if (si == null) {
      si = new ServerInfo();
    }
    si.dealerInfo.ip = mDealingLoginMaster.getDealerIp();
    si.realInfo.ip = mDealingLoginMaster.getRealIp();
    mDataContext.setServerInfo(si);
  }

  private void updateConnectionInfo(boolean isConnected) {
    ServerInfo si = mDataContext.getServerInfo();
    // Without an existing ServerInfo the flags are not recorded.
    if (si != null) {
      si.dealerInfo.isConnected = isConnected;
      si.realInfo.isConnected = isConnected;
      mDataContext.setServerInfo(si);
    }
  }

  private void login(String login, String password) {
    FLog.v(TAG + "!", this + "!");
    NtPlatformInformation ntPlatformInformation = generatePlatformInformation();
    int localeInfo = generateLocaleInformation();
    // Batches from an earlier session are dropped, because the positions sent at login are
    // analysed again from scratch.
    mPositionsAutoClosedEventsQueue.clear();
    mDealingLoginMaster.login(login, password, ntPlatformInformation, localeInfo, mIsReconnect);
  }

  private void reconnectWithDelay(long delayMs) {
    // new Handler() posts to the Looper of the calling thread, so that thread must have one; the
    // delay runs on uptime.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // mFinished is checked after the delay in both branches, so a destroyed service neither
        // logs in nor starts waiting for the network.
        if (ConnectivityUtils.isConnected(DealingService.this)) {
          if (mFinished) return;
          FLog.v(TAG, "possible to reconnect right now");
          login(mDealingLoginPreferences.login, mDealingLoginPreferences.password);
        } else {
          if (mFinished) return;
          FLog.v(TAG, "impossible to reconnect right now, because have no connection to " +
              "network, will wait for connection");
          // While offline, a connectivity listener is registered; once connected it logs in with
          // the saved credentials.
          mConnectivityMaster.registerConnectivityListener(DealingService.this, new
              ConnectivityUtils.ConnectivityListener() {
                @Override
                public void onConnected(NetworkInfo networkInfo) {
                  FLog.v(TAG,
                      "detected connection to network " + networkInfo.getTypeName());
                  login(mDealingLoginPreferences.login, mDealingLoginPreferences.password);
                }
              }
          );
        }
      }
    }, delayMs);
  }

  private void setupInstantMaster() {
    mDealingInstantMaster = new DealingInstantMaster(mDealerConnection);
    mDealingInstantMaster.setOnStateChangeListener(
        new DealingInstantMaster.OnStateChangeListener() {
          @Override
          public void onStateChanged(DealingInstantMaster.State newState) {
            FLog.v(TAG, "instant master state changed to " + newState);
            switch (newState) {
              // The UI may still cancel the instant deal while it is executing.
              case EXECUTING_MAY_CANCEL:
                sendEvent(new InstantDealEvents.Out.MayCancel());
                break;
              case REQUOTED:
                // The validity window runs from now to now plus getRequoteValidTimeMs, and the
                // updater turns the time already used into progress steps.
                BigDecimal requote = mDealingInstantMaster.getRequote();
                sendEvent(new InstantDealEvents.Out.Requote(requote));
                mRequoteValidTimeUpdater.setUserData(
                    new ValidTimeInfo(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis() + mDealingInstantMaster
                            .getRequoteValidTimeMs()));
                mRequoteValidTimeUpdater.start();
                break;
              case REJECTED:
                mRequoteValidTimeUpdater.stop();
                XmlRejectMessage rejectMessage = mDealingInstantMaster
                    .getResponse(XmlRejectMessage.class);
                // Both the reject text and the error id are passed to the UI.
                sendEvent(new InstantDealEvents.Out.Reject(rejectMessage.message,
                    rejectMessage.errorId));
                break;
              case DEAL_COMPLETED:
                mRequoteValidTimeUpdater.stop();
                NtDealerExecuted ntDealerExecuted = mDealingInstantMaster
                    .getResponse(NtDealerExecuted.class);
                // The executed deal becomes a PositionDL whose status is the one the master was
                // aiming at, such as open or closed.
                PositionDL positionDL = parsePosition(ntDealerExecuted,
                        mDealingInstantMaster.getTargetPositionStatus());
                sendEvent(new InstantDealEvents.Out.DealCompleted(positionDL,
                    mDealingInstantMaster.getParameters().lastTick.value));
                break;
              case NOT_WORK:
                // The instant NOT_WORK case stops the requote updater, as a reject does.
                mRequoteValidTimeUpdater.stop();
                NtNotWorkTime ntNotWorkTime = mDealingInstantMaster.getResponse(NtNotWorkTime.class);
                sendEvent(new NotWorkTimeEvent.OnDeal(ntNotWorkTime.description));
                break;
              case RESTORE_EXPIRE:
                sendEvent(new DealTimeExpireOfflineEvent());
                break;
              default:
                break;
            }
          }
        }
    );
    // Called after the listener is set, so any state change it reports reaches the switch above.
    mDealingInstantMaster.init(this);
  }

  private void setupFixedMaster() {
    mDealingFixedPriceMaster = new DealingFixedPriceMaster(mDealerConnection);
    mDealingFixedPriceMaster.setOnStateChangeListener(
        new DealingFixedPriceMaster.OnStateChangeListener() {
          @Override
          public void onStateChanged(DealingFixedPriceMaster.State newState) {
            FLog.v(TAG, "fixed master state changed to " + newState);
            switch (newState) {
              case PRICE_REQUEST_SENT_MAY_CANCEL:
                sendEvent(new FixedPriceDealEvents.Out.MayCancel());
                break;
              case PRICE_RECEIVED:
                XmlFixPrice xmlFixPrice = mDealingFixedPriceMaster
                    .getResponse(XmlFixPrice.class);
                // Only the mid price is forwarded; validTime from the same packet sets the
                // progress window.
                sendEvent(new FixedPriceDealEvents.Out.PriceReceived(xmlFixPrice.mid));
                mPriceValidTimeUpdater
                    .setUserData(new ValidTimeInfo(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + xmlFixPrice.validTime));
                mPriceValidTimeUpdater.start();
                break;
              case REJECTED:
                mPriceValidTimeUpdater.stop();
                XmlRejectMessage rejectMessage = mDealingFixedPriceMaster
                    .getResponse(XmlRejectMessage.class);
                sendEvent(new FixedPriceDealEvents.Out.Reject(rejectMessage.message,
                    rejectMessage.errorId));
                break;
              case DEAL_COMPLETED:
                mPriceValidTimeUpdater.stop();
                NtDealerExecuted ntDealerExecuted = mDealingFixedPriceMaster
                    .getResponse(NtDealerExecuted.class);
                PositionDL positionDL = parsePosition(ntDealerExecuted,
                        mDealingFixedPriceMaster.getTargetPositionStatus());
                sendEvent(new FixedPriceDealEvents.Out.DealCompleted(positionDL));
                break;
              case NOT_WORK:
                mPriceValidTimeUpdater.stop();
                NtNotWorkTime ntNotWorkTime = mDealingFixedPriceMaster.getResponse(NtNotWorkTime.class);
                sendEvent(new NotWorkTimeEvent.OnDeal(ntNotWorkTime.description));
                break;
              case RESTORE_EXPIRE:
                sendEvent(new DealTimeExpireOfflineEvent());
                break;
              default:
                break;
            }
          }
        }
    );
    mDealingFixedPriceMaster.init(this);
  }

  /**
   * Combines the dealer's login id with the real server's user, tariff and skill data; every one
   * of these responses must be present.
   */
  private UserInfoDL parseUser(NtLoginAcceptEx ntLoginAcceptEx, XmlUserInfo xmlUserInfo,
                               NtTariffName ntTariffName, XmlSkillLevelInfo xmlSkillLevelInfo) {

    UserInfoDL result = new UserInfoDL();
    result.userId = ntLoginAcceptEx.loginId;
    result.deposit = xmlUserInfo.deposit;
    result.login = xmlUserInfo.login;
    result.tariffNameLabel = StringUtils.capitalize(ntTariffName.tariffName);
    result.tariffName = parseTariffName(ntTariffName);
    result.tariffType = parseTariffType(xmlUserInfo);


    // The server's skill level is one-based and maps to the enum constant at index level minus
    // one: level 1 gives the first constant and level 3 gives the third.
    result.skillLevel = TRADER_SKILL_LEVEL.values()[xmlSkillLevelInfo.skillLevel - 1];

    return result;
  }

  private long parseLevel1(XmlMarginCalculateConfig xmlMarginCalculateConfig) {
    // level1 is the upper bound of the first margin interval truncated to a long, for example
    // 2000.9 gives 2000; the config must hold at least one interval.
    return (long) xmlMarginCalculateConfig.intervalList.get(0).rangeTo;
  }


  private List<InstrumentDL> parseInstruments(XmlInstruments xmlInstruments,
                                              XmlMarginCalculateConfig xmlMarginCalculateConfig) {
    List<InstrumentDL> resultInstrumentDLs = new ArrayList<InstrumentDL>();

    //prepare leverages intervals

    int countMarginIntervals = xmlMarginCalculateConfig.intervalList.size();
    // Each margin interval lists the instruments it applies to, with their margin and leverage;
    // this map turns that into one list per instrId, holding one LeverageInterval for every
    // interval that names the instrument.
    Map<Integer, List<LeverageInterval>> intervals = new HashMap<Integer, List<LeverageInterval>>();
    for (int i = 0; i < countMarginIntervals; i++) {
      double start = xmlMarginCalculateConfig.intervalList.get(i).rangeOf;
      double end = xmlMarginCalculateConfig.intervalList.get(i).rangeTo;

      for (XmlMarginCalculateConfig.InstrumentItem instrumentItem : xmlMarginCalculateConfig.intervalList.get(i).instrumentList) {
        List<LeverageInterval> instrumentIntervals = intervals.get(instrumentItem.instrId);
        if (instrumentIntervals == null) {
          instrumentIntervals = new ArrayList<LeverageInterval>();
        }
        instrumentIntervals.add(new LeverageInterval(start, end, instrumentItem.marginRequirement,
                instrumentItem.leverage));
        intervals.put(instrumentItem.instrId, instrumentIntervals);
      }
    }

    Comparator<LeverageInterval> comparator = new Comparator<LeverageInterval>() {
      @Override
      public int compare(LeverageInterval o, LeverageInterval o2) {
        // The difference of the starts is truncated to an int, so starts less than 1 apart compare
        // as equal; Collections.sort is stable and keeps such entries in their config order.
        return (int) (o.start - o2.start);
      }
    };


    for (XmlInstruments.InstrumentItem item : xmlInstruments.instruments) {
      InstrumentDL instrumentDL = new InstrumentDL();

      instrumentDL.name = item.name;
      instrumentDL.crossQuote = item.crossQuote;

      // The number of digits is log10 of the divider truncated to an int: a divider of 100000
      // gives 5 and 1000 gives 3.
      instrumentDL.numberOfDecimalDigits = (int) Math.log10(item.divider);

      // Protocol integer flags become booleans when they are greater than zero.
      instrumentDL.isReverse = item.reverse > 0;
      instrumentDL.instrId = item.instrId;

      instrumentDL.baseVal = item.baseVal;
      instrumentDL.quoteVal = item.quoteVal;

      instrumentDL.alias = item.alias;
      instrumentDL.units = item.units;

      instrumentDL.minLot = item.minLot;
      instrumentDL.maxLot = item.maxLot;
      instrumentDL.maxLotDeal = item.maxLotDeal;
      instrumentDL.stepLot = item.stepLot;
      instrumentDL.commission = item.commiss;
      instrumentDL.minLimitPL = item.minLimitPL;

      instrumentDL.useLeverage = item.useLeverage > 0;

      List<LeverageInterval> instrumentInterval = intervals.get(instrumentDL.instrId);
      // The sorted list is the same object held in the map, and is stored on the instrument as it
      // is.
      Collections.sort(instrumentInterval, comparator);
      instrumentDL.leverages = instrumentInterval;

      resultInstrumentDLs.add(instrumentDL);
    }

    return resultInstrumentDLs;
  }


  private List<PositionDL> parsePositions(XmlPositions xmlPositions,
                                          Collection<InstrumentDL> instrumentDLs) {
    List<PositionDL> resultPositionDLs = new ArrayList<PositionDL>();

    for (XmlPositions.Position p : xmlPositions.positions) {
      PositionDL positionDL = new PositionDL();


      // Each position links to its instrument by id from the list passed in, so the instruments
      // must be parsed first.
      positionDL.instrumentDL = InstrumentDL.findInstrumentById(instrumentDLs, p.instrumentId);

      // The integer price is scaled by ten to the minus numDigits and rounded half-up to that
      // scale: price 123456 with numDigits 3 gives 123.456.
      positionDL.price = new BigDecimal(p.price * Math.pow(10, -p.numDigits))
        .setScale(p.numDigits, RoundingMode.HALF_UP);

      positionDL.lot = Math.abs(p.lot);
      // The lot sign gives the direction and the stored lot is its absolute value: -3 gives a
      // SHORT position of 3, and a lot of 0 is also SHORT.
      positionDL.type = p.lot > 0 ? PositionType.LONG : PositionType.SHORT;

      positionDL.status = parsePositionStatus(p);

      positionDL.hasTakeProfit = p.limitTP > 0;
      // Limits arrive in hundredths: limitTP 2550 gives 25.50, and the flag is set only when the
      // value is positive.
      positionDL.takeProfitVolume = new BigDecimal(p.limitTP * 0.01).setScale(2, RoundingMode.HALF_UP);

      positionDL.hasStopLoss = p.limitSL > 0;
      positionDL.stopLossVolume = new BigDecimal(p.limitSL * 0.01).setScale(2, RoundingMode.HALF_UP);

      positionDL.closedDate = p.closedDate;
      positionDL.closedId = p.closedId;
      positionDL.dateLastChange = p.dateLastChange;

      // Money fields are rounded half-up to two decimals.
      positionDL.fixedPL = new BigDecimal(p.fixedPL).setScale(2, RoundingMode.HALF_UP);
      positionDL.closedPL = new BigDecimal(p.closedPL).setScale(2, RoundingMode.HALF_UP);

      positionDL.returnCommission = new BigDecimal(p.commission).setScale(2, RoundingMode.HALF_UP);
      positionDL.summaryCommission = new BigDecimal(p.sumCommiss).setScale(2, RoundingMode.HALF_UP);
      positionDL.summarySwapCommission = new BigDecimal(p.sumSwapCommiss).setScale(2, RoundingMode.HALF_UP);

      resultPositionDLs.add(positionDL);
    }

    return resultPositionDLs;
  }

  private PositionDL parsePosition(NtDealerExecuted ntDealerExecuted, PositionStatus status) {
    PositionDL positionDL = new PositionDL();

    // Uses the instruments stored in DataContext, so this works only after a login has set them.
    positionDL.instrumentDL = InstrumentDL.
        findInstrumentById(mDataContext.getInstruments(), ntDealerExecuted.instrumentId);
    positionDL.lot = Math.abs(ntDealerExecuted.lot);
    positionDL.hasStopLoss = ntDealerExecuted.isSetSL;
    positionDL.hasTakeProfit = ntDealerExecuted.isSetTP;
    positionDL.stopLossVolume = ForexProtocolUtils.limitFromLong(ntDealerExecuted.limitSL);
    positionDL.takeProfitVolume = ForexProtocolUtils.limitFromLong(ntDealerExecuted.limitTP);
    positionDL.summaryCommission = ForexAlgorithmUtils.roundToBigDecimal(ntDealerExecuted.commission, 2);
    positionDL.returnCommission = ForexAlgorithmUtils.roundToBigDecimal(ntDealerExecuted.returnCommission, 2);
    // A new deal has no swap yet, so the swap total starts at 0.00 with two decimals.
    positionDL.summarySwapCommission = new BigDecimal("0.00");
    positionDL.status = status;
    positionDL.type = ForexProtocolUtils.lotWithSignToType(ntDealerExecuted.lot);
    positionDL.price = ForexProtocolUtils.rateToPrice(ntDealerExecuted.rate, positionDL.instrumentDL);
    // The close date is the device's current time when the execution arrives, and closedId is 0.
    positionDL.closedDate = new Date();
    positionDL.closedPL = ForexAlgorithmUtils.roundToBigDecimal(ntDealerExecuted.PL, 2);
    positionDL.closedId = 0;

    // The closing rate is the raw rate times the instrument's tick value, rounded to its number of
    // decimal digits.
    positionDL.closedRate = ForexAlgorithmUtils.roundToBigDecimal(ntDealerExecuted.rate * positionDL.instrumentDL.getOneTickValue(),
            positionDL.instrumentDL.numberOfDecimalDigits);

    return positionDL;
  }

  private OptionsDL parseOptions(NtQuoteType ntQuoteType, NtInitControl ntInitControl,
                                 XmlUserInfo xmlUserInfo, NtTraderOptions traderOptions) {

    OptionsDL optionsDL = new OptionsDL();
    // A quote type of 1 means instant execution; any other value means quote request.
    optionsDL.quoteType = ntQuoteType.quoteType == 1 ? OptionsDL.QuoteType.INSTANT_EXECUTION :
            OptionsDL.QuoteType.QUOTE_REQUEST;
    optionsDL.marketRange = ntQuoteType.marketRange;
    optionsDL.minRange = ntQuoteType.minRange;
    optionsDL.maxRange = ntQuoteType.maxRange;

    optionsDL.btnCancelInstantMs = ntInitControl.btnCancelInstantMs;
    optionsDL.marginCallLevel = xmlUserInfo.marginCallLevel;

    // The trader options are copied from the real server's response as they are.
    optionsDL.traderOptions = traderOptions.options;

    return optionsDL;
  }

  private PositionStatus parsePositionStatus(XmlPositions.Position p) {
    // A closedId of 0 or less means open; for a closed position take profit is checked before stop
    // loss, so a position with both flags set counts as take profit, and one with neither counts
    // as stop out.
    return p.closedId <= 0 ? PositionStatus.OPEN :
        p.hitTP ? PositionStatus.CLOSED_BY_TAKE_PROFIT :
            p.hitSL ? PositionStatus.CLOSED_BY_STOP_LOSS :
                PositionStatus.CLOSED_BY_STOP_OUT;
  }

  private TariffName parseTariffName(NtTariffName ntTariffName) {
    TariffName result;
    // Ids that differ only in the first digit map to the same tariff name; 206 has no counterpart,
    // and any other id gives TARIFF_UNKNOWN.
    switch (ntTariffName.tariffID) {
      case 101:
      case 201:
        result = TariffName.TARIFF_MICRO;
        break;
      case 102:
      case 202:
        result = TariffName.TARIFF_SILVER;
        break;
      case 103:
      case 203:
        result = TariffName.TARIFF_GOLD;
        break;
      case 104:
      case 204:
        result = TariffName.TARIFF_PLATINUM;
        break;
      case 105:
      case 205:
        result = TariffName.TARIFF_DIAMOND;
        break;
      case 206:
        result = TariffName.TARIFF_EXCLUSIVE;
        break;
      default:
        result = TariffName.TARIFF_UNKNOWN;
        break;
    }
    return result;
  }

  private TariffType parseTariffType(XmlUserInfo xmlUserInfo) {
    TariffType tariffType;

    // Virtual and contest accounts count as demo, real and prize accounts count as real, and any
    // other type is unknown.
    switch (xmlUserInfo.typeAccount) {
      case XmlUserInfo.TYPE_ACCOUNT_BVI_VIRTUAL:
      case XmlUserInfo.TYPE_ACCOUNT_BVI_CONTEST:
      case XmlUserInfo.TYPE_ACCOUNT_FCFC_VIRTUAL:
      case XmlUserInfo.TYPE_ACCOUNT_FCFC_CONTEST:
        tariffType = TariffType.TARIFF_DEMO;
        break;
      case XmlUserInfo.TYPE_ACCOUNT_BVI_REAL:
      case XmlUserInfo.TYPE_ACCOUNT_BVI_PRIZE:
      case XmlUserInfo.TYPE_ACCOUNT_FCFC_REAL:
      case XmlUserInfo.TYPE_ACCOUNT_FCFC_PRIZE:
        tariffType = TariffType.TARIFF_REAL;
        break;
      default:
        tariffType = TariffType.TARIFF_UNKNOWN;
        break;
    }

    return tariffType;
  }

  private ServerInfo parseServerInfo(NtServerVersionInfo dealerVersion,
                                     NtServerVersionInfo realVersion) {

    // Reusing the stored ServerInfo keeps the IPs and connection flags of an earlier session while
    // the build numbers are replaced.
    ServerInfo result = mDataContext.getServerInfo();
    if (result == null) {
      result = new ServerInfo();
    }

    result.dealerInfo.infoBuildItem = new ServerInfoItem.ServerInfoBuildItem(dealerVersion.major,
            dealerVersion.minor, dealerVersion.release, dealerVersion.build);

    result.realInfo.infoBuildItem = new ServerInfoItem.ServerInfoBuildItem(realVersion.major,
            realVersion.minor, realVersion.release, realVersion.build);

    return result;
  }

  private NtPlatformInformation generatePlatformInformation() {
    // Describes the device to the server: display size, OS with its version, app name with version
    // name and code, form factor and installation id.
    NtPlatformInformation.Text text = new NtPlatformInformation.Text();
    int w = AndroidUtils.getDefaultDisplayWidth(this);
    int h = AndroidUtils.getDefaultDisplayHeight(this);
    text.desktopResolution = new NtPlatformInformation.DesktopResolution(w, h);
    text.os = OSString();
    text.osExtension = text.os + " " + AndroidUtils.getSystemVersion();
    text.terminal = AndroidUtils.getAppName(this);
    text.terminalExtension = text.terminal + " " + AndroidUtils.getAppVersionName(this) + " (" +
        AndroidUtils.getAppVersionCode(this) + ")";
    text.formFactor = FormFactor();
    text.uid = AndroidUtils.installationId(this);
    return new NtPlatformInformation(0, text);
  }

  public static String OSString() {
    return "Android";
  }

  public static String FormFactor() {
    return "phone";
  }

  private int generateLocaleInformation() {
    String languageMarker = getResources().getString(R.string.language_marker);
    // Falls back to 2 when the language marker resource is not an integer.
    int localeInfo = 2;
    try {
      localeInfo = Integer.parseInt(languageMarker);
    } catch (Exception ignored) {
    }
    return localeInfo;
  }

  private void logReceivingEvent(Object object) {
    FLog.v(TAG, "receiving event " + object);
  }

  private void doIfConnected(Runnable runnable) {
    // Uses the login master's own view of the connection; the runnable runs on the calling thread.
    if (mDealingLoginMaster.isConnected()) {
      runnable.run();
    }
    else {
      sendEvent(new NotConnectedToDealingEvent());
    }
  }

  private void autoCloseAnalyze(Collection<PositionDL> positionDLs, boolean fromOnline) {
    // Positions already in queued batches are skipped, so a list pushed again does not queue the
    // same closure twice; open positions fall through the switch and are ignored.
    Set<PositionDL> unknownPositionDLs = autoCloseSelectOnlyUnknownPositions(positionDLs);

    List<PositionDL> autoClosedBySLTPList = new ArrayList<PositionDL>();
    List<PositionDL> autoClosedByStopOutList = new ArrayList<PositionDL>();

    for (PositionDL positionDL : unknownPositionDLs) {
      switch (positionDL.status) {
        case CLOSED_BY_TAKE_PROFIT:
        case CLOSED_BY_STOP_LOSS:
          autoClosedBySLTPList.add(positionDL);
          break;
        case CLOSED_BY_STOP_OUT:
          autoClosedByStopOutList.add(positionDL);
          break;
      }
    }

    // At most two batches are added per call, limit closures before stop-outs. For example, one
    // take-profit, one stop-loss and one stop-out position that are not yet known give a
    // CLOSED_BY_LIMITATION batch of two followed by a CLOSED_BY_STOP_OUT batch of one.
    if (autoClosedBySLTPList.size() > 0) {
      PositionsAutoClosedEvents.Out.PositionsAutoClosed positionsAutoClosed =
              new PositionsAutoClosedEvents.Out.PositionsAutoClosed(
                      autoClosedBySLTPList,
                      fromOnline,
                      PositionsAutoClosedEvents.ReasonOfClosing.CLOSED_BY_LIMITATION);
      mPositionsAutoClosedEventsQueue.add(positionsAutoClosed);
    }

    if (autoClosedByStopOutList.size() > 0) {
      PositionsAutoClosedEvents.Out.PositionsAutoClosed positionsAutoClosed =
              new PositionsAutoClosedEvents.Out.PositionsAutoClosed(
                      autoClosedByStopOutList,
                      fromOnline,
                      PositionsAutoClosedEvents.ReasonOfClosing.CLOSED_BY_STOP_OUT);
      mPositionsAutoClosedEventsQueue.add(positionsAutoClosed);
    }

    // Online data polls the head and posts it at once; login data only peeks, so the head stays
    // queued for late subscribers and for confirmation.
    if (fromOnline) {
      autoCloseSafeNotify();
    } else {
      autoCloseAfterSleepNotify();
    }
  }

  private void autoCloseAfterSleepNotify() {
    // Posts the head without removing it; an empty queue posts nothing.
    if (mPositionsAutoClosedEventsQueue.size() > 0) {
      PositionsAutoClosedEvents.Out.PositionsAutoClosed positionsAutoClosed = mPositionsAutoClosedEventsQueue.peek();
      sendEvent(positionsAutoClosed);
    }
  }

  private Set<PositionDL> autoCloseSelectOnlyUnknownPositions(Collection<PositionDL> positionDLs) {
    Set<PositionDL> known = autoCloseGetKnownPositions();

    Set<PositionDL> result = new HashSet<PositionDL>();
    for (PositionDL positionDL : positionDLs) {
      // Relies on PositionDL equality and hash code to decide whether a position is already known.
      if (!known.contains(positionDL)) {
        result.add(positionDL);
      }
    }
    return result;
  }

  private Set<PositionDL> autoCloseGetKnownPositions() {
    Set<PositionDL> positions = new HashSet<PositionDL>();
    // Collects every position in every queued batch, including the head that is waiting for
    // confirmation.
    for (PositionsAutoClosedEvents.Out.PositionsAutoClosed positionsAutoClosed : mPositionsAutoClosedEventsQueue) {
      positions.addAll(positionsAutoClosed.positionsDL);
    }
    return positions;
  }

  private void autoCloseSafeNotify() {
    if (mPositionsAutoClosedEventsQueue.size() > 0) {
      // poll removes the batch as it is sent, so it is not handed out by the producer afterwards.
      PositionsAutoClosedEvents.Out.PositionsAutoClosed positionsAutoClosed = mPositionsAutoClosedEventsQueue.poll();
      sendEvent(positionsAutoClosed);
    }
  }

  private void sendEvent(Object event) {
    FLog.v(TAG, "sending event " + event);
    mBus.post(event);
  }

  private final SmartUpdater mRequoteValidTimeUpdater = new SmartUpdater(100) {
    @Override
    protected void onUpdate() {
      ValidTimeInfo validTimeInfo = (ValidTimeInfo) getUserData();
      long now = SystemClock.uptimeMillis();
      // Steps left are the remaining fraction of the window times 20, rounded up, and progress is
      // 20 minus that. With a 5000 ms window and 1000 ms passed, ceil(20 * 0.8) = 16, so progress
      // is 4 of 20. Past the deadline the value can drop below zero, for example ceil(-1.2) = -1,
      // which gives progress 21.
      int value = (int) (Math.ceil(stepCount * ((validTimeInfo.validUntilTimeMs - now) /
              (double) (validTimeInfo.validUntilTimeMs - validTimeInfo.validFromTimeMs))));
      sendEvent(new InstantDealEvents.Out.RequoteValidProgress(stepCount, stepCount - value));
    }

    // A final int with a constant initializer is a compile-time constant, so onUpdate sees 20 even
    // though the field is declared after it.
    private final int stepCount = 20;
  };

  private final SmartUpdater mPriceValidTimeUpdater = new SmartUpdater(100) {
    @Override
    protected void onUpdate() {
      ValidTimeInfo validTimeInfo = (ValidTimeInfo) getUserData();
      long now = SystemClock.uptimeMillis();
      // Same calculation as the requote updater, over the window taken from the fixed price's
      // validTime.
      int value = (int) (Math.ceil(stepCount * ((validTimeInfo.validUntilTimeMs - now) /
              (double) (validTimeInfo.validUntilTimeMs - validTimeInfo.validFromTimeMs))));
      sendEvent(new FixedPriceDealEvents.Out.PriceValidProgress(stepCount, stepCount - value));
    }

    private final int stepCount = 20;
  };

  private final SmartUpdater mPingUpdater = new SmartUpdater(15000) {
    @Override
    protected void onUpdate() {
      // Checks the connection before every tick, so a tick that comes after a disconnect sends
      // nothing.
      if (mDealingLoginMaster.isConnected()) {
        mDealerConnection.sendRequest(ping);
        mRealConnection.sendRequest(ping);
      }
    }
    // One NtPing instance is reused for every ping on both connections.
    private final NtPing ping = new NtPing();
  };

  /**
   * Has no members; onBind returns one shared instance of it.
   */
  public class LocalBinder extends Binder {
  }
}

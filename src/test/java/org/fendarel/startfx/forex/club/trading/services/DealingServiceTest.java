package org.fendarel.startfx.forex.club.trading.services;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.app.events.AccountRefundingEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangeDemoDepositEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangeLimitationEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangePasswordEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangeQuoteTypeEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ConnectionLostEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.DealingLoginEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.FixedPriceDealEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.InstantDealEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.LoginInOtherTerminalEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.NotWorkTimeEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.PositionsAutoClosedEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ReportsEvents;
import org.fendarel.startfx.forex.club.trading.app.events.other.ChangeLevelEvents;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.OperationPreferences;
import org.fendarel.startfx.forex.club.trading.model.PAYMENT_METHOD;
import org.fendarel.startfx.forex.club.trading.model.dealing.DealParametersDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.LimitParametersDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.OptionsDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.ReportParametersDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.TRADER_SKILL_LEVEL;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentFieldRT;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingConnection;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingResponseListener;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BasePacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.common.TransportPacket;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtCancelProcess;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtDealerExecuted;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtInstantExecuteProcessed;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.NtRequote;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.dealer.XmlFixPrice;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.NtLoginMD;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real.XmlRejectMessage;
import org.fendarel.startfx.forex.club.trading.stubs.DealingServer;
import org.fendarel.startfx.forex.club.trading.stubs.Market;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.fendarel.startfx.forex.club.trading.app.StubSession.waitFor;

/**
 * Each dealing job through DealingService against the stand-in dealing server: the test posts the
 * events the screens post and checks the events and the DataContext the screens read, and the
 * server's account.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class DealingServiceTest {

    private static final String DEMO = DealingServer.DEMO_LOGIN;
    private static final Market.Instrument EUR = Market.find("EUR");

    private DealingServer mServer;
    private Events mEvents;
    /**
     * The same DataContext instance the screens read, so the service's updates show here.
     */
    private final DataContext mData = DataContext.getInstance();

    /** The events of the dealing jobs that the screens subscribe to. */
    public static class Events extends StubSession.Recorder {
        @Subscribe public void on(InstantDealEvents.Out.DealCompleted e) { record(e); }
        @Subscribe public void on(InstantDealEvents.Out.Requote e) { record(e); }
        @Subscribe public void on(InstantDealEvents.Out.RequoteValidProgress e) { record(e); }
        @Subscribe public void on(InstantDealEvents.Out.Reject e) { record(e); }
        @Subscribe public void on(FixedPriceDealEvents.Out.PriceReceived e) { record(e); }
        @Subscribe public void on(FixedPriceDealEvents.Out.DealCompleted e) { record(e); }
        @Subscribe public void on(FixedPriceDealEvents.Out.Reject e) { record(e); }
        @Subscribe public void on(ChangeLimitationEvents.Out.Successful e) { record(e); }
        @Subscribe public void on(ChangeQuoteTypeEvents.Out.Successful e) { record(e); }
        @Subscribe public void on(ChangeQuoteTypeEvents.Out.Reject e) { record(e); }
        @Subscribe public void on(ReportsEvents.Out.Successful e) { record(e); }
        @Subscribe public void on(ChangePasswordEvents.Out.Successful e) { record(e); }
        @Subscribe public void on(ChangePasswordEvents.Out.Reject e) { record(e); }
        @Subscribe public void on(ChangeDemoDepositEvent.Out.Successful e) { record(e); }
        @Subscribe public void on(ChangeLevelEvents.Out.Successful e) { record(e); }
        @Subscribe public void on(ChangeLevelEvents.Out.Reject e) { record(e); }
        @Subscribe public void on(ChangeDemoDepositEvent.Out.Reject e) { record(e); }
        @Subscribe public void on(ReportsEvents.Out.Reject e) { record(e); }
        @Subscribe public void on(AccountRefundingEvent.Out.PaymentUrl e) { record(e); }
        @Subscribe public void on(PositionsAutoClosedEvents.Out.PositionsAutoClosed e) { record(e); }
        @Subscribe public void on(NotWorkTimeEvent.OnStart e) { record(e); }
        @Subscribe public void on(NotWorkTimeEvent.OnDeal e) { record(e); }
        @Subscribe public void on(LoginInOtherTerminalEvent e) { record(e); }
        @Subscribe public void on(DealingLoginEvents.Out.Blocked e) { record(e); }
        @Subscribe public void on(ConnectionLostEvent e) { record(e); }
        @Subscribe public void on(DealingLoginEvents.Out.LoggedIn e) { record(e); }
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port. Logins use getPort, so they reach this server.
        mServer = new DealingServer(0);
        mServer.start();
        mEvents = new Events();
    }

    @After
    public void tearDown() {
        // The bus is shared by every test. A recorder left registered would also record the next
        // test's events.
        mEvents.unregister();
        mServer.stop();
    }

    /**
     * Registers only after the session is up. blockedAccountCannotLogIn registers before posting
     * its login because the Blocked answer comes during the login itself.
     */
    private void login(String login, String password) {
        StubSession.loginDealing(mServer.getPort(), login, password);
        mEvents.register();
    }

    private InstrumentDL eurDL() {
        return mData.getInstrument("EUR");
    }

    private static DealParametersDL deal(InstrumentDL instrument, long lot, PositionDL.PositionType type) {
        DealParametersDL deal = new DealParametersDL();
        deal.instrumentDL = instrument;
        deal.lot = lot;
        deal.positionType = type;
        return deal;
    }

    /**
     * The field is always BID, also when the price is an ask.
     */
    private static QuoteTickRT tick(Market.Instrument instrument, long time, BigDecimal price) {
        return new QuoteTickRT(instrument.name, InstrumentFieldRT.BID, new Date(time), price);
    }

    /** The market's quote now: the ask for buying, the bid for selling. */
    private static QuoteTickRT quote(Market.Instrument instrument, boolean ask) {
        // The market price depends on the time, so the price is taken at the same instant the tick
        // is stamped with.
        long now = System.currentTimeMillis();
        return tick(instrument, now, ask ? instrument.ask(now) : instrument.bid(now));
    }

    /**
     * A quote the server takes without a requote (within 4 ticks of the market), preferably one
     * whose price / tick truncated to int is wrong (149.513 / 0.001 gives 149512), so that the
     * test shows the deal goes at the price the user saw.
     */
    private static QuoteTickRT awkwardQuote(Market.Instrument instrument, boolean ask) {
        QuoteTickRT market = quote(instrument, ask);
        // Nearest prices first: the market quote itself, then 1 to 4 ticks below and above.
        for (int k : new int[]{0, -1, 1, -2, 2, -3, 3, -4, 4}) {
            BigDecimal price = market.value.add(instrument.tick().multiply(BigDecimal.valueOf(k)));
            // The check holds only when the price's scale equals the instrument's digits. Example:
            // 149.513 has unscaled value 149513, while 149.513 / 0.001 as a double truncates to
            // 149512.
            if ((int) (price.doubleValue() / Math.pow(10, -instrument.digits)) != price.unscaledValue().intValue()) {
                return tick(instrument, market.time.getTime(), price);
            }
        }
        // No awkward price within 4 ticks: the plain market quote is used. The deal still goes
        // through, but the truncation case goes unexercised.
        return market;
    }

    /** Waits until the position list the screens read has an open position on EUR, or none. */
    private PositionDL awaitOpenEur(boolean open) {
        // The event can come before the position list is updated, so the list is polled
        // separately.
        waitFor("open EUR position " + open, () -> (mData.getOpenPositionForInstrument(eurDL()) != null) == open);
        return mData.getOpenPositionForInstrument(eurDL());
    }

    private void awaitDepositMatchesServer() {
        // Exact equality holds because the client's deposit is meant to be the server's balance as
        // sent, with no arithmetic on the way.
        waitFor("the deposit of the server", () -> mData.getUserInfo().deposit == mServer.getBalance(DEMO));
    }

    /** Buys lot EUR at market through the instant job. */
    private PositionDL buyEurInstant(DealParametersDL deal) {
        BusProvider.getInstance().post(new InstantDealEvents.In.Open(deal, quote(EUR, true)));
        // DealCompleted comes first; the open position follows in DataContext.
        mEvents.await(InstantDealEvents.Out.DealCompleted.class);
        return awaitOpenEur(true);
    }

    @Test
    public void loginLoadsAccountInstrumentsAndOptions() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        Assert.assertEquals(DEMO, mData.getUserInfo().login);
        Assert.assertEquals(DealingServer.DEFAULT_BALANCE, mData.getUserInfo().deposit, 0);
        Assert.assertEquals(TRADER_SKILL_LEVEL.values()[0], mData.getUserInfo().skillLevel);
        Assert.assertEquals(Market.INSTRUMENTS.size(), mData.getInstruments().size());
        // EUR is quoted to 5 digits, so one tick is 0.00001.
        Assert.assertEquals(5, eurDL().numberOfDecimalDigits);
        Assert.assertEquals(OptionsDL.QuoteType.INSTANT_EXECUTION, mData.getOptions().quoteType);
        Assert.assertTrue(mData.getOpenPositions().isEmpty());
        Assert.assertFalse(mData.isEmpty());
    }

    @Test
    public void instantOpenGoesAtTheQuotedPrice() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        Market.Instrument jpy = Market.find("JPY");
        InstrumentDL jpyDL = mData.getInstrument("JPY");
        QuoteTickRT quote = awkwardQuote(jpy, true);
        BigDecimal price = quote.value;
        BusProvider.getInstance().post(new InstantDealEvents.In.Open(deal(jpyDL, 10000, PositionDL.PositionType.LONG), quote));

        InstantDealEvents.Out.DealCompleted done = mEvents.await(InstantDealEvents.Out.DealCompleted.class);
        Assert.assertEquals(price, done.positionDL.price);
        Assert.assertEquals(10000, done.positionDL.lot);
        Assert.assertEquals(PositionDL.PositionStatus.OPEN, done.positionDL.status);
        waitFor("the open JPY position", () -> mData.getOpenPositionForInstrument(jpyDL) != null);
        PositionDL open = mData.getOpenPositionForInstrument(jpyDL);
        Assert.assertEquals(PositionDL.PositionType.LONG, open.type);
        Assert.assertEquals(price, open.price);
        Assert.assertEquals(10000, mServer.getPositionLot(DEMO, jpy.id));
        awaitDepositMatchesServer();
        // One commission: 0.20 for lot 10000, which matches the 0.40 for lot 20000 in the close
        // test.
        Assert.assertEquals(DealingServer.DEFAULT_BALANCE - 0.2, mData.getUserInfo().deposit, 1e-9);
    }

    @Test
    public void instantCloseGoesAtTheQuotedPriceAndBooksTheResult() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        Market.Instrument jpy = Market.find("JPY");
        InstrumentDL jpyDL = mData.getInstrument("JPY");
        BusProvider.getInstance().post(new InstantDealEvents.In.Open(deal(jpyDL, 20000, PositionDL.PositionType.SHORT),
                quote(jpy, false)));
        mEvents.await(InstantDealEvents.Out.DealCompleted.class);
        waitFor("the open JPY position", () -> mData.getOpenPositionForInstrument(jpyDL) != null);
        // Clears the open's DealCompleted so that the await below sees only the close's.
        mEvents.clear();

        QuoteTickRT quote = awkwardQuote(jpy, true);
        BigDecimal price = quote.value;
        BusProvider.getInstance().post(new InstantDealEvents.In.Close(jpyDL, quote));

        InstantDealEvents.Out.DealCompleted done = mEvents.await(InstantDealEvents.Out.DealCompleted.class);
        Assert.assertEquals(PositionDL.PositionStatus.CLOSED_BY_USER, done.positionDL.status);
        Assert.assertEquals(price, done.positionDL.price);
        Assert.assertEquals(20000, done.positionDL.lot);
        waitFor("no open JPY position", () -> mData.getOpenPositionForInstrument(jpyDL) == null);
        Assert.assertEquals(0, mServer.getPositionLot(DEMO, jpy.id));
        Assert.assertEquals(1, mServer.getClosedCount(DEMO));
        // Two commissions of 0.40 and the result of the round trip.
        double expected = DealingServer.DEFAULT_BALANCE - 0.8 + done.positionDL.closedPL.doubleValue();
        Assert.assertEquals(expected, mServer.getBalance(DEMO), 1e-9);
        awaitDepositMatchesServer();
    }

    @Test
    public void instantRequoteConfirmedGoesAtTheRequotedPrice() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        // 0.00100 is 100 ticks from the ask, far beyond the 4 ticks the server takes without a
        // requote.
        QuoteTickRT farOff = tick(EUR, System.currentTimeMillis(), quote(EUR, true).value.add(new BigDecimal("0.00100")));
        BusProvider.getInstance().post(new InstantDealEvents.In.Open(deal(eurDL(), 10000, PositionDL.PositionType.LONG), farOff));

        InstantDealEvents.Out.Requote requote = mEvents.await(InstantDealEvents.Out.Requote.class);
        // The requote must be within 10 ticks of the ask at this moment; the market keeps moving
        // between the requote and this check.
        Assert.assertTrue(requote.price.subtract(EUR.ask(System.currentTimeMillis())).abs().compareTo(new BigDecimal("0.00010")) < 0);
        BusProvider.getInstance().post(new InstantDealEvents.In.ConfirmRequote());

        InstantDealEvents.Out.DealCompleted done = mEvents.await(InstantDealEvents.Out.DealCompleted.class);
        Assert.assertEquals(requote.price, done.positionDL.price);
        Assert.assertEquals(requote.price, awaitOpenEur(true).price);
    }

    @Test
    public void instantRequoteNotConfirmedIsRejected() {
        // Set before login so the requote expires 300 ms after it is sent, well before the test
        // confirms anything.
        mServer.setRequoteTimeoutMs(300);
        login(DEMO, DealingServer.DEMO_PASSWORD);
        // A price 100 ticks below the market is requoted too, not taken as a bargain.
        QuoteTickRT farOff = tick(EUR, System.currentTimeMillis(), quote(EUR, true).value.subtract(new BigDecimal("0.00100")));
        BusProvider.getInstance().post(new InstantDealEvents.In.Open(deal(eurDL(), 10000, PositionDL.PositionType.LONG), farOff));

        mEvents.await(InstantDealEvents.Out.Requote.class);
        InstantDealEvents.Out.Reject reject = mEvents.await(InstantDealEvents.Out.Reject.class);
        Assert.assertEquals(DealingServer.ERR_REQUOTE_EXPIRED, reject.errorCode);
        Assert.assertEquals(0, mServer.getPositionLot(DEMO, EUR.id));
    }

    @Test
    public void dealBeyondTheMoneyIsRejected() {
        // A balance of 1000 cannot carry a lot of 200000.
        mServer.addAccount("small", "small1", true, 1000);
        login("small", "small1");
        BusProvider.getInstance().post(new InstantDealEvents.In.Open(deal(eurDL(), 200000, PositionDL.PositionType.SHORT),
                quote(EUR, false)));

        InstantDealEvents.Out.Reject reject = mEvents.await(InstantDealEvents.Out.Reject.class);
        Assert.assertEquals(DealingServer.ERR_NO_MONEY, reject.errorCode);
        Assert.assertEquals("Not enough money for this deal", reject.message);
        Assert.assertEquals(0, mServer.getPositionLot("small", EUR.id));
        // The refused deal takes no commission.
        Assert.assertEquals(1000, mServer.getBalance("small"), 0);
    }

    @Test
    public void fixedPriceOpenGoesAtTheQuotedPrice() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        // The server's price is taken somewhere between before and after, and the market moves
        // with time. Either bid is accepted.
        long before = System.currentTimeMillis();
        BusProvider.getInstance().post(new FixedPriceDealEvents.In.Open(deal(eurDL(), 10000, PositionDL.PositionType.SHORT)));

        BigDecimal price = mEvents.await(FixedPriceDealEvents.Out.PriceReceived.class).price;
        long after = System.currentTimeMillis();
        Assert.assertTrue(price + " is a bid of the market",
                price.equals(EUR.bid(before)) || price.equals(EUR.bid(after)));
        BusProvider.getInstance().post(new FixedPriceDealEvents.In.ConfirmPrice());

        FixedPriceDealEvents.Out.DealCompleted done = mEvents.await(FixedPriceDealEvents.Out.DealCompleted.class);
        Assert.assertEquals(price, done.positionDL.price);
        Assert.assertEquals(PositionDL.PositionType.SHORT, awaitOpenEur(true).type);
        // A short lot is held at the server as a negative lot.
        Assert.assertEquals(-10000, mServer.getPositionLot(DEMO, EUR.id));
    }

    @Test
    public void fixedPriceCloseClosesThePosition() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        buyEurInstant(deal(eurDL(), 10000, PositionDL.PositionType.LONG));

        BusProvider.getInstance().post(new FixedPriceDealEvents.In.Close(eurDL()));
        mEvents.await(FixedPriceDealEvents.Out.PriceReceived.class);
        BusProvider.getInstance().post(new FixedPriceDealEvents.In.ConfirmPrice());

        FixedPriceDealEvents.Out.DealCompleted done = mEvents.await(FixedPriceDealEvents.Out.DealCompleted.class);
        Assert.assertEquals(PositionDL.PositionStatus.CLOSED_BY_USER, done.positionDL.status);
        awaitOpenEur(false);
        Assert.assertEquals(0, mServer.getPositionLot(DEMO, EUR.id));
        awaitDepositMatchesServer();
    }

    @Test
    public void fixedPriceNotConfirmedExpires() {
        // Set before login. The price the server sends is valid for 300 ms only, and nothing
        // confirms it.
        mServer.setPriceValidMs(300);
        login(DEMO, DealingServer.DEMO_PASSWORD);
        BusProvider.getInstance().post(new FixedPriceDealEvents.In.Open(deal(eurDL(), 10000, PositionDL.PositionType.LONG)));

        mEvents.await(FixedPriceDealEvents.Out.PriceReceived.class);
        FixedPriceDealEvents.Out.Reject reject = mEvents.await(FixedPriceDealEvents.Out.Reject.class);
        Assert.assertEquals(DealingServer.ERR_PRICE_EXPIRED, reject.errorCode);
        Assert.assertEquals(0, mServer.getPositionLot(DEMO, EUR.id));
    }

    @Test
    public void changeLimitationSetsTakeProfitAndStopLoss() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        PositionDL open = buyEurInstant(deal(eurDL(), 10000, PositionDL.PositionType.LONG));
        LimitParametersDL limits = new LimitParametersDL();
        limits.instrumentDL = open.instrumentDL;
        limits.lot = open.lot;
        limits.price = open.price;
        limits.hasTakeProfit = true;
        limits.takeProfitVolume = new BigDecimal(50);
        limits.hasStopLoss = false;
        // With hasStopLoss false, the -1 is passed on as it is in the event and stored as no stop
        // loss at the server.
        limits.stopLossVolume = new BigDecimal(-1);

        BusProvider.getInstance().post(new ChangeLimitationEvents.In.Change(limits));

        ChangeLimitationEvents.Out.Successful done = mEvents.await(ChangeLimitationEvents.Out.Successful.class);
        // compareTo ignores the scale: 50 and 50.00 compare equal here.
        Assert.assertEquals(0, new BigDecimal(50).compareTo(done.takeProfit));
        Assert.assertEquals(0, new BigDecimal(-1).compareTo(done.stopLoss));
        waitFor("the new take profit in the positions", () -> awaitOpenEur(true).hasTakeProfit);
        // assertEquals on BigDecimal also compares the scale, so the position must hold the take
        // profit as 50.00.
        Assert.assertEquals(new BigDecimal("50.00"), awaitOpenEur(true).takeProfitVolume);
        Assert.assertFalse(awaitOpenEur(true).hasStopLoss);
        // The server keeps no stop loss, which shows as null.
        Assert.assertArrayEquals(new BigDecimal[]{new BigDecimal("50.00"), null}, mServer.getPositionLimits(DEMO, EUR.id));
    }

    @Test
    public void limitHitIsReportedAndConfirmed() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        DealParametersDL deal = deal(eurDL(), 10000, PositionDL.PositionType.LONG);
        // A result of one tick is 0.10: one of the two limits is hit at once.
        deal.hasTakeProfit = true;
        // Both limits are a result of 0.01, below one tick's 0.10, so the first move either way
        // closes the position.
        deal.takeProfitVolume = new BigDecimal("0.01");
        deal.hasStopLoss = true;
        deal.stopLossVolume = new BigDecimal("0.01");
        BusProvider.getInstance().post(new InstantDealEvents.In.Open(deal, quote(EUR, true)));

        PositionsAutoClosedEvents.Out.PositionsAutoClosed closed = mEvents.await(PositionsAutoClosedEvents.Out.PositionsAutoClosed.class);
        Assert.assertTrue(closed.isOnlineChange);
        Assert.assertEquals(PositionsAutoClosedEvents.ReasonOfClosing.CLOSED_BY_LIMITATION, closed.reason);
        PositionDL position = closed.positionsDL.iterator().next();
        // Which limit hit follows from the sign of the result: a profit means take profit, a loss
        // means stop loss.
        Assert.assertEquals(position.closedPL.signum() > 0 ? PositionDL.PositionStatus.CLOSED_BY_TAKE_PROFIT
                : PositionDL.PositionStatus.CLOSED_BY_STOP_LOSS, position.status);
        // The closure stays unconfirmed at the server until the client sends its confirmation
        // below.
        Assert.assertEquals(Collections.singletonList(position.closedId), mServer.getUnconfirmedClosedIds(DEMO));
        awaitOpenEur(false);
        awaitDepositMatchesServer();

        BusProvider.getInstance().post(new PositionsAutoClosedEvents.In.ConfirmPositionsAutoClosed(closed));
        waitFor("NtConfirmMD at the server", () -> mServer.getUnconfirmedClosedIds(DEMO).isEmpty());
    }

    @Test
    public void changeQuoteTypeSwitchesToPriceRequest() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        // A deal refused while the change waits for its answer: the refusal is not the change's.
        BusProvider.getInstance().post(new InstantDealEvents.In.Open(deal(eurDL(), 1500, PositionDL.PositionType.LONG), quote(EUR, true)));
        // Type 0 at the server is QUOTE_REQUEST in the client's options.
        BusProvider.getInstance().post(new ChangeQuoteTypeEvents.In.Change(0, -1));

        mEvents.await(ChangeQuoteTypeEvents.Out.Successful.class);
        Assert.assertEquals(DealingServer.ERR_INVALID_LOT, mEvents.await(InstantDealEvents.Out.Reject.class).errorCode);
        Assert.assertNull(mEvents.last(ChangeQuoteTypeEvents.Out.Reject.class));
        Assert.assertEquals(OptionsDL.QuoteType.QUOTE_REQUEST, mData.getOptions().quoteType);
        Assert.assertEquals(0, mServer.getQuoteType(DEMO));

        // The server refuses range 500 with ERR_INVALID_RANGE and keeps type 0.
        BusProvider.getInstance().post(new ChangeQuoteTypeEvents.In.Change(1, 500));
        Assert.assertEquals(DealingServer.ERR_INVALID_RANGE, mEvents.await(ChangeQuoteTypeEvents.Out.Reject.class).errorCode);
        Assert.assertEquals(0, mServer.getQuoteType(DEMO));
    }

    @Test
    public void reportListsClosedAndOpenPositions() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        buyEurInstant(deal(eurDL(), 10000, PositionDL.PositionType.LONG));
        // Clears the buy's DealCompleted so the await below waits for the close.
        mEvents.clear();
        BusProvider.getInstance().post(new InstantDealEvents.In.Close(eurDL(), quote(EUR, false)));
        mEvents.await(InstantDealEvents.Out.DealCompleted.class);
        // A second buy of 3000 stays open, so the report has one closed and one open row.
        buyEurInstant(deal(eurDL(), 3000, PositionDL.PositionType.LONG));

        String html = requestReport();
        Assert.assertTrue(html, html.startsWith("<html>") && html.endsWith("</html>"));
        Assert.assertTrue(html, html.contains("<td>EUR/USD</td><td>Buy</td><td>10000</td>"));
        Assert.assertTrue(html, html.contains("Closed by the client"));
        Assert.assertTrue(html, html.contains("<td>EUR/USD</td><td>Buy</td><td>3000</td>"));
    }

    @Test
    public void reportDatesGoOutInLatinDigitsWhateverTheLocale() {
        Locale locale = Locale.getDefault();
        // ar-EG formats numbers with Arabic-Indic digits. The \d in the regex below matches only 0
        // to 9, so localized dates fail the match.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            login(DEMO, DealingServer.DEMO_PASSWORD);
            String html = requestReport();
            Assert.assertTrue(html, html.matches("(?s).*Period: \\d{4}-\\d\\d-\\d\\d to \\d{4}-\\d\\d-\\d\\d .*"));
        } finally {
            // The default locale is JVM-wide, so it is restored even when the assertion fails.
            Locale.setDefault(locale);
        }
    }

    /** Asks for the report of yesterday to tomorrow and returns its HTML. */
    private String requestReport() {
        ReportParametersDL parameters = new ReportParametersDL();
        parameters.reportType = ReportParametersDL.ReportType.BY_TIME;
        parameters.reportPeriod = ReportParametersDL.ReportPeriod.PERIOD;
        // Yesterday to tomorrow covers the deals just made whatever the time of day or zone.
        parameters.startDate = Calendar.getInstance();
        parameters.startDate.add(Calendar.DAY_OF_MONTH, -1);
        parameters.endDate = Calendar.getInstance();
        parameters.endDate.add(Calendar.DAY_OF_MONTH, 1);
        BusProvider.getInstance().post(new ReportsEvents.In.Request(parameters));
        return mEvents.await(ReportsEvents.Out.Successful.class).HTMLContent;
    }

    @Test
    public void changePasswordNeedsTheOldOne() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        BusProvider.getInstance().post(new ChangePasswordEvents.In.Request("wrong", "secret1"));
        // A wrong old password is refused and leaves the password as it was.
        Assert.assertEquals(DealingServer.PASSWORD_WRONG_OLD, mEvents.await(ChangePasswordEvents.Out.Reject.class).errorCode);

        BusProvider.getInstance().post(new ChangePasswordEvents.In.Request(DealingServer.DEMO_PASSWORD, "secret1"));
        mEvents.await(ChangePasswordEvents.Out.Successful.class);
        Assert.assertEquals("secret1", mServer.getPassword(DEMO));
    }

    @Test
    public void demoDepositSetsTheBalance() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        BusProvider.getInstance().post(new ChangeDemoDepositEvent.In.Change(25000f));

        mEvents.await(ChangeDemoDepositEvent.Out.Successful.class);
        // The deposit in DataContext follows the server's answer, not the request, so it is
        // polled.
        waitFor("the new deposit", () -> mData.getUserInfo().deposit == 25000);
        Assert.assertEquals(25000, mServer.getBalance(DEMO), 0);
    }

    @Test
    public void changeSkillLevel() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        // Each refusal goes to the request it answers only: a refused level is no refused deposit
        // or report, and a refused deposit is no refused level change.
        BusProvider.getInstance().post(new ChangeLevelEvents.In.ChangeLevel(9));
        Assert.assertEquals(DealingServer.ERR_INVALID_LEVEL, mEvents.await(ChangeLevelEvents.Out.Reject.class).errorCode);
        // The server refuses a deposit of 2e7 with ERR_INVALID_DEPOSIT.
        BusProvider.getInstance().post(new ChangeDemoDepositEvent.In.Change(2e7f));
        BusProvider.getInstance().post(new ChangeLevelEvents.In.ChangeLevel(3));

        mEvents.await(ChangeLevelEvents.Out.Successful.class);
        // Level n is values()[n - 1]: level 3 gives values()[2].
        Assert.assertEquals(TRADER_SKILL_LEVEL.values()[2], mData.getUserInfo().skillLevel);
        Assert.assertEquals(3, mServer.getSkillLevel(DEMO));
        // Exactly one level refusal: the deposit refusal, which came in between, was not also
        // given to the level change.
        Assert.assertEquals(1, mEvents.all(ChangeLevelEvents.Out.Reject.class).size());
        Assert.assertEquals(DealingServer.ERR_INVALID_DEPOSIT, mEvents.all(ChangeDemoDepositEvent.Out.Reject.class).get(0).errorCode);
        Assert.assertEquals(1, mEvents.all(ChangeDemoDepositEvent.Out.Reject.class).size());
        // Neither refusal was taken as a refused report.
        Assert.assertNull(mEvents.last(ReportsEvents.Out.Reject.class));
    }

    @Test
    public void dealerMessageIsAnswered() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        // The client must answer the dealer's message with XmlReceivedMessage carrying this id.
        long id = mServer.sendMessage(DEMO, "Dealer", "Markets close early today");

        waitFor("XmlReceivedMessage at the server", () -> mServer.isMessageConfirmed(DEMO, id));
    }

    @Test
    public void accountFundingGetsAPaymentUrl() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        BusProvider.getInstance().post(new AccountRefundingEvent.In.RequestPaymentUrl(PAYMENT_METHOD.BANK_CARD,
                new BigDecimal("150.00"), "USD", "12345"));

        String url = mEvents.await(AccountRefundingEvent.Out.PaymentUrl.class).PaymentUrl;
        // The first payment on a fresh server gets id 1.
        Assert.assertEquals("http://127.0.0.1:" + mServer.getPort() + "/pay/1", url);
        // BANK_CARD goes to the server as pay_creditcard, and the amount keeps its two decimals.
        Assert.assertArrayEquals(new String[]{DEMO, "pay_creditcard", "150.00", "USD", "12345", "false"}, mServer.getPayment(1));
    }

    @Test
    public void pingGoesToBothConnectionsEvery15Seconds() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        // One NtPing on each of the REAL and DEALER connections.
        waitFor("the first NtPing on REAL and DEALER", () -> mServer.getPingCount(DEMO) == 2);
        // Advances the main looper's clock, so the 15 seconds take no real time.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);

        waitFor("the next NtPing on REAL and DEALER", () -> mServer.getPingCount(DEMO) == 4);
    }

    /** The ping every 15 seconds ends with the service. */
    @Test
    public void pingStopsWhenTheServiceIsDestroyed() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        waitFor("the first NtPing on REAL and DEALER", () -> mServer.getPingCount(DEMO) == 2);
        // Destroys the hosted services.
        ShadowServiceHost.reset();
        // Gives the destroyed service time to finish stopping before its tasks are checked.
        StubSession.idleFor(300);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);

        // Duration.ZERO means the main looper has nothing scheduled.
        Assert.assertEquals("nothing of the destroyed service stays scheduled",
                Duration.ZERO, ShadowLooper.shadowMainLooper().getNextScheduledTaskTime());
    }

    /** A deal sent during a requote's countdown and answered with not-work time ends the countdown. */
    @Test
    public void notWorkTimeOnADealStopsTheRequoteCountdown() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        QuoteTickRT farOff = tick(EUR, System.currentTimeMillis(), quote(EUR, true).value.add(new BigDecimal("0.00100")));
        BusProvider.getInstance().post(new InstantDealEvents.In.Open(deal(eurDL(), 10000, PositionDL.PositionType.LONG), farOff));
        mEvents.await(InstantDealEvents.Out.Requote.class);
        // Waits for one progress update so the countdown is known to be running.
        mEvents.await(InstantDealEvents.Out.RequoteValidProgress.class);
        mServer.setNotWorkTime("The market is closed");
        BusProvider.getInstance().post(new InstantDealEvents.In.Open(deal(eurDL(), 10000, PositionDL.PositionType.LONG),
                quote(EUR, true)));
        mEvents.await(NotWorkTimeEvent.OnDeal.class);
        // Anything recorded from here on was produced after the not-work-time answer.
        mEvents.clear();

        // One second would normally bring more progress updates; none may come.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Assert.assertNull(mEvents.last(InstantDealEvents.Out.RequoteValidProgress.class));
    }

    @Test
    public void notWorkTimeIsShownAtLoginAndOnDeals() {
        mServer.setNotWorkTime("The market is closed");
        login(DEMO, DealingServer.DEMO_PASSWORD);
        Assert.assertEquals("The market is closed", mEvents.last(NotWorkTimeEvent.OnStart.class).message);

        BusProvider.getInstance().post(new InstantDealEvents.In.Open(deal(eurDL(), 10000, PositionDL.PositionType.LONG),
                quote(EUR, true)));
        Assert.assertEquals("The market is closed", mEvents.await(NotWorkTimeEvent.OnDeal.class).message);
        Assert.assertEquals(0, mServer.getPositionLot(DEMO, EUR.id));
    }

    @Test
    public void loginInAnotherTerminalEndsTheSession() throws IOException {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        LoginInOtherTerminalEvent event = loginInAnotherTerminal();
        Assert.assertTrue(event.message, event.message.contains("another terminal"));
    }

    @Test
    public void sessionAfterAReconnectTakesEachPacketOnce() throws IOException {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        // The service reconnects and logs in again on its own.
        mServer.dropConnections();
        mEvents.await(ConnectionLostEvent.class);
        mEvents.await(DealingLoginEvents.Out.LoggedIn.class);

        loginInAnotherTerminal();
        // Only one event: listeners added again on reconnect must not handle the same packet
        // twice.
        Assert.assertEquals(1, mEvents.all(LoginInOtherTerminalEvent.class).size());
    }

    private LoginInOtherTerminalEvent loginInAnotherTerminal() throws IOException {
        // A second login of the same account from another socket makes the server end the app's
        // session.
        Socket other = new Socket("127.0.0.1", mServer.getPort());
        try {
            OutputStream out = other.getOutputStream();
            out.write(new TransportPacket(new NtLoginMD(DealingServer.LOGIN_VERSION, 2, DEMO, DealingServer.DEMO_PASSWORD)).toByteArray());
            out.flush();
            // Waits for the event before the socket is closed in finally.
            return mEvents.await(LoginInOtherTerminalEvent.class);
        } finally {
            other.close();
        }
    }

    @Test
    public void serverGoneIsAConnectionLoss() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        mServer.stop();

        mEvents.await(ConnectionLostEvent.class);
        // After the loss the REAL connection is shown as not connected.
        Assert.assertFalse(mData.getServerInfo().realInfo.isConnected);
    }

    @Test
    public void blockedAccountCannotLogIn() {
        mServer.setBlocked(DEMO, "The account is blocked");
        StubSession.bindDealing(mServer.getPort());
        mEvents.register();
        StubSession.postLogin(DEMO, DealingServer.DEMO_PASSWORD);

        Assert.assertEquals("The account is blocked", mEvents.await(DealingLoginEvents.Out.Blocked.class).message);
        // A blocked login loads no account.
        Assert.assertNull(mData.getUserInfo());
    }

    @Test
    public void finishedDealsLeaveNoOperationToRestore() {
        login(DEMO, DealingServer.DEMO_PASSWORD);
        // Operations are saved while in progress, so a restart can restore them. A finished deal
        // must leave none.
        OperationPreferences saved = OperationPreferences.get(RuntimeEnvironment.getApplication());
        buyEurInstant(deal(eurDL(), 10000, PositionDL.PositionType.LONG));
        Assert.assertNull(saved.getInstOperation());

        BusProvider.getInstance().post(new FixedPriceDealEvents.In.Close(eurDL()));
        mEvents.await(FixedPriceDealEvents.Out.PriceReceived.class);
        BusProvider.getInstance().post(new FixedPriceDealEvents.In.ConfirmPrice());
        mEvents.await(FixedPriceDealEvents.Out.DealCompleted.class);
        Assert.assertNull(saved.getFixOperation());
    }

    /** A dealer connection never opened: it keeps what is sent and hands packets to the listeners. */
    private static class Dealer extends DealingConnection {
        final List<BasePacket> sent = new ArrayList<BasePacket>();
        final Set<DealingResponseListener> listeners = new HashSet<DealingResponseListener>();

        Dealer() {
            super("127.0.0.1", 1);
        }

        @Override public void sendRequest(BasePacket packet) { sent.add(packet); }
        @Override public void addResponseListener(DealingResponseListener l) { listeners.add(l); }
        @Override public void removeResponseListener(DealingResponseListener l) { listeners.remove(l); }

        void receive(BasePacket packet) {
            // Iterates over a copy so that a listener can remove itself in onResponse without a
            // ConcurrentModificationException.
            for (DealingResponseListener listener : new ArrayList<DealingResponseListener>(listeners)) {
                listener.onResponse(packet);
            }
        }
    }

    private static XmlRejectMessage reject() {
        XmlRejectMessage reject = new XmlRejectMessage();
        reject.message = "The deal was canceled";
        return reject;
    }

    /** An instant master started after a restart that left an instant request of process 77 pending. */
    private static DealingInstantMaster restoredInstant(Dealer dealer) {
        // A saved instant operation makes init restore it instead of starting idle.
        OperationPreferences.get(RuntimeEnvironment.getApplication()).saveInstOperation(new OperationPreferences.InstOperation(
                System.currentTimeMillis(), 1, 2000, quote(EUR, true), 5, 77));
        DealingInstantMaster master = new DealingInstantMaster(dealer);
        master.init(RuntimeEnvironment.getApplication());
        Assert.assertEquals(DealingInstantMaster.State.RESTORE, master.getState());
        return master;
    }

    @Test
    public void restoredInstantDealIsCompletedAndAcknowledged() {
        Dealer dealer = new Dealer();
        DealingInstantMaster master = restoredInstant(dealer);
        NtDealerExecuted executed = new NtDealerExecuted();
        executed.processId = 77;
        executed.instrumentId = EUR.id;
        dealer.receive(executed);

        // The restored request completes from the dealer's answer alone.
        Assert.assertEquals(DealingInstantMaster.State.DEAL_COMPLETED, master.getState());
        // The first packet sent acknowledges the execution, with the same process and instrument.
        NtInstantExecuteProcessed processed = (NtInstantExecuteProcessed) dealer.sent.get(0);
        Assert.assertEquals(77, processed.processId);
        Assert.assertEquals(EUR.id, processed.instrId);
        // The completed operation is removed from the saved ones.
        Assert.assertNull(OperationPreferences.get(RuntimeEnvironment.getApplication()).getInstOperation());
    }

    @Test
    public void restoredInstantRequoteIsNotOfferedButRejected() {
        Dealer dealer = new Dealer();
        DealingInstantMaster master = restoredInstant(dealer);
        NtRequote requote = new NtRequote();
        requote.rate = 108000;
        requote.timeoutMs = 5000;
        // A requote for a restored request has no user who saw it, so a confirm must send nothing.
        // This is tried twice, 2.1 seconds apart.
        dealer.receive(requote);
        master.confirmRequote();
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        dealer.receive(requote);
        master.confirmRequote();
        Assert.assertTrue(dealer.sent.toString(), dealer.sent.isEmpty());

        // Only the dealer's reject ends the restored request.
        dealer.receive(reject());
        Assert.assertEquals(DealingInstantMaster.State.REJECTED, master.getState());
    }

    @Test
    public void cancelledInstantDealTakesNoRequoteConfirm() {
        Dealer dealer = new Dealer();
        DealingInstantMaster master = new DealingInstantMaster(dealer);
        master.init(RuntimeEnvironment.getApplication());
        InstrumentDL eur = new InstrumentDL();
        eur.instrId = EUR.id;
        eur.numberOfDecimalDigits = EUR.digits;
        master.openInstant(new DealingInstantMaster.Parameters(1, 100, quote(EUR, true), 5),
                deal(eur, 10000, PositionDL.PositionType.LONG));
        // Lets the open request go out before the cancel.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        master.cancel();
        // A confirm after the cancel must send nothing, so the last packet sent stays the
        // NtCancelProcess.
        master.confirmRequote();

        Assert.assertEquals(DealingInstantMaster.State.CANCELED, master.getState());
        Assert.assertTrue(dealer.sent.get(dealer.sent.size() - 1) instanceof NtCancelProcess);
    }

    @Test
    public void restoredFixedPriceIsNotOfferedButRejected() {
        // A saved fixed-price operation makes init restore it.
        OperationPreferences.get(RuntimeEnvironment.getApplication()).saveFixOperation(
                new OperationPreferences.FixOperation(System.currentTimeMillis(), 1, 2000));
        Dealer dealer = new Dealer();
        DealingFixedPriceMaster master = new DealingFixedPriceMaster(dealer);
        master.init(RuntimeEnvironment.getApplication());
        XmlFixPrice price = new XmlFixPrice();
        price.mid = quote(EUR, true).value;
        price.validTime = 5000;
        // A price for a restored request is never confirmed to the dealer, not even after 2.1
        // seconds and a second price.
        dealer.receive(price);
        master.confirmPrice();
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        dealer.receive(price);
        master.confirmPrice();
        Assert.assertTrue(dealer.sent.toString(), dealer.sent.isEmpty());

        dealer.receive(reject());
        Assert.assertEquals(DealingFixedPriceMaster.State.REJECTED, master.getState());
        // The reject also removes the saved operation.
        Assert.assertNull(OperationPreferences.get(RuntimeEnvironment.getApplication()).getFixOperation());
    }
}

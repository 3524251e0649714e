/*
 * Tests the account calculations of ForexAlgorithmUtils against a fixed portfolio kept in the
 * shared DataContext singleton. Before each test, setUp writes into the context a level 1 of
 * 300000, a deposit, eight instruments, seven open long positions and one ask tick per instrument.
 * The no-argument utility methods get their inputs from that state. The expected values depend on
 * each other: 362506.58 deposit - 2119.57 P/L - 1440 used margin = 358947.01 free margin. Changing
 * any position, quote or the deposit therefore moves several assertions at once.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import java.util.Arrays;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.LeverageInterval;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.UserInfoDL;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentFieldRT;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Runs under the Robolectric runner so that DataContext and the utilities can use Android classes
 * in a plain JVM test.
 */
@RunWith(FXRobolectricTestRunner.class)
public class ForexAlgorithmsBVITestPage5 {

    /**
     * DataContext.getInstance() gives one context shared by every test and test class, so each
     * test relies on setUp overwriting it beforehand.
     */
    final DataContext mDataContext = DataContext.getInstance();

    /**
     * The rates the expected margins and max lots are computed with: leverage 100 up to level 1
     * (300000 of margin) and 20 above it.
     */
    static final List<LeverageInterval> FX_LEVERAGES = Arrays.asList(
            new LeverageInterval(0, 300000, 0, 100), new LeverageInterval(300000, 30000000000d, 0, 20));

    /**
     * Order matters only in that the instruments must be set before positions and ticks that refer
     * to them by object or by name, so every lookup by name finds a match.
     */
    @Before
    public void setUp() throws Exception {
        // Level 1 equals the upper bound of the first FX_LEVERAGES interval, so margin up to
        // 300000 uses leverage 100 and anything above uses 20.
        mDataContext.setLevel1(300000L);
        UserInfoDL userInfo = new UserInfoDL();
        // Deposit from which the P/L and free-margin expectations are derived; a different value
        // breaks testFreeMargin and the max-lot results.
        userInfo.deposit = 362506.58;
        mDataContext.setUserInfo(userInfo);

        // USD/CHF is quoted with USD as base and not reversed, while EUR and NZD below are
        // reversed with USD as quote.
        InstrumentDL chf = new InstrumentDL();
        chf.name = "CHF";
        chf.crossQuote = "";
        chf.baseVal = "USD";
        chf.quoteVal = "CHF";
        chf.numberOfDecimalDigits = 4;
        chf.isReverse = false;
        chf.stepLot = 1000L;
        chf.useLeverage = true;
        chf.leverages = FX_LEVERAGES;

        PositionDL positionChf = new PositionDL();
        positionChf.instrumentDL = chf;
        // Lots are multiples of stepLot 1000: 26000 is 26 steps.
        positionChf.lot = 26000L;
        positionChf.type = PositionDL.PositionType.LONG;
        positionChf.price = new BigDecimal("0.9266");
        positionChf.status = PositionDL.PositionStatus.OPEN;

        InstrumentDL eur = new InstrumentDL();
        eur.name = "EUR";
        eur.crossQuote = "";
        eur.baseVal = "EUR";
        eur.quoteVal = "USD";
        eur.numberOfDecimalDigits = 4;
        eur.isReverse = true;
        eur.stepLot = 1000L;
        eur.useLeverage = true;
        eur.leverages = FX_LEVERAGES;

        PositionDL positionEur = new PositionDL();
        positionEur.instrumentDL = eur;
        positionEur.lot = 15000L;
        positionEur.type = PositionDL.PositionType.LONG;
        positionEur.price = new BigDecimal("1.311");
        positionEur.status = PositionDL.PositionStatus.OPEN;

        // A cross pair whose crossQuote names CHF, the quote currency of another instrument in the
        // list.
        InstrumentDL eurchf = new InstrumentDL();
        eurchf.name = "EURCHF";
        eurchf.crossQuote = "CHF";
        eurchf.baseVal = "EUR";
        eurchf.quoteVal = "CHF";
        eurchf.numberOfDecimalDigits = 4;
        eurchf.isReverse = false;
        eurchf.stepLot = 1000L;
        eurchf.useLeverage = true;
        eurchf.leverages = FX_LEVERAGES;

        PositionDL positionEurchf = new PositionDL();
        positionEurchf.instrumentDL = eurchf;
        positionEurchf.lot = 8000L;
        positionEurchf.type = PositionDL.PositionType.LONG;
        positionEurchf.price = new BigDecimal("1.2099");
        positionEurchf.status = PositionDL.PositionStatus.OPEN;

        InstrumentDL cad = new InstrumentDL();
        cad.name = "CAD";
        cad.crossQuote = "";
        cad.baseVal = "USD";
        cad.quoteVal = "CAD";
        cad.numberOfDecimalDigits = 4;
        cad.isReverse = false;
        cad.stepLot = 1000L;
        cad.useLeverage = true;
        cad.leverages = FX_LEVERAGES;

        PositionDL positionCad = new PositionDL();
        positionCad.instrumentDL = cad;
        positionCad.lot = 11000L;
        positionCad.type = PositionDL.PositionType.LONG;
        positionCad.price = new BigDecimal("0.9928");
        positionCad.status = PositionDL.PositionStatus.OPEN;

        InstrumentDL nzd = new InstrumentDL();
        nzd.name = "NZD";
        nzd.crossQuote = "";
        nzd.baseVal = "NZD";
        nzd.quoteVal = "USD";
        nzd.numberOfDecimalDigits = 4;
        nzd.isReverse = true;
        nzd.stepLot = 1000L;
        nzd.useLeverage = true;
        nzd.leverages = FX_LEVERAGES;

        PositionDL positionNzd = new PositionDL();
        positionNzd.instrumentDL = nzd;
        positionNzd.lot = 8000L;
        positionNzd.type = PositionDL.PositionType.LONG;
        positionNzd.price = new BigDecimal("0.8293");
        positionNzd.status = PositionDL.PositionStatus.OPEN;

        // A JPY cross with two decimal digits, against the four-digit USD pairs above.
        InstrumentDL cadjpy = new InstrumentDL();
        cadjpy.name = "CADJPY";
        cadjpy.crossQuote = "JPY";
        cadjpy.baseVal = "CAD";
        cadjpy.quoteVal = "JPY";
        cadjpy.numberOfDecimalDigits = 2;
        cadjpy.isReverse = false;
        cadjpy.stepLot = 1000L;
        cadjpy.useLeverage = true;
        cadjpy.leverages = FX_LEVERAGES;

        PositionDL positionCadjpy = new PositionDL();
        positionCadjpy.instrumentDL = cadjpy;
        positionCadjpy.lot = 22000L;
        positionCadjpy.type = PositionDL.PositionType.LONG;
        positionCadjpy.price = new BigDecimal("83.12");
        positionCadjpy.status = PositionDL.PositionStatus.OPEN;

        // Silver is the one instrument here without leverage, so its margin comes from the fixed
        // rate in its interval, not from FX_LEVERAGES.
        InstrumentDL silver = new InstrumentDL();
        silver.name = "XAGUSD";
        silver.crossQuote = "";
        silver.baseVal = "XAGUSD";
        silver.quoteVal = "USD";
        silver.numberOfDecimalDigits = 2;
        silver.isReverse = true;
        silver.stepLot = 50L;
        silver.useLeverage = false;
        // The margin rate the expected results are computed with: 27 per step of 50.
        silver.leverages = Arrays.asList(new LeverageInterval(0, 300000, 27, 0));

        PositionDL positionSilver = new PositionDL();
        positionSilver.instrumentDL = silver;
        // 1000 / stepLot 50 gives 20 steps at the rate of 27 each.
        positionSilver.lot = 1000L;
        positionSilver.type = PositionDL.PositionType.LONG;
        positionSilver.price = new BigDecimal("35.04");
        positionSilver.status = PositionDL.PositionStatus.OPEN;

        // JPY gets no position and no leverages. It is added to the instruments and given a quote
        // tick.
        InstrumentDL jpy = new InstrumentDL();
        jpy.name = "JPY";
        jpy.crossQuote = "";
        jpy.baseVal = "";
        jpy.quoteVal = "JPY";
        jpy.numberOfDecimalDigits = 2;
        jpy.isReverse = false;
        jpy.stepLot = 1000L;
        jpy.useLeverage = true;

        // Eight instruments but only seven positions; JPY is the one without a position.
        mDataContext.setInstruments(Arrays.asList(chf, eur, eurchf, cad, nzd, cadjpy, silver, jpy));

        // All seven are LONG and OPEN, each with its opening price compared to the ask tick below
        // for P/L.
        mDataContext.setPositions(Arrays.asList(
                positionChf,
                positionEur,
                positionEurchf,
                positionCad,
                positionNzd,
                positionCadjpy,
                positionSilver
        ));

        // Only ASK ticks are supplied. Each name matches an instrument name set above, and every
        // tick is stamped with the current time.
        mDataContext.addQuoteTicks(Arrays.asList(

                        new QuoteTickRT("CHF", InstrumentFieldRT.ASK, new Date(), new BigDecimal("0.9332")),
                        new QuoteTickRT("EUR", InstrumentFieldRT.ASK, new Date(), new BigDecimal("1.2962")),
                        new QuoteTickRT("EURCHF", InstrumentFieldRT.ASK, new Date(), new BigDecimal("1.2079")),
                        new QuoteTickRT("CAD", InstrumentFieldRT.ASK, new Date(), new BigDecimal("0.9889")),
                        new QuoteTickRT("NZD", InstrumentFieldRT.ASK, new Date(), new BigDecimal("0.8329")),
                        new QuoteTickRT("CADJPY", InstrumentFieldRT.ASK, new Date(), new BigDecimal("83.01")),
                        new QuoteTickRT("XAGUSD", InstrumentFieldRT.ASK, new Date(), new BigDecimal("33.02")),
                        new QuoteTickRT("JPY", InstrumentFieldRT.ASK, new Date(), new BigDecimal("81.44"))
                )
        );
    }

    /**
     * The instrument here is built locally and never added to the context, so only its own fields
     * and the context's deposit and positions feed the result.
     */
    @Test
    public void testCalculateMaxLotAur() throws Exception {
        InstrumentDL instrument = new InstrumentDL();
        instrument.stepLot = 1;
        instrument.useLeverage = false;
        // Expected 1000 equals maxLotDeal, so the deal cap, not the margin, decides the result
        // with a rate of 16 per step of 1.
        instrument.maxLotDeal = 1000L;
        // The margin rate the expected result is computed with: 16 per step.
        instrument.leverages = Arrays.asList(new LeverageInterval(0, 300000, 16, 0));

        // The position is built but not put into the context, so it does not enter the
        // calculation.
        PositionDL position = new PositionDL();
        position.instrumentDL = instrument;

        long roundedLot = ForexAlgorithmUtils.calculateRoundedMaxLot(instrument);
        Assert.assertEquals(1000L, roundedLot);

    }

    /**
     * Uses the same FX_LEVERAGES tiers as the portfolio instruments.
     */
    @Test
    public void testCalculateMaxLotEURJPY() throws Exception {
        InstrumentDL instrument = new InstrumentDL();
        instrument.stepLot = 1000;
        instrument.useLeverage = true;
        // The cap of 50000000 is above the expected 31063000, so here the margin limit decides the
        // result.
        instrument.maxLotDeal = 50_000_000L;
        instrument.leverages = FX_LEVERAGES;

        PositionDL position = new PositionDL();
        position.instrumentDL = instrument;

        long roundedLot = ForexAlgorithmUtils.calculateRoundedMaxLot(instrument);
        // 31063000 is 31063 whole steps of 1000, as the rounded max lot must be a multiple of
        // stepLot.
        Assert.assertEquals(31_063_000L, roundedLot);
    }

    /**
     * P/L over all seven open positions at the supplied ask prices, in the account currency.
     */
    @Test
    public void testPL() {
        double total = ForexAlgorithmUtils.calculatePL().doubleValue();
        // The 0.01 delta allows for rounding to cents of the converted BigDecimal total.
        Assert.assertEquals(-2119.57, total, 0.01);
    }

    @Test
    public void testUsedMargin() {
        // Margin held by the seven open positions under their leverage tiers and, for silver, the
        // fixed rate.
        double usedMargin = ForexAlgorithmUtils.calculateUsedMargin();
        Assert.assertEquals(1440.0, usedMargin, 0.01);
    }

    @Test
    public void testFreeMargin() {
        double freeMargin = ForexAlgorithmUtils.calculateFreeMargin();
        // 362506.58 - 2119.57 - 1440 = 358947.01, linking this value to testPL and testUsedMargin.
        Assert.assertEquals(358947.01, freeMargin, 0.01);
    }

}

/*
 * Checks the account arithmetic of ForexAlgorithmUtils against one fixed portfolio of nine open
 * positions: the result of each position, total profit and loss, used margin, free margin and a
 * rounded maximum lot. setUp fills the shared DataContext singleton with level 1, a deposit, the
 * instruments, their positions and one ASK tick per instrument. The utility methods for the totals
 * take no arguments, so they work only from what setUp stored. getResultForInstrument finds the
 * open position of an instrument and turns its result into a double. The expected numbers are tied
 * together: free margin is the deposit plus total P/L minus used margin, and the max-lot case
 * divides that free margin.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import java.util.Arrays;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import static junit.framework.Assert.assertEquals;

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

@RunWith(FXRobolectricTestRunner.class)
public class ForexAlgorithmsBVITestPage2and3 {
    /**
     * The context comes from getInstance rather than being built per test, so every value the
     * assertions read is whatever setUp last stored in this shared instance.
     */
    final DataContext mDataContext = DataContext.getInstance();

    /**
     * The rates the expected margins and max lots are computed with: leverage 100 up to level 1
     * (300000 of margin) and 20 above it.
     */
    static final List<LeverageInterval> FX_LEVERAGES = Arrays.asList(
            new LeverageInterval(0, 300000, 0, 100), new LeverageInterval(300000, 30000000000d, 0, 20));

    @Before
    public void setUp() throws Exception {
        // Level 1 of 300000 is the same bound that ends the first interval of FX_LEVERAGES.
        mDataContext.setLevel1(300000L);
        UserInfoDL userInfo = new UserInfoDL();
        // The deposit enters free margin: 48227.4 - 653.29 (testPL) - 42539.0
        // (testCalculateUsedMargin) = 5035.11, the value testCalculateFreeMargin expects.
        userInfo.deposit = 48227.4;
        mDataContext.setUserInfo(userInfo);

        InstrumentDL eur = new InstrumentDL();
        eur.name = "EUR";
        eur.crossQuote = "";
        eur.baseVal = "EUR";
        eur.quoteVal = "USD";
        eur.numberOfDecimalDigits = 4;
        // EUR is flagged reverse with USD as quote, and its result stays in USD: long 34000 from
        // 1.3089 to the 1.309 ask gives 0.0001 * 34000 = 3.4, as testResultEur expects.
        eur.isReverse = true;
        eur.stepLot = 1000L;
        eur.useLeverage = true;
        eur.leverages = FX_LEVERAGES;
        PositionDL positionEur = new PositionDL();
        positionEur.instrumentDL = eur;
        positionEur.lot = 34000L;
        positionEur.type = PositionDL.PositionType.LONG;
        positionEur.price = new BigDecimal("1.3089");
        positionEur.status = PositionDL.PositionStatus.OPEN;

        InstrumentDL gbp = new InstrumentDL();
        gbp.name = "GBP";
        gbp.crossQuote = "";
        gbp.baseVal = "GBP";
        gbp.quoteVal = "USD";
        gbp.numberOfDecimalDigits = 4;
        gbp.isReverse = true;
        gbp.stepLot = 1000L;
        gbp.useLeverage = true;
        gbp.leverages = FX_LEVERAGES;
        PositionDL positionGbp = new PositionDL();
        positionGbp.instrumentDL = gbp;
        positionGbp.lot = 22000L;
        positionGbp.type = PositionDL.PositionType.SHORT;
        // Short 22000 from 1.6107 to the 1.6111 ask loses 0.0004 * 22000 = 8.8 USD.
        positionGbp.price = new BigDecimal("1.6107");
        positionGbp.status = PositionDL.PositionStatus.OPEN;

        InstrumentDL jpy = new InstrumentDL();
        jpy.name = "JPY";
        jpy.crossQuote = "";
        jpy.baseVal = "USD";
        jpy.quoteVal = "JPY";
        jpy.numberOfDecimalDigits = 2;
        // With JPY as quote and no reverse flag, the price difference is divided by the current
        // quote: long 17000 from 81.96 to 81.95 gives -170 JPY, and -170 / 81.95 = -2.07 USD.
        jpy.isReverse = false;
        jpy.stepLot = 1000L;
        jpy.useLeverage = true;
        jpy.leverages = FX_LEVERAGES;
        PositionDL positionJpy = new PositionDL();
        positionJpy.instrumentDL = jpy;
        positionJpy.lot = 17000L;
        positionJpy.type = PositionDL.PositionType.LONG;
        positionJpy.price = new BigDecimal("81.96");
        positionJpy.status = PositionDL.PositionStatus.OPEN;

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
        positionChf.lot = 37000L;
        positionChf.type = PositionDL.PositionType.SHORT;
        // Short 37000 from 0.927 to 0.9267 gains 0.0003 * 37000 = 11.1 CHF, and 11.1 / 0.9267 =
        // 11.98 USD.
        positionChf.price = new BigDecimal("0.927");
        positionChf.status = PositionDL.PositionStatus.OPEN;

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
        positionSilver.lot = 1850L;
        positionSilver.type = PositionDL.PositionType.LONG;
        // Long 1850 from 33.08 to the 33.09 ask gains 0.01 * 1850 = 18.5, already in USD because
        // the instrument is reverse with USD as quote.
        positionSilver.price = new BigDecimal("33.08");
        positionSilver.status = PositionDL.PositionStatus.OPEN;

        InstrumentDL chfjpy = new InstrumentDL();
        chfjpy.name = "CHFJPY";
        // The cross quote names the instrument whose tick converts this pair's JPY result: short
        // 151000 from 88.41 to 88.43 loses 0.02 * 151000 = 3020 JPY, and -3020 / 81.95 (the JPY
        // ask) = -36.85 USD.
        chfjpy.crossQuote = "JPY";
        chfjpy.baseVal = "CHF";
        chfjpy.quoteVal = "JPY";
        chfjpy.numberOfDecimalDigits = 2;
        chfjpy.isReverse = false;
        chfjpy.stepLot = 1000L;
        chfjpy.useLeverage = true;
        chfjpy.leverages = FX_LEVERAGES;
        PositionDL positionChfjpy = new PositionDL();
        positionChfjpy.instrumentDL = chfjpy;
        positionChfjpy.lot = 151000L;
        positionChfjpy.type = PositionDL.PositionType.SHORT;
        positionChfjpy.price = new BigDecimal("88.41");
        positionChfjpy.status = PositionDL.PositionStatus.OPEN;

        InstrumentDL cadjpy = new InstrumentDL();
        cadjpy.name = "CADJPY";
        // Converted through the same JPY tick: short 93000 from 82.55 to 82.54 gains 930 JPY, and
        // 930 / 81.95 = 11.35 USD.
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
        positionCadjpy.lot = 93000L;
        positionCadjpy.type = PositionDL.PositionType.SHORT;
        positionCadjpy.price = new BigDecimal("82.55");
        positionCadjpy.status = PositionDL.PositionStatus.OPEN;

        InstrumentDL aud = new InstrumentDL();
        aud.name = "AUD";
        aud.crossQuote = "";
        aud.baseVal = "AUD";
        aud.quoteVal = "USD";
        aud.numberOfDecimalDigits = 4;
        aud.isReverse = true;
        aud.stepLot = 1000L;
        aud.useLeverage = true;
        aud.leverages = FX_LEVERAGES;
        PositionDL positionAud = new PositionDL();
        positionAud.instrumentDL = aud;
        // This lot dominates the total: long 2700000 from 1.0477 to 1.0475 loses 0.0002 * 2700000
        // = 540 USD.
        positionAud.lot = 2700000L;
        positionAud.type = PositionDL.PositionType.LONG;
        positionAud.price = new BigDecimal("1.0477");
        positionAud.status = PositionDL.PositionStatus.OPEN;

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
        positionCad.lot = 1100000L;
        positionCad.type = PositionDL.PositionType.SHORT;
        // Short 1100000 from 0.9927 to the 0.9928 ask loses 110 CAD, and -110 / 0.9928 = -110.8
        // USD.
        positionCad.price = new BigDecimal("0.9927");
        positionCad.status = PositionDL.PositionStatus.OPEN;

        // The tests look instruments up by these names, and the ticks below and the cross quotes
        // above refer to the same names, so renaming one side breaks the lookups.
        mDataContext.setInstruments(Arrays.asList(new InstrumentDL[]{eur, gbp, jpy, chf, silver, chfjpy, cadjpy, aud,
                cad}));
        mDataContext.setPositions(Arrays.asList(new PositionDL[]{positionEur, positionGbp, positionJpy, positionChf,
                positionSilver, positionChfjpy, positionCadjpy, positionAud, positionCad}));
        // Only ASK ticks are given, so long and short results alike are traced against the ask:
        // ask minus open price for LONG, open price minus ask for SHORT, times the lot.
        mDataContext.addQuoteTicks(Arrays.asList(new QuoteTickRT[]{new QuoteTickRT("EUR", InstrumentFieldRT.ASK,
                new Date(), new BigDecimal("1.309")), new QuoteTickRT("GBP", InstrumentFieldRT.ASK, new Date(), new
                BigDecimal("1.6111")), new QuoteTickRT("JPY", InstrumentFieldRT.ASK, new Date(), new BigDecimal
                ("81.95")), new QuoteTickRT("CHF", InstrumentFieldRT.ASK, new Date(), new BigDecimal("0.9267")), new
                QuoteTickRT("XAGUSD", InstrumentFieldRT.ASK, new Date(), new BigDecimal("33.09")), new QuoteTickRT
                ("CHFJPY", InstrumentFieldRT.ASK, new Date(), new BigDecimal("88.43")), new QuoteTickRT("CADJPY",
                InstrumentFieldRT.ASK, new Date(), new BigDecimal("82.54")), new QuoteTickRT("AUD",
                InstrumentFieldRT.ASK, new Date(), new BigDecimal("1.0475")), new QuoteTickRT("CAD",
                InstrumentFieldRT.ASK, new Date(), new BigDecimal("0.9928"))}));
    }

    /**
     * The instrument has no name and is not in the context, so the result depends on its own step,
     * rate and cap plus the context's free margin: 5035.11 / 16 = 314.69, rounded down to 314,
     * which stays under maxLotDeal 1000.
     */
    @Test
    public void testCalculateMaxLotAur() throws Exception {
        InstrumentDL instrument = new InstrumentDL();
        instrument.stepLot = 1L;
        instrument.useLeverage = false;
        instrument.maxLotDeal = 1000L;
        // The margin rate the expected result is computed with: 16 per step.
        instrument.leverages = Arrays.asList(new LeverageInterval(0, 300000, 16, 0));
        PositionDL position = new PositionDL();
        position.lot = 400000L;
        position.instrumentDL = instrument;
        long roundedLot = ForexAlgorithmUtils.calculateRoundedMaxLot(instrument);
        assertEquals(314L, roundedLot);
    }

    @Test
    public void testResultEur() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("EUR");
        double result = getResultForInstrument(instrument);
        assertEquals(3.4, result, 0.01);
    }

    @Test
    public void testResultGBP() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("GBP");
        double result = getResultForInstrument(instrument);
        assertEquals(-8.8, result, 0.01);
    }

    @Test
    public void testResultJPY() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("JPY");
        double result = getResultForInstrument(instrument);
        assertEquals(-2.07, result, 0.01);
    }

    @Test
    public void testResultCHF() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("CHF");
        double result = getResultForInstrument(instrument);
        assertEquals(11.98, result, 0.01);
    }

    @Test
    public void testResultSilver() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("XAGUSD");
        double result = getResultForInstrument(instrument);
        assertEquals(18.5, result, 0.01);
    }

    @Test
    public void testResultCHFJPY() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("CHFJPY");
        double result = getResultForInstrument(instrument);
        assertEquals(-36.85, result, 0.01);
    }

    @Test
    public void testResultCADJPY() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("CADJPY");
        double result = getResultForInstrument(instrument);
        assertEquals(11.35, result, 0.01);
    }

    @Test
    public void testResultAUD() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("AUD");
        double result = getResultForInstrument(instrument);
        assertEquals(-540.0, result, 0.01);
    }

    @Test
    public void testResultCAD() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("CAD");
        double result = getResultForInstrument(instrument);
        assertEquals(-110.8, result, 0.01);
    }

    /**
     * The nine expected results sum to 3.4 - 8.8 - 2.07 + 11.98 + 18.5 - 36.85 + 11.35 - 540 -
     * 110.8 = -653.29, so the total covers every OPEN position set up above.
     */
    @Test
    public void testPL() {
        double total = ForexAlgorithmUtils.calculatePL().doubleValue();
        assertEquals(-653.29, total, 0.01);
    }

    /**
     * Used margin covers the leveraged FX positions and the silver position with its fixed rate
     * per step; this expected value also feeds the free-margin check below, so changing one means
     * changing the other.
     */
    @Test
    public void testCalculateUsedMargin() {
        double usedMargin = ForexAlgorithmUtils.calculateUsedMargin();
        assertEquals(42539.0, usedMargin, 0.1);
    }

    @Test
    public void testCalculateFreeMargin() {
        double freeMargin = ForexAlgorithmUtils.calculateFreeMargin();
        assertEquals(5035.11, freeMargin, 0.01);
    }

    /**
     * Returns 0 when the instrument has no open position, so a missing position fails only those
     * assertions that expect a non-zero result; the BigDecimal result is narrowed to double for
     * the tolerant assertEquals.
     */
    private double getResultForInstrument(InstrumentDL instrument) {
        PositionDL p = mDataContext.getOpenPositionForInstrument(instrument);

        double result = 0;

        if (p != null) {
            result = ForexAlgorithmUtils.calculatePositionResult(p).doubleValue();
        }
        return result;
    }
}

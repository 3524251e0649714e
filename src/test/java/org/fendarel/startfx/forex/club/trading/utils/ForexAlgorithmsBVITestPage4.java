/*
 * Runs the same nine-position portfolio as ForexAlgorithmsBVITestPage2and3 against another set of
 * ASK ticks and a lower deposit, asserting total profit and loss and two rounded maximum lots.
 * setUp fills the shared DataContext singleton with level 1, user info, instruments, positions and
 * ticks, and ForexAlgorithmUtils reads the account from there. The max-lot tests build instruments
 * outside the context, so each result combines that instrument's step, rate and cap with the free
 * margin of this portfolio. No used or free margin is asserted here, so those values show up only
 * through the max-lot expectations.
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
public class ForexAlgorithmsBVITestPage4 {
    /**
     * Shared instance: setUp must store the account here before any ForexAlgorithmUtils call,
     * since the calls under test take no context argument.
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
        mDataContext.setLevel1(300000L);
        UserInfoDL userInfo = new UserInfoDL();
        // Both max-lot expectations fit a free margin from 10420 up to just under 10430: 651 steps
        // of 16 need 10416, and 1042000 at leverage 100 needs 10420.
        userInfo.deposit = 46247.1;
        mDataContext.setUserInfo(userInfo);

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
        positionEur.lot = 34000L;
        positionEur.type = PositionDL.PositionType.LONG;
        // Long 34000 from 1.3089 to the 1.2927 ask loses 0.0162 * 34000 = 550.8 USD.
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
        // Short 22000 from 1.6107 to 1.6021 gains 0.0086 * 22000 = 189.2 USD.
        positionGbp.price = new BigDecimal("1.6107");
        positionGbp.status = PositionDL.PositionStatus.OPEN;

        InstrumentDL jpy = new InstrumentDL();
        jpy.name = "JPY";
        jpy.crossQuote = "";
        jpy.baseVal = "USD";
        jpy.quoteVal = "JPY";
        jpy.numberOfDecimalDigits = 2;
        jpy.isReverse = false;
        jpy.stepLot = 1000L;
        jpy.useLeverage = true;
        jpy.leverages = FX_LEVERAGES;
        PositionDL positionJpy = new PositionDL();
        positionJpy.instrumentDL = jpy;
        positionJpy.lot = 17000L;
        positionJpy.type = PositionDL.PositionType.LONG;
        // Long 17000 from 81.96 to 82.38 gains 7140 JPY, divided by the 82.38 ask: 86.67 USD.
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
        // Short 37000 from 0.927 to 0.9344 loses 273.8 CHF, and -273.8 / 0.9344 = -293.02 USD.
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
        // The silver ask below equals this open price, so this position adds 0 to the total.
        positionSilver.price = new BigDecimal("33.08");
        positionSilver.status = PositionDL.PositionStatus.OPEN;

        InstrumentDL chfjpy = new InstrumentDL();
        chfjpy.name = "CHFJPY";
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
        // Short 151000 from 88.41 to 88.15 gains 39260 JPY, converted through the JPY ask: 39260 /
        // 82.38 = 476.57 USD.
        positionChfjpy.price = new BigDecimal("88.41");
        positionChfjpy.status = PositionDL.PositionStatus.OPEN;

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
        positionCadjpy.lot = 93000L;
        positionCadjpy.type = PositionDL.PositionType.SHORT;
        // Short 93000 from 82.55 to 83.33 loses 72540 JPY, and -72540 / 82.38 = -880.55 USD.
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
        positionAud.lot = 2700000L;
        positionAud.type = PositionDL.PositionType.LONG;
        // Long 2700000 from 1.0477 to 1.0489 gains 0.0012 * 2700000 = 3240 USD.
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
        // Short 1100000 from 0.9927 to 0.9887 gains 4400 CAD, and 4400 / 0.9887 = 4450.29 USD.
        positionCad.price = new BigDecimal("0.9927");
        positionCad.status = PositionDL.PositionStatus.OPEN;

        mDataContext.setInstruments(Arrays.asList(new InstrumentDL[]{eur, gbp, jpy, chf, silver, chfjpy, cadjpy, aud,
                cad}));
        mDataContext.setPositions(Arrays.asList(new PositionDL[]{positionEur, positionGbp, positionJpy, positionChf,
                positionSilver, positionChfjpy, positionCadjpy, positionAud, positionCad}));
        // Only ASK ticks are given, keyed by the instrument names; the JPY tick at 82.38 also
        // converts the results of both JPY crosses.
        mDataContext.addQuoteTicks(Arrays.asList(new QuoteTickRT[]{new QuoteTickRT("EUR", InstrumentFieldRT.ASK,
                new Date(), new BigDecimal("1.2927")), new QuoteTickRT("GBP", InstrumentFieldRT.ASK, new Date(), new
                BigDecimal("1.6021")), new QuoteTickRT("JPY", InstrumentFieldRT.ASK, new Date(), new BigDecimal
                ("82.38")), new QuoteTickRT("CHF", InstrumentFieldRT.ASK, new Date(), new BigDecimal("0.9344")), new
                QuoteTickRT("XAGUSD", InstrumentFieldRT.ASK, new Date(), new BigDecimal("33.08")), new QuoteTickRT
                ("CHFJPY", InstrumentFieldRT.ASK, new Date(), new BigDecimal("88.15")), new QuoteTickRT("CADJPY",
                InstrumentFieldRT.ASK, new Date(), new BigDecimal("83.33")), new QuoteTickRT("AUD",
                InstrumentFieldRT.ASK, new Date(), new BigDecimal("1.0489")), new QuoteTickRT("CAD",
                InstrumentFieldRT.ASK, new Date(), new BigDecimal("0.9887"))}));
    }

    /**
     * With a fixed rate of 16 per step of 1 lot and no leverage, 651 steps cost 10416, so 651
     * holds for a free margin from 10416 up to below 10432, well under the 1000 cap.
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
        position.instrumentDL = instrument;
        long roundedLot = ForexAlgorithmUtils.calculateRoundedMaxLot(instrument);
        assertEquals(651L, roundedLot);
    }

    /**
     * Uses FX_LEVERAGES with steps of 1000: at leverage 100 a free margin from 10420 up to just
     * under 10430 buys 1042000 after rounding down to the step, far under the 50000000 cap, and
     * that margin stays inside the first interval's 300000 bound.
     */
    @Test
    public void testCalculateMaxLotEURJPY() throws Exception {
        InstrumentDL instrument = new InstrumentDL();
        instrument.stepLot = 1000L;
        instrument.useLeverage = true;
        instrument.maxLotDeal = 50000000L;
        instrument.leverages = FX_LEVERAGES;
        PositionDL position = new PositionDL();
        position.instrumentDL = instrument;
        long roundedLot = ForexAlgorithmUtils.calculateRoundedMaxLot(instrument);
        assertEquals(1042000L, roundedLot);
    }

    /**
     * Sum of the results traced above: -550.8 + 189.2 + 86.67 - 293.02 + 0 + 476.57 - 880.55 +
     * 3240 + 4450.29 = 6718.36.
     */
    @Test
    public void testPL() {
        double total = ForexAlgorithmUtils.calculatePL().doubleValue();
        assertEquals(6718.36, total, 0.01);
    }

}

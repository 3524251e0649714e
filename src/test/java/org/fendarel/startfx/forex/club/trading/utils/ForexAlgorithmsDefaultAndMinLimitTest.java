/*
 * Tests the default limit and the minimum limit value computed by ForexAlgorithmUtils from state
 * in the shared DataContext singleton. setUp stores a 10000 deposit, six instruments with their
 * lot steps and minLimitPL values, and ask ticks for five of them. The default-limit tests vary
 * only the deposit, through initUserInfo. The min-limit tests pass an instrument found by name,
 * together with a lot size. No positions and no leverage intervals are set here.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import java.util.Arrays;

import java.math.BigDecimal;
import java.util.Date;

import junit.framework.Assert;

import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.UserInfoDL;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentFieldRT;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Runs under the Robolectric runner so the Android-dependent context can be used in a JVM test.
 */
@RunWith(FXRobolectricTestRunner.class)
public class ForexAlgorithmsDefaultAndMinLimitTest {
    /**
     * A process-wide singleton; state left by other test classes, such as positions, is not
     * cleared here.
     */
    final DataContext mDataContext = DataContext.getInstance();

    @Before
    public void setUp() throws Exception {
        UserInfoDL userInfoDL = new UserInfoDL();
        // Expected default limit for this deposit is 3000, that is 30% of 10000.
        userInfoDL.deposit = 10000.00;
        mDataContext.setUserInfo(userInfoDL);

        // Each instrument gets an instrId and a minLot equal to its stepLot.
        InstrumentDL gbp = new InstrumentDL();
        gbp.name = "GBP";
        gbp.instrId = 12;
        gbp.crossQuote = "";
        gbp.baseVal = "GBP";
        gbp.quoteVal = "USD";
        gbp.stepLot = 1000L;
        gbp.useLeverage = true;
        gbp.minLot = 1000L;
        gbp.numberOfDecimalDigits = 4;
        gbp.minLimitPL = 1.2;
        gbp.isReverse = true;

        InstrumentDL chf = new InstrumentDL();
        chf.name = "CHF";
        chf.instrId = 0;
        chf.crossQuote = "";
        chf.baseVal = "USD";
        chf.quoteVal = "CHF";
        chf.stepLot = 1000L;
        chf.useLeverage = true;
        chf.minLot = 1000L;
        chf.numberOfDecimalDigits = 4;
        chf.minLimitPL = 1.2;
        chf.isReverse = false;

        InstrumentDL eurjpy = new InstrumentDL();
        eurjpy.name = "EURJPY";
        eurjpy.instrId = 4;
        eurjpy.crossQuote = "JPY";
        eurjpy.baseVal = "EUR";
        eurjpy.quoteVal = "JPY";
        eurjpy.stepLot = 1000L;
        eurjpy.useLeverage = true;
        eurjpy.minLot = 1000L;
        eurjpy.numberOfDecimalDigits = 2;
        eurjpy.minLimitPL = 1.2;
        eurjpy.isReverse = false;

        InstrumentDL jpy = new InstrumentDL();
        jpy.name = "JPY";
        jpy.instrId = 3;
        jpy.crossQuote = "";
        jpy.baseVal = "USD";
        jpy.quoteVal = "JPY";
        jpy.stepLot = 1000L;
        jpy.minLot = 1000L;
        jpy.useLeverage = true;
        jpy.numberOfDecimalDigits = 2;
        jpy.minLimitPL = 1.2;
        jpy.isReverse = false;

        // Gold steps by single lots, so a lot count maps one to one onto steps.
        InstrumentDL gold = new InstrumentDL();
        gold.name = "XAUUSD";
        gold.instrId = 27;
        gold.crossQuote = "";
        gold.baseVal = "XAUUSD";
        gold.quoteVal = "USD";
        gold.stepLot = 1L;
        gold.minLot = 1L;
        gold.useLeverage = false;
        gold.numberOfDecimalDigits = 2;
        gold.minLimitPL = 2.0;
        gold.isReverse = true;

        // Silver steps by 50 lots and has the largest minLimitPL, 10.0.
        InstrumentDL silver = new InstrumentDL();
        silver.name = "XAGUSD";
        silver.instrId = 26;
        silver.crossQuote = "";
        silver.baseVal = "XAGUSD";
        silver.quoteVal = "USD";
        silver.stepLot = 50L;
        silver.useLeverage = false;
        silver.numberOfDecimalDigits = 2;
        silver.minLimitPL = 10.0;
        silver.minLot = 50L;
        silver.isReverse = true;

        // EURJPY is listed but has no tick below; the five ticks cover the other instruments.
        mDataContext.setInstruments(Arrays.asList(gbp, chf, eurjpy, jpy, gold, silver));

        // Ask prices only. Names must match the instrument names above for the ticks to be
        // attached.
        mDataContext.addQuoteTicks(Arrays.asList(
                        new QuoteTickRT("CHF", InstrumentFieldRT.ASK, new Date(), new BigDecimal("1.6815")),
                        new QuoteTickRT("JPY", InstrumentFieldRT.ASK, new Date(), new BigDecimal("132.58")),
                        new QuoteTickRT("GBP", InstrumentFieldRT.ASK, new Date(), new BigDecimal("1.4228")),
                        new QuoteTickRT("XAUUSD", InstrumentFieldRT.ASK, new Date(), new BigDecimal("1605.49")),
                        new QuoteTickRT("XAGUSD", InstrumentFieldRT.ASK, new Date(), new BigDecimal("28.71"))


                )
        );

    }

    @Test
    public void testCalculateDefaultLimit() throws Exception {
        double result = ForexAlgorithmUtils.calculateDefaultLimit();

        // Uses junit.framework.Assert.assertEquals on two doubles without a delta, so the result
        // must match 3000.0 exactly.
        Assert.assertEquals(3000.0, result);
    }

    @Test
    public void testCalculateDefaultLimitTestTwo() throws Exception {
        // Replaces the 10000 deposit from setUp before the calculation.
        initUserInfo(255648.00d);
        double result = ForexAlgorithmUtils.calculateDefaultLimit();

        // 255648 × 0.3 = 76694.4; the expected values here keep the 30% ratio.
        Assert.assertEquals(76694.4, result);
    }

    @Test
    public void testCalculateDefaultLimitTestThree() throws Exception {
        initUserInfo(75698.52d);
        double result = ForexAlgorithmUtils.calculateDefaultLimit();

        // 75698.52 × 0.3 = 22709.556. The expected 22709.56 shows the result must come back
        // rounded to two decimals for the exact comparison to pass.
        Assert.assertEquals(22709.56, result);
    }

    @Test
    public void testCalculateMinLimitValueTestOne() throws Exception {
        double result = ForexAlgorithmUtils.calculateMinLimitValue(InstrumentDL.findInstrumentByName(mDataContext.getInstruments(), "XAUUSD"), 55);

        // With stepLot 1 and minLimitPL 2.0, 55 lots are 55 steps: 55 × 2.0 = 110.
        Assert.assertEquals(110.0, result);
    }

    @Test
    public void testCalculateMinLimitValueTestTwo() throws Exception {
        double result = ForexAlgorithmUtils.calculateMinLimitValue(InstrumentDL.findInstrumentByName(mDataContext.getInstruments(), "GBP"), 460000);

        // GBP steps by 1000: 460000 / 1000 = 460 steps, × minLimitPL 1.2 = 552.
        Assert.assertEquals(552.0, result);
    }

    @Test
    public void testCalculateMinLimitValueTestThree() throws Exception {
        double result = ForexAlgorithmUtils.calculateMinLimitValue(InstrumentDL.findInstrumentByName(mDataContext.getInstruments(), "XAGUSD"), 3250);

        // Silver steps by 50: 3250 / 50 = 65 steps, × minLimitPL 10.0 = 650.
        Assert.assertEquals(650.0, result);
    }

    /**
     * Replaces the user info set in setUp for the rest of the test.
     */
    private void initUserInfo(double deposit) {

        // A new UserInfoDL replaces the old one, so only the deposit is set on the user info.
        UserInfoDL userInfoDL = new UserInfoDL();
        userInfoDL.deposit = deposit;
        mDataContext.setUserInfo(userInfoDL);
    }

}

/*
 * Checks ForexAlgorithmUtils results against a fixed market: conversion to USD, tick value,
 * margin, profit and loss, free margin, maximum lot and lot rounding. setUp seeds the shared
 * DataContext with a level 1 of 300000, a deposit of 10000, four instruments, ask ticks for four
 * names and three open positions. Most tests pass nothing about that market and rely on the
 * utility reading the seeded context. The expected values chain together: the total profit and
 * loss feeds free margin, and free margin feeds both max-lot results. Changing one fixture number
 * can therefore shift several assertions.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import java.util.Arrays;

import java.math.BigDecimal;
import java.util.Date;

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

@RunWith(FXRobolectricTestRunner.class)
public class ForexAlgorithmsGeneralTest {

    /**
     * The context comes from the static getInstance(), and setUp writes into it before every test,
     * so each test starts from the same seeded values.
     */
    final DataContext mDataContext = DataContext.getInstance();

    @Before
    public void setUp() throws Exception {
        // The level 1 of 300000 equals the upper bound of the first leverage interval of every
        // instrument in this class that has leverages.
        mDataContext.setLevel1(300000L);

        UserInfoDL userInfoDL = new UserInfoDL();
        userInfoDL.deposit = 10000;
        mDataContext.setUserInfo(userInfoDL);

        // GBPUSD is marked reverse and is already quoted in USD; the conversion test expects a USD
        // rate of 1 for it.
        InstrumentDL gbpusdInstrument = new InstrumentDL();
        gbpusdInstrument.name = "GBP";
        gbpusdInstrument.crossQuote = "";
        gbpusdInstrument.baseVal = "GBP";
        gbpusdInstrument.quoteVal = "USD";
        gbpusdInstrument.numberOfDecimalDigits = 4;
        gbpusdInstrument.isReverse = true;
        gbpusdInstrument.stepLot = 1000;
        gbpusdInstrument.leverages = Arrays.asList(new LeverageInterval(0, 300000, 1, 100),
                                                   new LeverageInterval(300000, 30000000000d, 20, 0));

        InstrumentDL usdChfInstrument = new InstrumentDL();
        usdChfInstrument.name = "CHF";
        usdChfInstrument.crossQuote = "";
        usdChfInstrument.baseVal = "USD";
        usdChfInstrument.quoteVal = "CHF";
        usdChfInstrument.numberOfDecimalDigits = 4;
        usdChfInstrument.isReverse = false;
        usdChfInstrument.stepLot = 1000;
        usdChfInstrument.leverages = Arrays.asList(new LeverageInterval(0, 300000, 10, 100),
                                                   new LeverageInterval(300000, 30000000000d, 20, 20));

        // EURJPY has no leverages list, and its crossQuote "JPY" names the USDJPY instrument
        // below, whose ask 132.58 the tests expect as its USD rate instead of its own 121.13.
        InstrumentDL eurjpyInstrument = new InstrumentDL();
        eurjpyInstrument.name = "EURJPY";
        eurjpyInstrument.crossQuote = "JPY";
        eurjpyInstrument.baseVal = "EUR";
        eurjpyInstrument.quoteVal = "JPY";
        eurjpyInstrument.numberOfDecimalDigits = 2;
        eurjpyInstrument.isReverse = false;
        eurjpyInstrument.stepLot = 1000;

        // USDJPY holds no position; it is the instrument that the EURJPY crossQuote names.
        InstrumentDL usdJpyInstrument = new InstrumentDL();
        usdJpyInstrument.name = "JPY";
        usdJpyInstrument.crossQuote = "";
        usdJpyInstrument.baseVal = "USD";
        usdJpyInstrument.quoteVal = "JPY";
        usdJpyInstrument.numberOfDecimalDigits = 2;
        usdJpyInstrument.isReverse = false;

        mDataContext.setInstruments(Arrays.asList(gbpusdInstrument, usdChfInstrument,
                                                  eurjpyInstrument, usdJpyInstrument));

        // Measured against the positions below: the GBP ask 1.4228 is 10 ticks under the GBPUSD
        // open price, the CHF ask 1.6815 is 10 ticks under the USDCHF open price, and the EURJPY
        // ask 121.13 is 102 ticks over its open price of 120.11.
        mDataContext.addQuoteTicks(Arrays.asList(
                new QuoteTickRT("CHF", InstrumentFieldRT.ASK, new Date(), new BigDecimal("1.6815")),
                new QuoteTickRT("JPY", InstrumentFieldRT.ASK, new Date(), new BigDecimal("132.58")),
                new QuoteTickRT("GBP", InstrumentFieldRT.ASK, new Date(), new BigDecimal("1.4228")),
                new QuoteTickRT("EURJPY", InstrumentFieldRT.ASK, new Date(), new BigDecimal("121.13"))
        ));

        PositionDL positionGBPUSD = new PositionDL();
        positionGBPUSD.instrumentDL = gbpusdInstrument;
        positionGBPUSD.lot = 10000;
        positionGBPUSD.price = new BigDecimal("1.4238");
        positionGBPUSD.type = PositionDL.PositionType.LONG;
        positionGBPUSD.status = PositionDL.PositionStatus.OPEN;

        PositionDL usdChfPosition = new PositionDL();
        usdChfPosition.instrumentDL = usdChfInstrument;
        usdChfPosition.lot = 400000;
        usdChfPosition.price = new BigDecimal("1.6825");
        usdChfPosition.type = PositionDL.PositionType.SHORT;
        usdChfPosition.status = PositionDL.PositionStatus.OPEN;

        PositionDL eurJpyPosition = new PositionDL();
        eurJpyPosition.instrumentDL = eurjpyInstrument;
        eurJpyPosition.lot = 300000;
        eurJpyPosition.price = new BigDecimal("120.11");
        eurJpyPosition.type = PositionDL.PositionType.LONG;
        eurJpyPosition.status = PositionDL.PositionStatus.OPEN;

        // These three open positions are the state that the used-margin, profit-and-loss,
        // free-margin and max-lot tests read without taking any argument.
        mDataContext.setPositions(Arrays.asList(positionGBPUSD, usdChfPosition, eurJpyPosition));
    }


    @Test
    public void testCalculateRateQuoteValToUSD_GBPUSD() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("GBP");

        double rate = ForexAlgorithmUtils.calculateRateQuoteValToUSD(instrument);
        Assert.assertEquals(1, rate, 0.01);
    }

    @Test
    public void testCalculateRateQuoteValToUSD_USDCHF() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("CHF");

        double rate = ForexAlgorithmUtils.calculateRateQuoteValToUSD(instrument);
        // The expected rate equals the CHF ask, because USD is the base currency of this pair.
        Assert.assertEquals(1.6815, rate, 0.01);
    }

    @Test
    public void testCalculateRateQuoteValToUSD_EURJPY() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("EURJPY");

        double rate = ForexAlgorithmUtils.calculateRateQuoteValToUSD(instrument);
        // 132.58 is the JPY instrument's ask, reached through crossQuote, and not EURJPY's own
        // 121.13.
        Assert.assertEquals(132.58, rate, 0.01);
    }

    @Test
    public void testCalculateRateQuoteValToUSD_EURGBP() throws Exception {
        InstrumentDL instrument = new InstrumentDL();
        instrument.name = "EURGBP";
        instrument.crossQuote = "GBP";
        instrument.baseVal = "EUR";
        instrument.quoteVal = "GBP";
        instrument.numberOfDecimalDigits = 4;
        instrument.isReverse = false;

        double rate = ForexAlgorithmUtils.calculateRateQuoteValToUSD(instrument);
        // The expected 0.7 lies within 0.01 of 1 / 1.4228 ≈ 0.7028, the inverse of the ask of the
        // reverse GBP instrument that crossQuote names.
        Assert.assertEquals(0.7, rate, 0.01);
    }

    /**
     * Before the first tick of the instrument that gives the USD rate, a stop price is NaN and a
     * cross-quoted result is zero.
     */
    @Test
    public void testNoRateBeforeTheFirstTick() throws Exception {
        InstrumentDL usdSek = new InstrumentDL();
        usdSek.name = "SEK";
        usdSek.crossQuote = "";
        usdSek.quoteVal = "SEK";
        InstrumentDL eurSek = new InstrumentDL();
        eurSek.name = "EURSEK";
        eurSek.crossQuote = "SEK";
        eurSek.quoteVal = "SEK";
        mDataContext.setInstruments(Arrays.asList(usdSek, eurSek));
        // Only EURSEK gets a tick, so the SEK instrument that the EURSEK crossQuote names has no
        // price yet.
        mDataContext.addQuoteTicks(Arrays.asList(
                new QuoteTickRT("EURSEK", InstrumentFieldRT.ASK, new Date(), new BigDecimal("1.45"))));

        PositionDL position = new PositionDL();
        position.instrumentDL = usdSek;
        Assert.assertTrue(Double.isNaN(ForexAlgorithmUtils.getStopLosePrice(position)));
        position.instrumentDL = eurSek;
        Assert.assertEquals(BigDecimal.ZERO, ForexAlgorithmUtils.calculatePositionResult(position, 1.46));
    }

    @Test
    public void testCalculateTickPrice_GBPUSD() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("GBP");

        PositionDL position = new PositionDL();
        position.lot = 10000;
        position.instrumentDL = instrument;

        double tickPrice = ForexAlgorithmUtils.calculateTickPrice(position);
        // 10000 lot × one tick of 0.0001 (4 digits) gives 1 USD per tick, and the USD rate is 1.
        Assert.assertEquals(1, tickPrice, 0.01);
    }

    @Test
    public void testCalculateTickPrice_USDCHF() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("CHF");

        PositionDL position = new PositionDL();
        position.lot = 100000;
        position.instrumentDL = instrument;

        double tickPrice = ForexAlgorithmUtils.calculateTickPrice(position);
        // 100000 × 0.0001 gives 10 CHF per tick, and 10 / 1.6815 ≈ 5.947 USD.
        Assert.assertEquals(5.95, tickPrice, 0.01);
    }

    @Test
    public void testCalculateTickPrice_EURJPY() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("EURJPY");

        PositionDL position = new PositionDL();
        position.lot = 1000000;
        position.instrumentDL = instrument;

        double tickPrice = ForexAlgorithmUtils.calculateTickPrice(position);
        // 1000000 × 0.01 (2 digits) gives 10000 JPY per tick, and 10000 / 132.58 ≈ 75.43 USD.
        Assert.assertEquals(75.43, tickPrice, 0.01);
    }

    @Test
    public void testCalculateTickPrice_EURGBP() throws Exception {
        InstrumentDL instrument = new InstrumentDL();
        instrument.name = "EURGBP";
        instrument.crossQuote = "GBP";
        instrument.baseVal = "EUR";
        instrument.quoteVal = "GBP";
        instrument.numberOfDecimalDigits = 4;
        instrument.isReverse = false;

        PositionDL position = new PositionDL();
        position.lot = 20000;
        position.instrumentDL = instrument;

        double tickPrice = ForexAlgorithmUtils.calculateTickPrice(position);
        // 20000 × 0.0001 gives 2 GBP per tick, and 2 / 0.7028 ≈ 2.846 USD, within 0.01 of 2.85.
        Assert.assertEquals(2.85, tickPrice, 0.01);
    }

    @Test
    public void testCalculateMarginPosLessLevel1() throws Exception {
        InstrumentDL instrument = new InstrumentDL();
        instrument.stepLot = 1000;
        // The margin rate the expected result is computed with: 23 per step up to level 1.
        instrument.leverages = Arrays.asList(new LeverageInterval(0, 300000, 23, 0));

        PositionDL position = new PositionDL();
        position.lot = 10000;
        position.instrumentDL = instrument;

        // 10000 / 1000 = 10 steps at 23 per step gives the expected 230.
        double marginPos = ForexAlgorithmUtils.calculateMarginPos(position, 0);
        Assert.assertEquals(230, marginPos, 0.01);
    }

    @Test
    public void testCalculateMarginPosEqualLevel1() throws Exception {
        InstrumentDL instrument = new InstrumentDL();
        instrument.stepLot = 1500;
        // The margin rate the expected result is computed with: 23 per step up to level 1.
        instrument.leverages = Arrays.asList(new LeverageInterval(0, 300000, 23, 0));

        PositionDL position = new PositionDL();
        position.lot = 300000;
        position.instrumentDL = instrument;

        double marginPos = ForexAlgorithmUtils.calculateMarginPos(position, 0);
        // 300000 / 1500 = 200 steps at 23 each gives 4600; the lot equals level 1, so the whole
        // lot lies inside the first interval.
        Assert.assertEquals(4600, marginPos, 0.01);
    }

    @Test
    public void testCalculateUsedMargin() throws Exception {
        double usedMargin = ForexAlgorithmUtils.calculateUsedMargin();
        // The expected 4010 is the margin of the three positions from setUp, taken from their
        // instruments' leverage intervals and the level 1 of 300000.
        Assert.assertEquals(4010, usedMargin, 0.01);
    }

    @Test
    public void testCalculatePL() throws Exception {
        BigDecimal pl = ForexAlgorithmUtils.calculatePL();
        // Traced from setUp: GBPUSD long 10000 falls 10 ticks at 1 USD each, giving −10; USDCHF
        // short 400000 gains 10 ticks at 40 / 1.6815 ≈ 23.788, giving 237.88; EURJPY long 300000
        // gains 102 ticks at 3000 / 132.58 ≈ 22.628, giving 2308.04. The sum is 2535.92.
        Assert.assertEquals(new BigDecimal("2535.92"), pl);
    }

    @Test
    public void testFreeMargin() throws Exception {
        double freeMargin = ForexAlgorithmUtils.calculateFreeMargin();
        // Deposit 10000 + profit and loss 2535.92 − used margin 4010 = 8525.92.
        Assert.assertEquals(8525.92, freeMargin, 0.01);
    }

    @Test
    public void testCalculateMaxLotSizeFixedMargin() throws Exception {
        InstrumentDL instrument = new InstrumentDL();
        instrument.stepLot = 1000;
        instrument.useLeverage = false;
        instrument.maxLotDeal = 50000000;
        // The margin rate the expected result is computed with: 13 per step up to level 1.
        instrument.leverages = Arrays.asList(new LeverageInterval(0, 300000, 13, 0));

        PositionDL position = new PositionDL();
        position.lot = 400000;
        position.instrumentDL = instrument;

        double maxLot = ForexAlgorithmUtils.calculateMaxLot(instrument);
        // Free margin 8525.92 / 13 per step = 655.84 steps, and × stepLot 1000 gives 655840.
        Assert.assertEquals(655840, maxLot, 0.01);
    }

    @Test
    public void testCalculateMaxLotSizeUseLeverage() throws Exception {
        InstrumentDL instrument = new InstrumentDL();
        instrument.stepLot = 1000;
        instrument.useLeverage = true;
        instrument.maxLotDeal = 50000000;
        // The leverage the expected result is computed with: 103 up to level 1.
        instrument.leverages = Arrays.asList(new LeverageInterval(0, 300000, 0, 103));

        PositionDL position = new PositionDL();
        position.lot = 20000;
        position.instrumentDL = instrument;

        double maxLot = ForexAlgorithmUtils.calculateMaxLot(instrument);
        // Free margin 8525.92 × leverage 103 = 878169.76.
        Assert.assertEquals(878169.76, maxLot, 0.01);
    }

    @Test
    public void testCalculateRoundLot() throws Exception {
        // Every expected value here is at or below its input; for example, 163 gives 150 with a
        // step of 50 but 160 with a step of 1.
        Assert.assertEquals(8, ForexAlgorithmUtils.roundLot(8, 1));
        Assert.assertEquals(150, ForexAlgorithmUtils.roundLot(163, 50));
        Assert.assertEquals(6000, ForexAlgorithmUtils.roundLot(6000, 1000));

        Assert.assertEquals(95, ForexAlgorithmUtils.roundLot(98, 1));
        Assert.assertEquals(7000, ForexAlgorithmUtils.roundLot(7000, 50));
        Assert.assertEquals(55000, ForexAlgorithmUtils.roundLot(58000, 1000));

        Assert.assertEquals(160, ForexAlgorithmUtils.roundLot(163, 1));
        Assert.assertEquals(75000, ForexAlgorithmUtils.roundLot(76000, 50));
        Assert.assertEquals(120000, ForexAlgorithmUtils.roundLot(123000, 1000));

        Assert.assertEquals(7000, ForexAlgorithmUtils.roundLot(7000, 1));
        Assert.assertEquals(145000, ForexAlgorithmUtils.roundLot(146000, 50));
        Assert.assertEquals(1600000, ForexAlgorithmUtils.roundLot(1633000, 1000));

        Assert.assertEquals(76000, ForexAlgorithmUtils.roundLot(76000, 1));
        Assert.assertEquals(1300000, ForexAlgorithmUtils.roundLot(1333000, 50));
        Assert.assertEquals(34000000, ForexAlgorithmUtils.roundLot(34534564, 1000));
    }
}

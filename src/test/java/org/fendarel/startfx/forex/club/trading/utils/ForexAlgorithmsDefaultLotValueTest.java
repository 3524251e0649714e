/*
 * Checks how ForexAlgorithmUtils turns the lot of the last stored position into a lot count, a
 * converted lot and a default lot for another instrument. setUp fills the shared DataContext with
 * a fresh user deposit, an empty position list, six instruments and ask quotes. Each test then
 * stores a last position through initLastPosition, and only after that calls the method under
 * test. Every expected value matches the stored lot counted in steps of its own instrument's
 * stepLot and then multiplied by the target's stepLot, so 18 gold units become 18000 for CHF and
 * 900 for silver.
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
public class ForexAlgorithmsDefaultLotValueTest {
    /**
     * DataContext.getInstance() hands every test the same shared object, so setUp must overwrite
     * each part a test reads. The last position is not reset there; each test stores its own
     * through initLastPosition before using it.
     */
    final DataContext mDataContext = DataContext.getInstance();

    @Before
    public void setUp() throws Exception {
        // A new UserInfoDL on every run restores the 10000 deposit, so tests that lower it to 2000
        // do not carry that into later tests.
        UserInfoDL userInfoDL = new UserInfoDL();
        userInfoDL.deposit = 10000;
        mDataContext.setUserInfo(userInfoDL);
        // No open positions, so the free margin is the deposit and not what an earlier class left.
        mDataContext.setPositions(Arrays.<PositionDL>asList());

        // The stepLot and minLot set here are the units the expected lots are counted in: 1000 for
        // the currency pairs, 1 for gold and 50 for silver.
        InstrumentDL gbp = new InstrumentDL();
        gbp.name = "GBP";
        // Instrument ids must stay distinct, because one test finds its instrument again by
        // instrId; the six ids used are 12, 0, 4, 3, 27 and 26.
        gbp.instrId = 12;
        gbp.crossQuote = "";
        gbp.baseVal = "GBP";
        gbp.quoteVal = "USD";
        gbp.stepLot = 1000;
        gbp.useLeverage = true;
        gbp.minLot = 1000;
        gbp.numberOfDecimalDigits = 4;
        gbp.isReverse = true;
        // Every instrument gets two LeverageInterval entries that meet at 300000, the first
        // starting at 0 and the second running to 30000000000.0.
        gbp.leverages = Arrays.asList(new LeverageInterval[]{
                new LeverageInterval(0, 300000, 1, 100),
                new LeverageInterval(300000, 30000000000.0, 20, 0)
        });
        gbp.maxLotDeal = 50000000;

        InstrumentDL chf = new InstrumentDL();
        chf.name = "CHF";
        chf.instrId = 0;
        chf.crossQuote = "";
        chf.baseVal = "USD";
        chf.quoteVal = "CHF";
        chf.stepLot = 1000;
        chf.useLeverage = true;
        chf.minLot = 1000;
        chf.numberOfDecimalDigits = 4;
        chf.isReverse = false;
        chf.leverages = Arrays.asList(new LeverageInterval[]{
                new LeverageInterval(0, 300000, 10, 100),
                new LeverageInterval(300000, 30000000000.0, 20 , 20)
        });
        chf.maxLotDeal = 50000000;

        InstrumentDL eurjpy = new InstrumentDL();
        eurjpy.name = "EURJPY";
        eurjpy.instrId = 4;
        eurjpy.crossQuote = "JPY";
        eurjpy.baseVal = "EUR";
        eurjpy.quoteVal = "JPY";
        eurjpy.stepLot = 1000;
        eurjpy.useLeverage = true;
        eurjpy.minLot = 1000;
        eurjpy.numberOfDecimalDigits = 2;
        eurjpy.isReverse = false;
        eurjpy.leverages = Arrays.asList(new LeverageInterval[]{
                new LeverageInterval(0, 300000, 0 , 100),
                new LeverageInterval(300000, 30000000000.0, 10, 20)
        });
        eurjpy.maxLotDeal = 50000000;


        InstrumentDL jpy = new InstrumentDL();
        jpy.name = "JPY";
        jpy.instrId = 3;
        jpy.crossQuote = "";
        jpy.baseVal = "USD";
        jpy.quoteVal = "JPY";
        jpy.stepLot = 1000;
        jpy.minLot = 1000;
        jpy.useLeverage = true;
        jpy.numberOfDecimalDigits = 2;
        jpy.isReverse = false;
        jpy.leverages = Arrays.asList(new LeverageInterval[]{
                new LeverageInterval(0, 300000, 0 , 100),
                new LeverageInterval(300000, 30000000000.0, 0, 20)
        });
        jpy.maxLotDeal = 50000000;

        InstrumentDL gold = new InstrumentDL();
        gold.name = "XAUUSD";
        gold.instrId = 27;
        gold.crossQuote = "";
        gold.baseVal = "XAUUSD";
        gold.quoteVal = "USD";
        gold.stepLot = 1;
        gold.minLot = 1;
        gold.useLeverage = false;
        gold.numberOfDecimalDigits = 2;
        gold.isReverse = true;
        gold.leverages = Arrays.asList(new LeverageInterval[]{
                new LeverageInterval(0, 300000, 0 , 100),
                new LeverageInterval(300000, 30000000000.0, 0, 20)
        });
        // Gold's deal cap of 1000 sits well above the 300 units the largest gold test stores.
        gold.maxLotDeal = 1000;


        InstrumentDL silver = new InstrumentDL();
        silver.name = "XAGUSD";
        silver.instrId = 26;
        silver.crossQuote = "";
        silver.baseVal = "XAGUSD";
        silver.quoteVal = "USD";
        silver.stepLot = 50;
        silver.useLeverage = false;
        silver.numberOfDecimalDigits = 2;
        silver.minLot = 50;
        silver.isReverse = true;
        silver.leverages = Arrays.asList(new LeverageInterval[]{
                new LeverageInterval(0, 300000, 0 , 100),
                new LeverageInterval(300000, 30000000000.0, 0, 20)
        });
        silver.maxLotDeal = 50000;

        mDataContext.setInstruments(Arrays.asList(new InstrumentDL[]{gbp, chf, eurjpy, jpy, gold, silver}));


        // Ask prices go in for five instruments, each tick keyed by the instrument's name field;
        // EURJPY gets no tick.
        mDataContext.addQuoteTicks(Arrays.asList(new QuoteTickRT[]{
                new QuoteTickRT("CHF", InstrumentFieldRT.ASK, new Date(), new BigDecimal("1.6815")),
                new QuoteTickRT("JPY", InstrumentFieldRT.ASK, new Date(), new BigDecimal("132.58")),
                new QuoteTickRT("GBP", InstrumentFieldRT.ASK, new Date(), new BigDecimal("1.4228")),
                new QuoteTickRT("XAUUSD", InstrumentFieldRT.ASK, new Date(), new BigDecimal("1605.49")),
                new QuoteTickRT("XAGUSD", InstrumentFieldRT.ASK, new Date(), new BigDecimal("28.71"))
                }
                )
         );

    }

    @Test
    public void testCalculateGoldLotRatio() throws Exception {
        // gold, 300 lots
        initLastPosition(mDataContext.getInstrument("XAUUSD"), 300);

        // The instrument is fetched back through the stored last position's instrId instead of
        // being passed directly, so this also runs storeLastPosition, getLastPosition and the id
        // lookup in that order.
        long ratio = ForexAlgorithmUtils.calculateLotRatio(mDataContext.getInstrumentWithInstrId(
                mDataContext.getLastPosition().instrumentDL.instrId
        ), 300);

        // 300 gold units at stepLot 1 give 300 / 1 = 300.
        Assert.assertEquals(300l, ratio);
    }

    @Test
    public void testCalculateShfLotRatio() throws Exception {
        // shf, 15 lot
        initLastPosition(mDataContext.getInstrument("CHF"), 15000);

        long ratio = ForexAlgorithmUtils.calculateLotRatio(mDataContext.getInstrumentWithInstrId(
                mDataContext.getLastPosition().instrumentDL.instrId
        ), 15000);

        // 15000 CHF units at stepLot 1000 give 15000 / 1000 = 15.
        Assert.assertEquals(15l, ratio);
    }

    @Test
    public void testCalculateSilverLotRatio() throws Exception {
        // silver, 6 lots
        initLastPosition(mDataContext.getInstrument("XAGUSD"), 300);

        long ratio = ForexAlgorithmUtils.calculateLotRatio(mDataContext.getInstrumentWithInstrId(
                mDataContext.getLastPosition().instrumentDL.instrId
        ), 300);

        // 300 silver units at stepLot 50 give 300 / 50 = 6.
        Assert.assertEquals(6l, ratio);
    }


    // Example 1
    @Test
    public void testConvertLastDefaultLotExampleOne() throws Exception {
        // 1 lot shf
        initLastPosition(mDataContext.getInstrument("CHF"), 1000);

        // The last position is one CHF step of 1000, so each target expects exactly one of its own
        // steps.
        double goldLot = ForexAlgorithmUtils.convertLastDealLot(mDataContext.getInstrument("XAUUSD"));
        double silverLot = ForexAlgorithmUtils.convertLastDealLot(mDataContext.getInstrument("XAGUSD"));

        // One gold step is 1 unit and one silver step is 50 units.
        Assert.assertEquals(1.0d, goldLot);
        Assert.assertEquals(50d, silverLot);
    }

    // Example 2
    @Test
    public void testConvertLastDefaultLotExampleTwo() throws Exception {
        // 10 lots shf
        initLastPosition(mDataContext.getInstrument("CHF"), 10000);

        double goldLot = ForexAlgorithmUtils.convertLastDealLot(mDataContext.getInstrument("XAUUSD"));
        double silverLot = ForexAlgorithmUtils.convertLastDealLot(mDataContext.getInstrument("XAGUSD"));

        // Ten steps give 10 × 1 = 10 for gold and 10 × 50 = 500 for silver.
        Assert.assertEquals(10.0d, goldLot);
        Assert.assertEquals(500.0d, silverLot);
    }

    // Example 3
    @Test
    public void testConvertLastDefaultLotExampleThree() throws Exception {
        // 3 lot shf
        initLastPosition(mDataContext.getInstrument("CHF"), 3000);

        double goldLot = ForexAlgorithmUtils.convertLastDealLot(mDataContext.getInstrument("XAUUSD"));
        double silverLot = ForexAlgorithmUtils.convertLastDealLot(mDataContext.getInstrument("XAGUSD"));

        Assert.assertEquals(3.0d, goldLot);
        // Three steps give 3 × 1 = 3 for gold and 3 × 50 = 150 for silver.
        Assert.assertEquals(150d, silverLot);
    }


    // Example 4
    @Test
    public void testConvertLastDefaultLotExampleFour() throws Exception {
        // 18 lots gold
        initLastPosition(mDataContext.getInstrument("XAUUSD"), 18);

        double chfLot = ForexAlgorithmUtils.convertLastDealLot(mDataContext.getInstrument("CHF"));
        double silverLot = ForexAlgorithmUtils.convertLastDealLot(mDataContext.getInstrument("XAGUSD"));

        // Converting the other way, 18 gold units are 18 steps, giving 18 × 1000 = 18000 for CHF
        // and 18 × 50 = 900 for silver.
        Assert.assertEquals(18000d, chfLot);
        Assert.assertEquals(900d, silverLot);
    }



    // Example 1
    @Test
    public void testCalculateDefaultLotExampleOne() throws Exception {
        // gold 18 lots
        initLastPosition(mDataContext.getInstrument("XAUUSD"), 18);

        double newLot = ForexAlgorithmUtils.calculateDefaultLot(mDataContext.getInstrument("CHF"));

        // This is the same figure convertLastDealLot gives in the fourth conversion example, so
        // with the 10000 deposit the default lot for CHF equals the converted lot.
        Assert.assertEquals(18000d, newLot);
    }

    // Example 2
    @Test
    public void testCalculateDefaultLotExampleTwo() throws Exception {
        // gold 300 lots
        initLastPosition(mDataContext.getInstrument("XAUUSD"), 300);

        // A free margin of 2000 at CHF's 1:100 gives the maximal lot of 200000 this example uses.
        mDataContext.getUserInfo().deposit = 2000;
        double newLot = ForexAlgorithmUtils.calculateDefaultLot(mDataContext.getInstrument("CHF"));

        // Converting 300 gold units would give 300 × 1000 = 300000 for CHF, above the 200000 named
        // in the comment above, and the expected result is 200000.
        Assert.assertEquals(200000d, newLot);
    }

    // Example 3
    @Test
    public void testCalculateDefaultLotExampleThree() throws Exception {
        // gold 1 lots
        initLastPosition(mDataContext.getInstrument("XAUUSD"), 1);

        double newLot = ForexAlgorithmUtils.calculateDefaultLot(mDataContext.getInstrument("XAGUSD"));

        // One gold step maps to one silver step of 50 units.
        Assert.assertEquals(50d, newLot);
    }

    // Example 4
    @Test
    public void testCalculateDefaultLotExampleFour() throws Exception {
        // chf 18 lots
        initLastPosition(mDataContext.getInstrument("CHF"), 18000);

        double newLot = ForexAlgorithmUtils.calculateDefaultLot(mDataContext.getInstrument("XAGUSD"));

        // 18 CHF steps × 50 = 900, the same figure the fourth conversion example reaches from 18
        // gold units.
        Assert.assertEquals(900d, newLot);
    }


    // Example 5 when no last position
    @Test
    public void testCalculateDefaultLotExampleFive() throws Exception {
        // Storing null leaves no last position to convert.
        initLastPosition(null, 0);

        // A free margin of 2000 at CHF's 1:100 gives the maximal lot of 200000 this example uses.
        mDataContext.getUserInfo().deposit = 2000;
        double newLot = ForexAlgorithmUtils.calculateDefaultLot(mDataContext.getInstrument("CHF"));

        // With no previous deal the expected lot is 20000, below the 200000 maximum named in the
        // comment above.
        Assert.assertEquals(20000d, newLot);
    }


    /**
     * Stores a LONG position without take-profit or stop-loss as the DataContext's last position;
     * only the instrument and lot vary between tests. A null instrument stores null rather than a
     * position with no instrument.
     */
    private void initLastPosition(InstrumentDL instrumentDL, long lot) {

        if (instrumentDL != null) {
            PositionDL positionDL = new PositionDL();
            positionDL.instrumentDL = instrumentDL;
            positionDL.type = PositionDL.PositionType.LONG;
            positionDL.lot = lot;
            positionDL.hasTakeProfit = false;
            positionDL.hasStopLoss = false;

            mDataContext.storeLastPosition(positionDL);

        } else {
            mDataContext.storeLastPosition(null);
        }
    }
}

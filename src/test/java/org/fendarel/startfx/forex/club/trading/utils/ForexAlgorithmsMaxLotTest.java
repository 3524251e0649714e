/*
 * Repeats the USD-conversion and tick-value checks of the general test against a smaller market
 * seeded in the shared DataContext: five instruments and ask ticks for only CHF, JPY and GBP. This
 * setUp sets no level 1, deposit, leverages, stepLot or positions, so only the conversion and
 * tick-value paths are covered. EURJPY and EURGBP get no ticks of their own, so their expected
 * values come entirely from the JPY and GBP ticks that their crossQuote names.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import java.util.Arrays;

import java.math.BigDecimal;
import java.util.Date;

import junit.framework.Assert;

import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.model.realtime.InstrumentFieldRT;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FXRobolectricTestRunner.class)
public class ForexAlgorithmsMaxLotTest {

    final DataContext mDataContext = DataContext.getInstance();

    @Before
    public void setUp() throws Exception {
        InstrumentDL gbpusdInstrument = new InstrumentDL();
        gbpusdInstrument.name = "GBP";
        gbpusdInstrument.crossQuote = "";
        gbpusdInstrument.baseVal = "GBP";
        gbpusdInstrument.quoteVal = "USD";
        gbpusdInstrument.numberOfDecimalDigits = 4;
        gbpusdInstrument.isReverse = true;

        InstrumentDL usdChfInstrument = new InstrumentDL();
        usdChfInstrument.name = "CHF";
        usdChfInstrument.crossQuote = "";
        usdChfInstrument.baseVal = "USD";
        usdChfInstrument.quoteVal = "CHF";
        usdChfInstrument.numberOfDecimalDigits = 4;
        usdChfInstrument.isReverse = false;

        InstrumentDL eurjpyInstrument = new InstrumentDL();
        eurjpyInstrument.name = "EURJPY";
        eurjpyInstrument.crossQuote = "JPY";
        eurjpyInstrument.baseVal = "EUR";
        eurjpyInstrument.quoteVal = "JPY";
        eurjpyInstrument.numberOfDecimalDigits = 2;
        eurjpyInstrument.isReverse = false;

        InstrumentDL usdJpyInstrument = new InstrumentDL();
        usdJpyInstrument.name = "JPY";
        usdJpyInstrument.crossQuote = "";
        usdJpyInstrument.baseVal = "USD";
        usdJpyInstrument.quoteVal = "JPY";
        usdJpyInstrument.numberOfDecimalDigits = 2;
        usdJpyInstrument.isReverse = false;

        // EURGBP is registered in the context here, while the general test builds it inside each
        // test; its crossQuote "GBP" names the reverse GBPUSD instrument.
        InstrumentDL eurgbpInstrument = new InstrumentDL();
        eurgbpInstrument.name = "EURGBP";
        eurgbpInstrument.crossQuote = "GBP";
        eurgbpInstrument.baseVal = "EUR";
        eurgbpInstrument.quoteVal = "GBP";
        eurgbpInstrument.numberOfDecimalDigits = 4;
        eurgbpInstrument.isReverse = false;

        mDataContext.setInstruments(Arrays.asList(gbpusdInstrument, usdChfInstrument,
                                                  eurjpyInstrument, usdJpyInstrument, eurgbpInstrument));

        // No EURJPY tick is added here, unlike the general test; the EURJPY expectations still
        // hold because they depend only on the JPY ask.
        mDataContext.addQuoteTicks(Arrays.asList(
                new QuoteTickRT("CHF", InstrumentFieldRT.ASK, new Date(), new BigDecimal("1.6815")),
                new QuoteTickRT("JPY", InstrumentFieldRT.ASK, new Date(), new BigDecimal("132.58")),
                new QuoteTickRT("GBP", InstrumentFieldRT.ASK, new Date(), new BigDecimal("1.4228"))
        ));
    }

    @Test
    public void testCalculateRateQuoteValToUSD_GBPUSD() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("GBP");

        double rate = ForexAlgorithmUtils.calculateRateQuoteValToUSD(instrument);
        // GBPUSD is quoted in USD and marked reverse, so a rate of 1 is expected.
        Assert.assertEquals(1, rate, 0.01);
    }

    @Test
    public void testCalculateRateQuoteValToUSD_USDCHF() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("CHF");

        double rate = ForexAlgorithmUtils.calculateRateQuoteValToUSD(instrument);
        // The expected rate equals the CHF ask 1.6815.
        Assert.assertEquals(1.6815, rate, 0.01);
    }

    @Test
    public void testCalculateRateQuoteValToUSD_EURJPY() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("EURJPY");

        double rate = ForexAlgorithmUtils.calculateRateQuoteValToUSD(instrument);
        // 132.58 is the JPY ask; EURJPY has no tick in this fixture.
        Assert.assertEquals(132.58, rate, 0.01);
    }

    @Test
    public void testCalculateRateQuoteValToUSD_EURGBP() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("EURGBP");

        double rate = ForexAlgorithmUtils.calculateRateQuoteValToUSD(instrument);
        // The expected 0.7 is within 0.01 of 1 / 1.4228 ≈ 0.7028.
        Assert.assertEquals(0.7, rate, 0.01);
    }

    @Test
    public void testCalculateTickPrice_GBPUSD() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("GBP");

        PositionDL position = new PositionDL();
        position.lot = 10000;
        position.instrumentDL = instrument;

        double tickPrice = ForexAlgorithmUtils.calculateTickPrice(position);
        // 10000 × 0.0001 gives 1 USD per tick at a rate of 1.
        Assert.assertEquals(1, tickPrice, 0.01);
    }

    @Test
    public void testCalculateTickPrice_USDCHF() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("CHF");

        PositionDL position = new PositionDL();
        position.lot = 100000;
        position.instrumentDL = instrument;

        double tickPrice = ForexAlgorithmUtils.calculateTickPrice(position);
        // 100000 × 0.0001 gives 10 CHF per tick, and 10 / 1.6815 ≈ 5.95 USD.
        Assert.assertEquals(5.95, tickPrice, 0.01);
    }

    @Test
    public void testCalculateTickPrice_EURJPY() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("EURJPY");

        PositionDL position = new PositionDL();
        position.lot = 1000000;
        position.instrumentDL = instrument;

        double tickPrice = ForexAlgorithmUtils.calculateTickPrice(position);
        // 1000000 × 0.01 gives 10000 JPY per tick, and 10000 / 132.58 ≈ 75.43 USD.
        Assert.assertEquals(75.43, tickPrice, 0.01);
    }

    @Test
    public void testCalculateTickPrice_EURGBP() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("EURGBP");

        PositionDL position = new PositionDL();
        position.lot = 20000;
        position.instrumentDL = instrument;

        double tickPrice = ForexAlgorithmUtils.calculateTickPrice(position);
        // 20000 × 0.0001 gives 2 GBP per tick, and 2 × 1.4228 ≈ 2.846 USD.
        Assert.assertEquals(2.85, tickPrice, 0.01);
    }

    @Test
    public void testCalculateMaxLot_GBPUSD() throws Exception {
        InstrumentDL instrument = mDataContext.getInstrument("EURGBP");

        PositionDL position = new PositionDL();
        position.lot = 20000;
        position.instrumentDL = instrument;

        double tickPrice = ForexAlgorithmUtils.calculateTickPrice(position);
        // The EURGBP instrument with a 20000 lot gives the same 2 GBP per tick, so the expected
        // 2.85 matches the tick-value test above.
        Assert.assertEquals(2.85, tickPrice, 0.01);
    }
}

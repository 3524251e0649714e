package org.fendarel.startfx.forex.club.trading.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.ServerInfo;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.OptionsDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.TRADER_SKILL_LEVEL;
import org.fendarel.startfx.forex.club.trading.model.dealing.UserInfoDL;
import org.fendarel.startfx.forex.club.trading.stubs.Market;

/**
 * For tests of the quote, history and news services without a dealing login: fills DataContext
 * with what DealingService stores after a login (server info, user info, options, level,
 * instruments, no positions), taken from the stand-in Market, through DataContext's public setters
 * and in DealingService's order. The real-time and history services wait for the instruments; the
 * news service logs in only when DataContext is full.
 */
public final class MarketSeed {

    private MarketSeed() {
    }

    /** Empties DataContext (it outlives a test), then fills it as a dealing login would. */
    public static void seedDealingLogin() {
        DataContext dataContext = DataContext.getInstance();
        // Reset comes first, so instruments, positions or users from earlier tests do not carry
        // over.
        dataContext.reset();
        dataContext.setServerInfo(new ServerInfo());

        UserInfoDL user = new UserInfoDL();
        user.userId = 1;
        user.login = "startfx";
        user.deposit = 10000;
        user.tariffType = UserInfoDL.TariffType.TARIFF_DEMO;
        user.tariffName = UserInfoDL.TariffName.TARIFF_MICRO;
        user.tariffNameLabel = "Micro";
        user.skillLevel = TRADER_SKILL_LEVEL.LEVEL4;
        // User info and options are set before the instruments, as a login does; the services
        // waiting on instruments start only once these are in place.
        dataContext.setUserInfo(user);

        OptionsDL options = new OptionsDL();
        options.quoteType = OptionsDL.QuoteType.INSTANT_EXECUTION;
        dataContext.setOptions(options);
        dataContext.setLevel1(0);

        List<InstrumentDL> instruments = new ArrayList<InstrumentDL>();
        for (Market.Instrument instrument : Market.INSTRUMENTS) {
            InstrumentDL dl = new InstrumentDL();
            dl.name = instrument.name;
            dl.instrId = instrument.id;
            dl.numberOfDecimalDigits = instrument.digits;
            dl.baseVal = instrument.baseVal;
            dl.quoteVal = instrument.quoteVal;
            // The alias joins base and quote with a slash, so AAA and BBB give AAA/BBB.
            dl.alias = instrument.baseVal + "/" + instrument.quoteVal;
            // Every instrument takes lots from 1 to 100 in steps of 1.
            dl.minLot = 1;
            dl.maxLot = 100;
            dl.maxLotDeal = 100;
            dl.stepLot = 1;
            instruments.add(dl);
        }
        dataContext.setInstruments(instruments);
        // Positions are set last, as an empty list, so readers see a login with no open positions.
        dataContext.setPositions(Collections.<PositionDL>emptyList());
    }
}

/*
 * Holds the trading session's shared data in one instance: instruments, positions, options, user
 * and server info, the last two quote ticks per instrument, candle history and news. Setters
 * replace state and post DataChangedEvent subclasses on the Otto bus. The instance registers with
 * the bus when it is constructed, which lets its @Produce methods hand the current instruments and
 * deposit to new subscribers. reset clears the dealing, realtime, news and history groups, and
 * isEmpty reports whether dealing data still needs loading. Incoming quote ticks pass a filter
 * that drops stale or repeated ticks before listeners hear of them.
 */
package org.fendarel.startfx.forex.club.trading.data;

import com.squareup.otto.Produce;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.StartLoginActivity;
import org.fendarel.startfx.forex.club.trading.classes.BitOptions;
import org.fendarel.startfx.forex.club.trading.classes.CircularFIFOBuffer;
import org.fendarel.startfx.forex.club.trading.model.ServerInfo;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.OptionsDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.UserInfoDL;
import org.fendarel.startfx.forex.club.trading.model.history.CandleInfoHs;
import org.fendarel.startfx.forex.club.trading.model.news.NewsItem;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;
import org.fendarel.startfx.forex.club.trading.utils.ForexAlgorithmUtils;

public class DataContext {

    /**
     * Two ticks per instrument are exactly what getLastChangesForQuote compares: the newest and
     * the one before it.
     */
    private static final int TICK_CIRCULAR_FIFO_BUFFER_SIZE = 2;

    public static final String TAG = DataContext.class.getSimpleName();

    private static final DataContext DATA_CONTEXT = new DataContext();


    private Set<InstrumentDL> mInstruments;
    private Set<PositionDL> mPositions;
    private OptionsDL mOptions;
    private UserInfoDL mUserInfo;
    private PositionDL mLastPosition;
    private ServerInfo mServerInfo;
    private BitOptions mTerminalOptions;
    private long mLevel1;
    private List<CandleInfoHs> mCandleInfos;

    private Map<String, CircularFIFOBuffer<QuoteTickRT>> mLastQuoteTicksMap;

    public static DataContext getInstance() {
        return DATA_CONTEXT;
    }

    static {
        // Runs after the constructor and creates the instrument set, position set, tick map and
        // candle list that the other methods iterate; before this, those fields are null.
        DATA_CONTEXT.reset();
    }

    private DataContext() {
        // Registering here is what allows Otto to call the @Produce methods below when a
        // subscriber registers.
        BusProvider.getInstance().register(this);
    }

    public void reset() {
        resetDealing();
        resetRealTime();
        resetNews();
        resetHistory();
    }

    /**
     * After reset the instrument and position sets are non-null, so in practice this checks
     * options, the options' quote type, user info and server info.
     */
    public boolean isEmpty() {
        return (mInstruments == null ||
                mPositions == null ||
                mOptions == null ||
                mOptions.quoteType == null ||
                mUserInfo == null ||
                mServerInfo == null);
    }

    public void resetDealing() {
        mLevel1 = -1;
        mInstruments = new HashSet<>();
        mPositions = new HashSet<>();
        mUserInfo = null;
        mOptions = null;
        mLastPosition = null;
        mServerInfo = null;
    }

    public void setLevel1(long level1) {
        mLevel1 = level1;
    }

    public long getLevel1() {
        return mLevel1;
    }

    public ServerInfo getServerInfo() {
        return mServerInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        mServerInfo = serverInfo;
        BusProvider.getInstance().post(new DataChangedEvent.ServerInfoChanged());
    }

    /**
     * When no options are loaded it posts StartLoginActivity and returns null, so callers must
     * handle a null result.
     */
    public OptionsDL getOptions() {
        if (mOptions == null) {
            BusProvider.getInstance().post(new StartLoginActivity());
            return null;
        }
        return OptionsDL.copyOf(mOptions);
    }

    public void setOptions(OptionsDL options) {
        mOptions = OptionsDL.copyOf(options);
    }

    /**
     * Clears and refills the existing set in place, so a set obtained earlier from getInstruments
     * sees the new contents; the posted event carries that same set.
     */
    public void setInstruments(List<InstrumentDL> instruments) {
        mInstruments.clear();
        mInstruments.addAll(instruments);
        BusProvider.getInstance().post(new DataChangedEvent.InstrumentListChanged(mInstruments));
    }

    public Set<InstrumentDL> getInstruments() {
        return mInstruments;
    }

    /**
     * For each instrument it scans every position, so the cost is instruments times positions. An
     * instrument is kept only when no open position refers to it by equals.
     */
    public List<InstrumentDL> getInstrumentsWithoutOpenPositions() {
        List<InstrumentDL> instruments = new ArrayList<>();
        for (InstrumentDL instrument : mInstruments) {
            boolean hasOpenPosition = false;
            for (PositionDL position : mPositions) {
                if(instrument.equals(position.instrumentDL) && position.isOpen()) {
                    hasOpenPosition = true;
                }
            }
            if(!hasOpenPosition) {
                instruments.add(instrument);
            }
        }
        return instruments;
    }

    public InstrumentDL getInstrumentWithInstrId(int instrId) {
        for(InstrumentDL instrument : mInstruments) {
            if(instrument.instrId == instrId) {
                return instrument;
            }
        }
        return null;
    }

    public InstrumentDL getInstrument(String instrumentName) {
        for(InstrumentDL instrument : mInstruments) {
            if(instrument.name.equals(instrumentName)) {
                return instrument;
            }
        }
        return null;
    }

    /**
     * Unlike setInstruments, this swaps in a new set, so references taken earlier keep the old
     * positions; positions equal under PositionDL equality collapse into one.
     */
    public void setPositions(List<PositionDL> positions) {
        mPositions = new HashSet<>(positions);
        BusProvider.getInstance().post(new DataChangedEvent.PositionsChanged());
    }

    public List<PositionDL> getOpenPositions() {
        ArrayList<PositionDL> openPositions = new ArrayList<PositionDL>();
        for (PositionDL position : mPositions) {
            if (position.isOpen()) openPositions.add(position);
        }
        // Sorting is needed because the source HashSet iterates in no defined order.
        Collections.sort(openPositions, new PositionDL.Comparators.DateLastChangeASC());
        return openPositions;
    }

    public boolean hasOpenPositions(InstrumentDL instrument) {
        for(PositionDL position : mPositions) {
            if(instrument.equals(position.instrumentDL) && position
                    .isOpen()) {
                return true;
            }
        }
        return false;
    }

    public List<PositionDL> getOpenPositionsForInstrument(InstrumentDL instrument) {
        ArrayList<PositionDL> positions = new ArrayList<>();
        for(PositionDL position : mPositions) {
            if(instrument.equals(position.instrumentDL) && position
                    .isOpen()) {
                positions.add(position);
            }
        }
        return positions;
    }

    /**
     * Returns the first open match in hash-set order, which is arbitrary when several positions
     * are open on the instrument. A null instrument returns null.
     */
    public PositionDL getOpenPositionForInstrument(InstrumentDL instrument) {
        for(PositionDL position : mPositions) {
            if(instrument != null && instrument.equals(position.instrumentDL) && position
                    .isOpen()) {
                return position;
            }
        }
        return null;
    }

    public void setUserInfo(UserInfoDL userInfo) {
        mUserInfo = userInfo;
        updateUserInfo();
    }

    public void updateUserInfo() {
        BusProvider.getInstance().post(new DataChangedEvent.UserInfoChanged());
    }

    public UserInfoDL getUserInfo() {
        return mUserInfo;
    }

    public void storeLastPosition(PositionDL positionDL) {
        mLastPosition = PositionDL.copyOf(positionDL);
    }

    public PositionDL getLastPosition() {
        return PositionDL.copyOf(mLastPosition);
    }


    public void resetRealTime() {
        mLastQuoteTicksMap = new HashMap<>();
    }

    /**
     * Wraps the tick in a one-element list so that a single tick goes through the same filter and
     * produces one event post.
     */
    public void addQuoteTick(QuoteTickRT quoteTick) {
        addQuoteTicks(new ArrayList<>(Arrays.asList(quoteTick)));
    }

    /**
     * Only ticks that pass the filter are stored and reported. One QuoteTicksListChanged event is
     * posted per call, even when every tick was dropped.
     */
    public void addQuoteTicks(List<QuoteTickRT> quoteTicks) {
        List<QuoteTickRT> addedTicks = new ArrayList<>();
        for(QuoteTickRT quoteTick : quoteTicks) {
            CircularFIFOBuffer<QuoteTickRT> knownTicks = mLastQuoteTicksMap.get(quoteTick.instrumentName);
            if(knownTicks == null) {
                addedTicks.add(quoteTick);
                // The first tick for an instrument is always accepted and seeds a new two-slot
                // buffer.
                mLastQuoteTicksMap.put(quoteTick.instrumentName, new CircularFIFOBuffer<>(TICK_CIRCULAR_FIFO_BUFFER_SIZE, quoteTick));
            } else {
                // Index 0 is treated as the latest tick, as in getLastQuoteTick.
                QuoteTickRT lastTick = knownTicks.get(0);
                // Because && binds tighter than ||, a tick is kept when it is newer, or when it
                // has the same time but a different value. For example, last tick at time t with
                // value 1.1000 and new tick at t with 1.1002 is kept. An older time, or the same
                // time with the same value, is logged and dropped.
                if(lastTick == null || lastTick.time.before(quoteTick.time) || lastTick.time.equals(quoteTick.time) &&
                        !lastTick.value.equals(quoteTick.value)) {
                    addedTicks.add(quoteTick);
                    knownTicks.add(quoteTick);
                } else {
                    FLog.d(TAG, "tick " + quoteTick + " was ignored because it looks obsolete or already known");
                }
            }

        }
        BusProvider.getInstance().post(new DataChangedEvent.QuoteTicksListChanged(addedTicks));
    }

    public QuoteTickRT getLastQuoteTick(String instrumentName) {
        CircularFIFOBuffer<QuoteTickRT> quoteTicks = mLastQuoteTicksMap.get(instrumentName);
        if(quoteTicks != null && !quoteTicks.isEmpty()) {
            return quoteTicks.get(0);
        }
        return null;
    }

    /**
     * Returns the sign of newest minus previous value: 1.1002 after 1.1000 gives 1.0, a fall gives
     * -1.0, and no change gives 0.0. The result stays NaN until getAddedCount reports at least two
     * ticks for the instrument.
     */
    public double getLastChangesForQuote(String instrumentName) {
        CircularFIFOBuffer<QuoteTickRT> quoteTicks = mLastQuoteTicksMap.get(instrumentName);
        double change = Double.NaN;
        if(quoteTicks!= null && quoteTicks.getAddedCount() >= TICK_CIRCULAR_FIFO_BUFFER_SIZE) {
            QuoteTickRT lastQuoteTick = quoteTicks.get(0);
            QuoteTickRT previousQuoteTick = quoteTicks.get(1);
            change = Math.signum(lastQuoteTick.value.doubleValue() - previousQuoteTick.value.doubleValue());
        }
        return change;
    }

    public void resetHistory() {
        mCandleInfos = new ArrayList<>();
    }

    /**
     * The null check matters only before reset has run; resetHistory always leaves an empty list.
     */
    public void addCandleInfo(CandleInfoHs candleInfo) {
        if(mCandleInfos == null) {
            mCandleInfos = new ArrayList<>();
        }
        mCandleInfos.add(candleInfo);
    }

    public void addCandleInfos(List<CandleInfoHs> candleInfos) {
        if(candleInfos == null || candleInfos.isEmpty()){return;}
        if(mCandleInfos == null) {
            mCandleInfos = new ArrayList<>();
        }
        mCandleInfos.addAll(candleInfos);
    }

    public CandleInfoHs getLastCandleInfo() {
        if(mCandleInfos == null || mCandleInfos.isEmpty()) {
            return null;
        } else {
            return mCandleInfos.get(mCandleInfos.size() - 1);
        }
    }

    public List<CandleInfoHs> getCandlesInfo() {
        return mCandleInfos;
    }

    /**
     * Only non-null arguments overwrite, and the candle is changed in place inside the list.
     * Nothing happens when the history is empty.
     */
    public void updateLastCandleInfo(BigDecimal open, BigDecimal close, BigDecimal high, BigDecimal low) {
        CandleInfoHs lastCandleInfo = getLastCandleInfo();
        if(lastCandleInfo != null) {
            if(open != null) {
                lastCandleInfo.setOpen(open);
            }
            if(close != null) {
                lastCandleInfo.setClose(close);
            }
            if(high != null) {
                lastCandleInfo.setHigh(high);
            }
            if(low != null) {
                lastCandleInfo.setLow(low);
            }
        }
    }

    /**
     * With a null instrument it uses the first instrument that has no open position, which throws
     * when no such instrument exists. If the instrument has no known quote tick, the check is
     * skipped and the result is true. Otherwise the result is false only when presets[5] is below
     * presets[0].
     */
    public boolean enoughMoneyToOpenPosition(InstrumentDL instrumentDL){
        if(instrumentDL == null) {
            List<InstrumentDL> instruments = DataContext.getInstance().getInstrumentsWithoutOpenPositions();
            instrumentDL = instruments.get(0);
        }
        if(DataContext.getInstance().getLastQuoteTick(instrumentDL.name) != null) {
            long[] presets = ForexAlgorithmUtils.calculatePresets(instrumentDL);
            long min = presets[0];
            long max = presets[5];
            if (max < min) {
                return false;
            }
        }
        return true;
    }

    /**
     * Produce methods
     */

    @Produce public DataChangedEvent.InstrumentListChanged produceInstrumentsUpdatedEvent() {
        // Otto calls producers when a subscriber registers, handing it the current instrument set
        // right away.
        return new DataChangedEvent.InstrumentListChanged(mInstruments);
    }

    @Produce
    public DataChangedEvent.DepositChanged produceDepositUpdatedEvent() {
        // Returning null means Otto delivers no deposit event until user info exists; the double
        // deposit is converted with BigDecimal.valueOf.
        return (mUserInfo == null) ? null : new DataChangedEvent.DepositChanged(BigDecimal.valueOf(mUserInfo.deposit));
    }

    public abstract static class InstrumentFilter {
        public abstract boolean filter(InstrumentDL instrument);
    }


    /**
     * Only the list reference is volatile. The LinkedList itself is a plain list that
     * addNewsHistory and addNewNewsItem modify in place.
     */
    private volatile List<NewsItem> mNews = new LinkedList<>();

    /**
     * Replaces the whole list with the given items in their iteration order, then posts
     * NewsUpdated(false) to signal a full reload.
     */
    public void addNewsHistory(Collection<NewsItem> news) {
        this.mNews.clear();
        for(NewsItem newsItem : news) {
            this.mNews.add(newsItem);
        }
        BusProvider.getInstance().post(new DataChangedEvent.NewsUpdated(false));
    }


    /**
     * Keeps the list length fixed: the new item goes to the front and the last item is dropped, so
     * a 20-item list stays at 20, newest first. On an empty list, the removal takes back the item
     * just added.
     */
    public void addNewNewsItem(NewsItem newsItem) {
        mNews.add(0, newsItem);
        mNews.remove(this.mNews.size() - 1);
        BusProvider.getInstance().post(new DataChangedEvent.NewsUpdated(true));
    }

    /**
     * Walks from the newest item and collects items until it reaches one whose id equals from. If
     * no id matches, every item is returned.
     */
    public List<NewsItem> getNewNews(long from) {
        List<NewsItem> newNews = new ArrayList<>();
        for(NewsItem newsItem : mNews) {
            if(newsItem.id == from) {
                break;
            }
            newNews.add(newsItem);
        }
        return newNews;
    }

    /**
     * Returns null on an empty list, because get(0) there throws and the exception is swallowed.
     */
    public NewsItem getNewNewsItem() {
        NewsItem item = null;
        try {
            item = mNews.get(0);
        } catch (Exception ignored) {}
        return item;
    }

    public boolean hasNews() {
        return !mNews.isEmpty();
    }

    public void resetNews() {
        mNews.clear();
    }
}

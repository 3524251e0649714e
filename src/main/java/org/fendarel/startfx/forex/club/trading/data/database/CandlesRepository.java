/*
 * Reads and writes cached candles through an ORMLite Dao taken from a helper that DatabaseManager
 * hands out. Candles are grouped by instrument name and timeframe, and the queries filter on both
 * columns together. SQL errors are logged rather than thrown, so callers see null results or
 * partial writes instead of exceptions. Call close to hand the helper back once the repository is
 * done.
 */
package org.fendarel.startfx.forex.club.trading.data.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.model.history.CandleInfoHs;

public class CandlesRepository {

    public static final String TAG = CandlesRepository.class.getSimpleName();
    private DatabaseHelper mDb;
    private Dao<CandleInfoHs, Integer> mCandlesDao;

    public CandlesRepository(Context ctx) {
        // If getting the helper or the Dao fails, the error is only logged and mCandlesDao stays
        // null.
        try {
            mDb = DatabaseManager.getHelper(ctx);
            mCandlesDao = mDb.getCandlesDao();
        } catch (SQLException e) {
            FLog.v(TAG, e.toString());
        }
    }

    public void close(){
        DatabaseManager.releaseHelper(mDb);
    }

    public void create(List<CandleInfoHs> candles) {
        try {
            // createIfNotExists skips a candle whose id is already stored, and the first
            // SQLException ends the loop with earlier candles already written.
            for (CandleInfoHs candle : candles) {
                mCandlesDao.createIfNotExists(candle);
            }
        } catch (SQLException e) {
            FLog.v(TAG, e.getMessage());
        }
    }

    public List<CandleInfoHs> getAllForInstrument(String instrument, String interval) {
        List<CandleInfoHs> list = null;
        try {
            Map<String, Object> param = new HashMap<String, Object>(2);
            param.put(CandleInfoHs.INSTRUMENT_NAME_COLUMN, instrument);
            param.put(CandleInfoHs.TIMEFRAME_COLUMN, interval);
            // Matches rows equal on both fields, then sorts them in memory by time, oldest first;
            // the method returns null if the query throws.
            list = mCandlesDao.queryForFieldValues(param);
            Collections.sort(list, new Comparator<CandleInfoHs>(){
                public int compare(CandleInfoHs c1, CandleInfoHs c2){
                    return c1.time.compareTo(c2.time);
                }});
        } catch (SQLException e) {
            FLog.v(TAG, e.toString());
        }
        return list;
    }

    public CandleInfoHs getLastForInstrument(String instrument, String interval) {
        CandleInfoHs result = null;
        try {
            QueryBuilder<CandleInfoHs, Integer> candlessQB = mCandlesDao.queryBuilder();
            candlessQB.where()
                    .eq(CandleInfoHs.INSTRUMENT_NAME_COLUMN, instrument)
                    .and()
                    .eq(CandleInfoHs.TIMEFRAME_COLUMN, interval);
            // Descending date order makes the first row the newest candle, and queryForFirst gives
            // null when nothing matches.
            candlessQB.orderBy(CandleInfoHs.DATE_COLUMN, false);
            result = candlessQB.queryForFirst();
        } catch (SQLException e) {
            FLog.d(TAG, e.toString());
        }
        return result;
    }

    public void deleteAllForInstruments(String instrument, String interval){
        try {
            DeleteBuilder<CandleInfoHs, Integer> candlessDB = mCandlesDao.deleteBuilder();
            // Targets only rows matching both the instrument and the timeframe.
            candlessDB.where()
                    .eq(CandleInfoHs.INSTRUMENT_NAME_COLUMN, instrument)
                    .and()
                    .eq(CandleInfoHs.TIMEFRAME_COLUMN, interval);
            candlessDB.delete();
            PreparedDelete<CandleInfoHs> candlesToDelete = candlessDB.prepare();
            mCandlesDao.delete(candlesToDelete);
            FLog.d(TAG, (getAllForInstrument(instrument, interval).size())+"!!!");

        } catch (SQLException e) {
            FLog.d(TAG, e.toString());
        }
    }
}

/*
 * Opens the SQLite database "candles", which holds a single table mapped from CandleInfoHs, and
 * caches its Dao. Raising the schema version drops and rebuilds that table, so stored candles do
 * not survive an upgrade.
 */
package org.fendarel.startfx.forex.club.trading.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import org.fendarel.startfx.forex.club.trading.model.history.CandleInfoHs;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "candles";
    private static final int DATABASE_VERSION = 1;

    private Dao<CandleInfoHs, Integer> mCandlesDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, CandleInfoHs.class);
        } catch (SQLException e) {
            // Failures are rethrown unchecked because this overridden callback cannot declare
            // SQLException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors, such as the table not existing, before it is
            // recreated.
            TableUtils.dropTable(connectionSource, CandleInfoHs.class, true);
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<CandleInfoHs, Integer> getCandlesDao() throws SQLException {
        // The Dao is built once and reused until close clears it.
        if (mCandlesDao == null) {
            mCandlesDao = getDao(CandleInfoHs.class);
        }
        return mCandlesDao;
    }

    @Override
    public void close() {
        super.close();
        // Clearing the cache makes getCandlesDao fetch a new Dao after the helper is reopened.
        mCandlesDao = null;
    }
}

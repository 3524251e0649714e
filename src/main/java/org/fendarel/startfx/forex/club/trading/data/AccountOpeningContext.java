/*
 * Keeps shared state for account opening: a city name and integer-keyed search result strings. One
 * instance is created eagerly and returned by getInstance, and the static block clears it when the
 * class loads.
 */
package org.fendarel.startfx.forex.club.trading.data;

import android.util.SparseArray;

public class AccountOpeningContext {
    public static final int SEARCH_TYPE_COUNTRY = 0;
    public static final int SEARCH_TYPE_REGION = 1;
    public static final int SEARCH_TYPE_CITY = 2;

    private static final AccountOpeningContext ACCOUNT_OPENING_CONTEXT = new AccountOpeningContext();
    private String mCityName;
    private SparseArray<String> mSearchResult = new SparseArray<>();

    static {
        ACCOUNT_OPENING_CONTEXT.reset();
    }

    private AccountOpeningContext() {
    }

    public static AccountOpeningContext getInstance() {
        return ACCOUNT_OPENING_CONTEXT;
    }

    public void reset() {
        mCityName = "";
        mSearchResult.clear();
    }

    public String getCityName() {
        return mCityName;
    }

    /**
     * Returns the live SparseArray rather than a copy, so callers who change it change the shared
     * state; reset empties this same object in place.
     */
    public SparseArray<String> getSearchResult() {
        return mSearchResult;
    }
}

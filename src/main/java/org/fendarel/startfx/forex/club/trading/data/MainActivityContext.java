/*
 * Holds two process-wide flags for the main screen in one shared instance: whether it was opened
 * from replenishment and whether the web API host service has started. The static block clears
 * both when the class loads, and reset clears them again on demand.
 */
package org.fendarel.startfx.forex.club.trading.data;

public class MainActivityContext {
    private static final MainActivityContext MAIN_ACTIVITY_CONTEXT = new MainActivityContext();

    private boolean mStartFromReplenishment;

    private boolean mWebApiHostServiceHasStarted;

    static {
        MAIN_ACTIVITY_CONTEXT.reset();
    }

    private MainActivityContext() {
    }

    public static MainActivityContext getInstance() {
        return MAIN_ACTIVITY_CONTEXT;
    }

    public boolean getStartFromReplenishment() {
        return mStartFromReplenishment;
    }

    public void setStartFromReplenishment(boolean start) {
        mStartFromReplenishment = start;
    }

    /**
     * After reset both flags read false, the same as fresh boolean fields, so callers must set
     * them again after each reset.
     */
    public void reset() {

        mStartFromReplenishment = false;
        mWebApiHostServiceHasStarted = false;
    }

    public boolean isWebApiHostServiceHasStarted() {
        return mWebApiHostServiceHasStarted;
    }

    public void setWebApiHostServiceHasStarted(boolean webApiHostServiceHasStarted) {
        mWebApiHostServiceHasStarted = webApiHostServiceHasStarted;
    }
}

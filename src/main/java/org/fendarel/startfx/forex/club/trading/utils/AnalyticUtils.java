/*
 * Sends screen-entry events to Google Analytics through EasyTracker's singleton and forwards
 * activity start and stop to it. logGoogle turns a screen class name into a label by stripping
 * "Fragment" and "List", then skips names found on a fixed exclusion list.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

public class AnalyticUtils {

    /**
     * These are compared case-sensitively against the stripped name, so entries must be written
     * without those removed words.
     */
    private static final String[] notLoggedFragments = {
        "FixedPriceControls",
        "InstantControls",
        "Menu",
        "ViewPager",
        "Login",
        "Splash"
    };

    private AnalyticUtils() {
        // Static methods only.
    }

    public static void startGoogle(Activity activity) {
        EasyTracker.getInstance().activityStart(activity);
    }

    public static void stopGoogle(Activity activity) {
        EasyTracker.getInstance().activityStop(activity);
    }

    public static void logGoogle(Context context, String event) {
        String humanReadableEvent = getHumanReadableString(event);
        if (humanReadableEvent != null) {
            EasyTracker.getInstance().setContext(context);
            // Category and action are fixed, so only the label varies, and no numeric value is
            // sent.
            EasyTracker.getTracker().sendEvent("ScreenActions",
                    "ScreenEntered",
                    humanReadableEvent,
                    null);
        }
    }

    private static String getHumanReadableString(String event) {
        String result = event;
        // replace removes every occurrence anywhere in the string. "QuoteListFragment" becomes
        // "Quote" and is logged, while "MenuFragment" becomes "Menu" and is dropped. A null event
        // throws here.
        result = result.replace("Fragment", "");
        result = result.replace("List", "");
        return getAvailableStringOrNull(result);
    }

    private static String getAvailableStringOrNull(String result) {
        for(String string : notLoggedFragments) {
            if(result.equals(string)) {
                result = null;
                break;
            }
        }
        return result;
    }
}

/*
 * Picks red or green display colors for trading figures, either from fixed RGB constants or from
 * the app's color resources.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import android.content.Context;
import android.graphics.Color;

import org.fendarel.startfx.forex.club.trading.R;

public class ColorUtils {

    public static final int RED = Color.parseColor("#cf2b34");
    public static final int GREEN = Color.parseColor("#009e35");
    public static final int GRAY = Color.parseColor("#858585");

    /**
     * Only a negative result is red; zero counts as green.
     */
    public static int initColor(Context context, double result) {
        return result < 0 ? context.getResources().getColor(R.color.red) : context.getResources().getColor(R.color.green);
    }

    public static int initColor(double result) {
        return result < 0 ? RED : GREEN;
    }

    /**
     * A total equal to the deposit counts as green.
     */
    public static int initColor(double deposit, double total) {
        return (total >= deposit) ? GREEN : RED;
    }

    /**
     * Equal values give red, since only a strict rise is green.
     */
    public static int initColor(Context context, double previousValue, double currentValue) {
        return previousValue < currentValue ? context.getResources().getColor(R.color.green) : context.getResources().getColor(R.color.red);
    }


}

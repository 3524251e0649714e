/*
 * Builds display strings for trading screens: numbers grouped and rounded by the default-locale
 * DecimalFormat, and SpannableStrings that colour the currency sign, integer part, decimal tail or
 * a chosen substring separately. The money helpers put "$" in front of the two-decimal text from
 * formatGroupNumber(double) and pass it to getFormattedMoneyString. formatDouble colours the same
 * text without the sign. The stop-loss and take-profit helpers add a resource-text case for zero.
 * The parse helpers go the other way through one shared parser that yields 0 on unparseable text,
 * and each call builds its own DecimalFormat, so no formatter state is shared.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.text.DecimalFormat;
import java.text.ParseException;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;

public class StringFormatUtils {

    /**
     * Colours the first character (the sign) with secondColor, the integer part after it with
     * firstColor, and the separator plus decimals with secondColor. For "$1,234.56" with a '.'
     * separator the split gives "$1,234" of length 6, so indices 1–6 ("1,234") take firstColor and
     * 6–9 (".56") take secondColor. str must be non-empty, because the first span covers index 0
     * to 1.
     */
    public static SpannableString getFormattedMoneyString(String str, int firstColor, int secondColor) {
        SpannableString ss = new SpannableString(str);
        ss.setSpan(new ForegroundColorSpan(secondColor), 0, 1, 0);

        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
        String sep = String.valueOf(df.getDecimalFormatSymbols().getDecimalSeparator());
        if (sep.equals(".")) {
            // split takes a regex, and an unescaped "." matches every character, which leaves an
            // empty array, so the integer and decimal spans would never be set.
            sep = "\\.";
        }

        String strArr[] = str.split(sep);

        if (strArr != null && strArr.length > 0) {
            int part1Length = strArr[0].length();

            ss.setSpan(new ForegroundColorSpan(firstColor), 1,
                part1Length,
                0);

            ss.setSpan(new ForegroundColorSpan(secondColor),
                part1Length,
                str.length(), 0);
        }

        return ss;
    }

    public static String formatGroupNumber(long l) {
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
        // A long has no fraction, so this gives just the grouped integer, e.g. 1234567 →
        // "1,234,567" in a comma-grouping locale.
        df.setMaximumFractionDigits(2);
        return df.format(l);
    }

    public static String formatGroupNumber(double d) {
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
        // The result always has exactly two decimals, rounded half-even by DecimalFormat's
        // default: 1234.5 → "1,234.50", 0.125 → "0.12".
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        return df.format(d);
    }

    public static String formatGroupNumberForInstrument(double d, InstrumentDL instrument) {
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
        // The digit count comes from the instrument, so with 5 digits 1.2 becomes "1.20000";
        // instrument must be non-null.
        df.setMinimumFractionDigits(instrument.numberOfDecimalDigits);
        df.setMaximumFractionDigits(instrument.numberOfDecimalDigits);
        return df.format(d);
    }

    public static String formatGroupNumber(int i) {
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
        df.setMaximumFractionDigits(0);
        return df.format(i);
    }

    public static SpannableString formatString(String str, String subStr, int firstColor, int secondColor) {
        SpannableString ss = new SpannableString(str);
        // Only the first occurrence is highlighted, and the text before and after it takes
        // firstColor. If subStr is absent, no spans are added.
        int subIndex = str.indexOf(subStr);

        if (subIndex != -1) {
            ss.setSpan(new ForegroundColorSpan(firstColor), 0, subIndex, 0);
            ss.setSpan(new ForegroundColorSpan(secondColor), subIndex,
                subIndex + subStr.length(), 0);
            ss.setSpan(new ForegroundColorSpan(firstColor), subIndex + subStr.length(),
                str.length(), 0);
        }

        return ss;
    }

    public static SpannableString formatString(String str, String subStr) {
        return formatString(str, subStr, Color.BLACK, ColorUtils.GRAY);
    }

    public static SpannableString formatMoneyValue(double d, int firstColor, int secondColor) {
        // A negative value comes out as "$-12.50", so the minus sign joins the integer part
        // coloured with firstColor.
        String str = "$" + formatGroupNumber(d);
        return getFormattedMoneyString(str, firstColor, secondColor);
    }

    public static SpannableString formatMoneyValue(double d) {
        return formatMoneyValue(d, ColorUtils.initColor(d), ColorUtils.GRAY);
    }

    public static SpannableString formatMoneyValue(double margin, double pl) {
        // margin only feeds the colour choice; the text shows pl.
        return formatMoneyValue(pl, ColorUtils.initColor(margin, pl), ColorUtils.GRAY);
    }

    public static SpannableString formatDouble(double d, int firstColor, int secondColor) {
        String str = formatGroupNumber(d);
        SpannableString ss = new SpannableString(str);

        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
        String sep = String.valueOf(df.getDecimalFormatSymbols().getDecimalSeparator());
        if (sep.equals(".")) {
            sep = "\\.";
        }

        String strArr[] = ss.toString().split(sep);

        if (strArr != null && strArr.length > 0) {
            int part1Length = strArr[0].length();

            ss.setSpan(new ForegroundColorSpan(firstColor), 0,
                part1Length,
                0);

            ss.setSpan(new ForegroundColorSpan(secondColor),
                part1Length,
                ss.length(), 0);
        }

        return ss;
    }

    public static SpannableString formatDouble(double d) {
        return formatDouble(d, Color.BLACK, ColorUtils.GRAY);
    }

    public static SpannableString formatDouble(double d, double compare) {
        // A value equal to compare counts as green: d=1.5, compare=1.5 → GREEN, d=1.4 → RED.
        return formatDouble(d, (d >= compare) ? ColorUtils.GREEN : ColorUtils.RED, ColorUtils.GRAY);
    }

    public static double groupNumberStringToDouble(String str) {
        Number n = getNumberFromGroupNumberString(str);
        return (n != null) ? n.doubleValue() : 0.0;
    }

    public static float groupNumberStringToFloat(String str) {
        Number n = getNumberFromGroupNumberString(str);
        return (n != null) ? n.floatValue() : 0.0f;
    }

    public static long groupNumberStringToLong(String str) {
        Number n = getNumberFromGroupNumberString(str);
        return (n != null) ? n.longValue() : 0l;
    }

    public static int groupNumberStringToInt(String str) {
        Number n = getNumberFromGroupNumberString(str);
        return (n != null) ? n.intValue() : 0;
    }

    /**
     * DecimalFormat.parse reads the longest leading number and ignores the rest, so "1,234.5xyz"
     * gives 1234.5 in a comma-grouping locale. Text with no leading number throws ParseException,
     * which is printed and turned into null, so each caller returns 0.
     */
    private static Number getNumberFromGroupNumberString(String str) {
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
        Number n = null;
        try {
            n = df.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return n;
    }

    public static SpannableString stopLoseToString(Context context, double sl, int firstColor,
                                                   int secondColor) {
        // Only an exact zero counts as unset; any other value, negative included, is shown as
        // money.
        if (sl == 0) {
            return new SpannableString(context.getString(R.string.sl_not_setted));
        } else {
            return formatMoneyValue(sl, firstColor, secondColor);
        }
    }

    public static SpannableString stopLoseToString(Context context, double sl) {
        return stopLoseToString(context, sl, ColorUtils.initColor(sl), ColorUtils.GRAY);
    }

    public static SpannableString takeProfitToString(Context context, double tp, int firstColor, int secondColor) {
        if (tp == 0) {
            return new SpannableString(context.getString(R.string.tp_no_limit));
        } else {
            return formatMoneyValue(tp, firstColor, secondColor);
        }
    }

    public static SpannableString takeProfitToString(Context context, double tp) {
        return takeProfitToString(context, tp, ColorUtils.initColor(tp), ColorUtils.GRAY);
    }

    public static String positionTypeToString(Context context, PositionDL.PositionType positionType) {
        // Any value other than LONG or SHORT, including null, yields an empty string.
        return (positionType == PositionDL.PositionType.LONG) ? context.getString(R.string.long_position)
            : (positionType == PositionDL.PositionType.SHORT) ? context.getString(R.string.short_position) : "";
    }

    public static SpannableString formatAlias(String alias) {
        // Spans start at position, which grows by 4 per segment, so the offsets line up only when
        // each earlier segment is three characters plus its slash: in "EUR/USD" the USD part sits
        // at 4–7. An alias with no slash gets no colour.
        String[] aliasArr = alias.split("/");
        SpannableString ss = new SpannableString(alias);
        if (aliasArr.length > 1) {
            int position = 0;
            for (int i = 0; i < aliasArr.length; i++) {
                String current = aliasArr[i];
                if (current.equalsIgnoreCase("USD")) {
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor("#3b5f92")), position,
                        position + current.length(), 0);
                }
                position += 4;
            }
        }
        return ss;
    }

    public static String levelNameToString(Context context, int levelPosition) {
        return levelPosition + " " + context.getString(R.string.level);
    }
}

/*
 * Keeps an EditText holding a decimal number with at most two fraction digits, locale grouping and
 * a min..max range. onTextChanged runs first on each edit. It rejects a third fraction digit by
 * falling back to the previous text, and it records whether a fraction is present and how many
 * zeros end it. afterTextChanged then parses that stored text and replaces it with the nearer
 * limit when it is out of range. Otherwise it reformats the text, re-appending the trailing zeros
 * that formatting drops, and moves the caret by the change in length.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.wizard;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.ParseException;

import org.fendarel.startfx.forex.club.trading.app.FLog;

public class NumberFormatTextWatcher implements TextWatcher {

    public static final String TAG = NumberFormatTextWatcher.class.getSimpleName();

    private DecimalFormat mDecimalFormat;
    private EditText mEditText;
    /**
     * Holds the last text accepted by onTextChanged; afterTextChanged parses this rather than the
     * editable it is handed.
     */
    private CharSequence mPreviousText;

    private double mMax = Double.POSITIVE_INFINITY;
    private double mMin = 0.0;

    /**
     * Set by onTextChanged and consumed by afterTextChanged for the same edit.
     */
    private int mTrailingZeroCount;
    /**
     * Default-locale format used for the limits and for whole numbers; its fraction settings are
     * left at their defaults.
     */
    private DecimalFormat mLongFormat;
    private boolean mHasFractionalPart;

    public NumberFormatTextWatcher(EditText et, double min, double max) {
        mMin = min;
        mMax = max;
        mDecimalFormat = (DecimalFormat) DecimalFormat.getInstance();
        mDecimalFormat.setMaximumFractionDigits(2);
        mDecimalFormat.setDecimalSeparatorAlwaysShown(true);
        mLongFormat = (DecimalFormat) DecimalFormat.getInstance();
        mEditText = et;
        mPreviousText = et.getText();
        mHasFractionalPart = false;
    }


    public void setMaxValue(double maxValue) {
        mMax = maxValue;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        mEditText.removeTextChangedListener(this);
        // A typed '.' at the end is swapped for the locale decimal separator, e.g. '12.' becomes
        // '12,' where that separator is a comma.
        if (editable.toString().endsWith(".")) {
            FLog.v(NumberFormatTextWatcher.class.getSimpleName(), " " + editable.toString().substring(editable.length() - 1));
            editable.replace(editable.length() -1, editable.length(), String.valueOf(mDecimalFormat.getDecimalFormatSymbols().getDecimalSeparator()));
        }
        try {
            int inilen, endlen;
            inilen = mEditText.getText().length();

            String v = mPreviousText.toString()
                    .replace(String.valueOf(mDecimalFormat.getDecimalFormatSymbols().getGroupingSeparator()), "");
            // DecimalFormat.parse returns a Long or a Double, so the range checks compare through
            // doubleValue.
            Number number = mDecimalFormat.parse(v);
            int cp = mEditText.getSelectionStart();

            if (lessThanMin(number)) {
                mEditText.setText(mLongFormat.format(mMin));
            } else if (moreThanMax(number)) {
                mEditText.setText(mLongFormat.format(mMax));
            } else if (mHasFractionalPart) {
                StringBuilder trailingZeros = new StringBuilder();
                while (mTrailingZeroCount-- > 0) trailingZeros.append('0');
                mEditText.setText(mDecimalFormat.format(number) + trailingZeros.toString());
            } else {
                mEditText.setText(mLongFormat.format(number));
            }

            endlen = mEditText.getText().length();
            // The caret moves by the change in length. With the caret at the end of '1234'
            // (position 4) in a comma-grouping locale, the text becomes '1,234' and the caret
            // lands at 5, still at the end.
            int sel = cp + (endlen - inilen);
            if (sel > 0 && sel <= mEditText.getText().length()) {
                mEditText.setSelection(sel);
            } else if (sel <= 0) {
                // An edit at the start keeps the caret at the start.
                mEditText.setSelection(0);
            } else {
                // A position past the end is put one before the end.
                mEditText.setSelection(mEditText.getText().length() - 1);
            }
        } catch (NumberFormatException nfe) {
            // Text that fails to parse is otherwise left as typed; a lone '.' becomes '0' followed
            // by the locale separator.
            if (mPreviousText.length() == 1 && mPreviousText.toString().equals(".")) {
                editable.clear();
                editable.append("0" + String.valueOf(mDecimalFormat.getDecimalFormatSymbols().getDecimalSeparator()));
            }
            FLog.e(TAG, nfe.getMessage());
        } catch (ParseException e) {
            if (mPreviousText.length() == 1 && mPreviousText.toString().equals(".")) {
                editable.clear();
                editable.append("0" + String.valueOf(mDecimalFormat.getDecimalFormatSymbols().getDecimalSeparator()));
            }
            FLog.e(TAG, e.getMessage());
        }

        // Re-attached after either caught exception as well, so the watcher keeps running on later
        // edits.
        mEditText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence string, int start, int before, int count) {

        FLog.v(NumberFormatTextWatcher.class.getSimpleName(), " " + string);

        String baseDecimalSeparator = String.valueOf(mDecimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
        int index = -1;
        // The locale separator is looked for first; a trailing '.' also counts as the separator,
        // since afterTextChanged converts it.
        if (string.toString().contains(baseDecimalSeparator)) {
            index = string.toString().indexOf(baseDecimalSeparator);
        } else if(string.toString().endsWith(".")) {
            index = string.toString().length() - 1;
        }
        FLog.v(NumberFormatTextWatcher.class.getSimpleName(), "index " + index);

        mTrailingZeroCount = 0;

        if (index > -1) {
            // More than two characters after the separator means a third fraction digit. For
            // example, '1.234' (index 1, length 5) falls back to the previous text, which
            // afterTextChanged then writes back.
            if (string.length() - index > 3) {
                string = mPreviousText;
            }
            index++;
            // Counts the zeros that end the fraction; a non-zero digit resets the count, so
            // '12.50' gives 1 and '12.05' gives 0.
            for (; index < string.length(); index++) {
                if (string.charAt(index) == '0') {
                    mTrailingZeroCount++;
                } else {
                    mTrailingZeroCount = 0;
                }
            }

            mHasFractionalPart = true;
        } else {
            mHasFractionalPart = false;
        }

        mPreviousText = string;

    }

    private boolean lessThanMin(Number number) {
        return number.doubleValue() < mMin;
    }

    private boolean moreThanMax(Number number) {
        return number.doubleValue() > mMax;
    }
}

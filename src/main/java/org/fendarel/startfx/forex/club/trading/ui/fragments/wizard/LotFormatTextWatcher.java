/*
 * Keeps an EditText holding a whole number, grouped in the locale's format and kept within
 * min..max. onTextChanged records the latest text. afterTextChanged then strips the group
 * separators, parses the text as a long, clamps it, and writes it back formatted with no fraction
 * digits, with the caret at the end.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.wizard;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.utils.LocaleFormatUtils;

public class LotFormatTextWatcher implements TextWatcher {


    private DecimalFormat mDecimalFormat;
    private EditText mEditText;
    private CharSequence mPreviousText;

    /**
     * Both limits are overwritten by the constructor; setMaxValue can move the upper one later.
     */
    private long mMax = Integer.MAX_VALUE;
    private long mMin = 0;


    public LotFormatTextWatcher(EditText et, long min, long max) {

        mMin = min;
        mMax = max;
        mDecimalFormat = (DecimalFormat) DecimalFormat.getInstance();
        mDecimalFormat.setMaximumFractionDigits(0);
        mDecimalFormat.setDecimalSeparatorAlwaysShown(false);
        mDecimalFormat.setGroupingUsed(true);
        mEditText = et;
        mPreviousText = et.getText();

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        FLog.d(LotFormatTextWatcher.class.getSimpleName() + " onTextChanged: ", s.toString());
        mPreviousText = s;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        FLog.d(LotFormatTextWatcher.class.getSimpleName() + " afterTextChanged: ", mPreviousText.toString());
        // The watcher detaches itself while it rewrites the text, since setText would otherwise
        // call it again; it is re-attached at the end.
        mEditText.removeTextChangedListener(this);

        if (!TextUtils.isEmpty(mPreviousText.toString())) {
            String groupSeparator = String.valueOf(LocaleFormatUtils.getNumberGroupSeparator());
            // Long.parseLong needs the text to be plain digits once group separators are removed.
            // Example in a locale using a comma separator with max 5000: '12,0000' parses to
            // 120000, clamps to 5000 and is shown as '5,000'.
            long afterValueLong = Long.parseLong(mPreviousText.toString().replace(groupSeparator, ""));
            long clampedValue = getClampedValue(afterValueLong);
            mEditText.setText(mDecimalFormat.format(clampedValue));
        } else {
            mEditText.setText("");
        }

        mEditText.setSelection(mEditText.getText().toString().length());
        mEditText.addTextChangedListener(this);
    }


    public void setMaxValue(long value) {
        mMax = value;
    }

    private long getClampedValue(long value) {

        if (value > mMax) {
            value = mMax;
        } else if (value < mMin) {
            value = mMin;
        }
        return value;
    }
}

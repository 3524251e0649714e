/*
 * Shows a dialog where the user picks a day, month and year, keeps the picked date as the dialog
 * title, and passes the date to a listener when the positive button is pressed. newInstance stores
 * the start date and an optional upper limit in the fragment arguments. onActivityCreated builds
 * the body and buttons, then initFromArguments reads either the saved state or those arguments to
 * set up the title and the picker. onSaveInstanceState writes the picker's current date, so a
 * recreated dialog resumes with the user's edits. The listener lives only in a field and is not
 * put in any bundle.
 */
package org.fendarel.startfx.forex.club.trading.ui.dialogs;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.fendarel.startfx.forex.club.trading.R;

public class DatePickerDialog extends BaseDialogFragment implements BaseDialogFragment.DialogOnClickListener {

    private final static String MONTH = "month";
    private final static String YEAR = "year";
    private final static String DAY = "day";
    private final static String MAX_DATE = "max_date";

    private int mDay;
    private int mMonth;
    private int mYear;
    private DatePicker mDatePicker;

    private Calendar mCalendar = Calendar.getInstance();
    /**
     * The pattern gives the short weekday name followed by a dot-separated day, month and
     * four-digit year, in the default locale.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("E, dd.MM.yyyy");

    private OnDatePickedListener mListener;

    public static DatePickerDialog newInstance(int day, int month, int year) {
        // A max date of 0 means no limit, because initFromArguments skips setMaxDate when the
        // value is 0.
        return newInstance(day, month, year, 0);
    }

    public static DatePickerDialog newInstance(int day, int month, int year, long maxDate) {
        DatePickerDialog dpd = new DatePickerDialog();
        Bundle arg = new Bundle();
        arg.putInt(DAY, day);
        // The month is zero-based, because it is passed straight to Calendar.set and
        // DatePicker.init.
        arg.putInt(MONTH, month);
        arg.putInt(YEAR, year);
        arg.putLong(MAX_DATE, maxDate);
        dpd.setArguments(arg);
        return dpd;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setIcon(null);
        setDialogBody(R.layout.layout_dialog_pick_date);
        setPositiveButton(R.string.ready, this);
        setNegativeButton(R.string.cancel, this);
        // Saved state takes precedence, so a restored dialog shows the date the user had reached
        // rather than the date it started with.
        initFromArguments(savedInstanceState == null ? getArguments() : savedInstanceState);
    }

    @Override
    public void onClick(View view, BaseDialogFragment dialog) {
        switch (view.getId()) {
        case R.id.dialog_negative_button:
            dismiss();
            break;
        case R.id.dialog_positive_button:
            if (mListener != null) {
                // The month is the picker's zero-based month, in the same form the caller passed
                // in.
                mListener.onDatePicked(
                        mDatePicker.getDayOfMonth(),
                        mDatePicker.getMonth(),
                        mDatePicker.getYear()
                );
            }
            dismiss();
            break;
        }

    }

    /**
     * The date shown in the picker, with the user's edits, is saved together with the max date.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DAY, mDatePicker.getDayOfMonth());
        outState.putInt(MONTH, mDatePicker.getMonth());
        outState.putInt(YEAR, mDatePicker.getYear());
        outState.putLong(MAX_DATE, getArguments().getLong(MAX_DATE));
    }

    private void initFromArguments(Bundle bundle) {
        mDay = bundle.getInt(DAY, 0);
        mMonth = bundle.getInt(MONTH, 0);
        mYear = bundle.getInt(YEAR, 0);
        long maxDate = bundle.getLong(MAX_DATE);

        // Calendar.set changes only the year, month and day, and the default lenient calendar
        // rolls an out-of-range day such as 0 into the previous month.
        mCalendar.set(mYear, mMonth, mDay);
        setTitle(mFormat.format(mCalendar.getTime()));

        mDatePicker = (DatePicker)findViewById(R.id.dialog_date_picker);
        // setMaxDate exists only from Honeycomb onward, and a value of 0 means the caller gave no
        // limit.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && maxDate != 0) {
            mDatePicker.setMaxDate(maxDate);
        }

        // init sets the starting date and installs a listener that rebuilds the title from the
        // shared calendar on every change.
        mDatePicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear,
                    int dayOfMonth) {
                mCalendar.set(year, monthOfYear, dayOfMonth);
                setTitle(mFormat.format(mCalendar.getTime()));

            }
        });
    }

    public void setOnDatePickedListener(OnDatePickedListener l) {
        mListener = l;
    }

    public interface OnDatePickedListener {
        void onDatePicked(int day, int month, int year);
    }
}

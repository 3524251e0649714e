/*
 * The form edits one ReportParametersDL taken from ReportContext, and updateViews redraws the
 * checked rows and dates from it after each change. A date tap remembers which date view is being
 * edited and posts a picker; the chosen date comes back through mDatePickedListener to
 * onDateChosen. Showing a report sets mWaiting and posts a request built as a fresh parameters
 * object. mWaiting is cleared by success, reject, lost or missing connection, a cancel of the
 * progress dialog, or onStop. The bus handlers check mWaiting so that replies nobody awaits are
 * ignored.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.Calendar;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ConnectionLostEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.NotConnectedToDealingEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ReportsEvents;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ShowDialogEvent;
import org.fendarel.startfx.forex.club.trading.data.AudioPreferences;
import org.fendarel.startfx.forex.club.trading.data.ReportContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.ReportParametersDL;
import org.fendarel.startfx.forex.club.trading.services.AudioService;
import org.fendarel.startfx.forex.club.trading.ui.activities.MainActivity;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AlertDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.BaseDialogFragment;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.ConnectionLostDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.DatePickerDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.ProgressDialog;

/**
 * The report form: type and period, with start and end dates for a custom period. The form's
 * parameters live in ReportContext, so they outlast the screen. A request waits under a progress
 * dialog, which cancels it; MainActivity shows the result on ReportsEvents.Out.Successful.
 */
public class ReportsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle key under which mPickingDateId outlives recreation.
     */
    private static final String PICKING_DATE_KEY = "picking_date";

    /**
     * TYPE_IDS and TYPES are parallel arrays: the view at index i selects the type at index i, so
     * adding a type means adding to both at the same index.
     */
    private static final int[] TYPE_IDS = {R.id.reports_type_by_time, R.id.reports_type_by_time_and_type};
    private static final ReportParametersDL.ReportType[] TYPES = {
            ReportParametersDL.ReportType.BY_TIME, ReportParametersDL.ReportType.BY_TIME_AND_TYPE};

    /**
     * Parallel to PERIODS in the same way; the last entry is the custom period, the only one that
     * shows the date row.
     */
    private static final int[] PERIOD_IDS = {R.id.reports_period_day, R.id.reports_period_day_and_yesterday,
            R.id.reports_period_week, R.id.reports_period_month, R.id.reports_period_custom};
    private static final ReportParametersDL.ReportPeriod[] PERIODS = {
            ReportParametersDL.ReportPeriod.DAY, ReportParametersDL.ReportPeriod.DAY_AND_YESTERDAY,
            ReportParametersDL.ReportPeriod.WEEK, ReportParametersDL.ReportPeriod.MONTH,
            ReportParametersDL.ReportPeriod.PERIOD};

    /**
     * The same object ReportContext holds, so edits made here are kept there without another set
     * call.
     */
    private ReportParametersDL mParameters;
    private boolean mWaiting = false;

    /**
     * The date view whose picker is open (R.id.reports_start_date or reports_end_date), 0 for
     * none. Saved, so a restored picker can be given the listener again.
     */
    private int mPickingDateId = 0;

    /**
     * One listener instance is given both to new pickers and to a picker restored after
     * recreation.
     */
    private final DatePickerDialog.OnDatePickedListener mDatePickedListener =
            new DatePickerDialog.OnDatePickedListener() {
                @Override
                public void onDatePicked(int day, int month, int year) {
                    onDateChosen(day, month, year);
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reports, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mParameters = ReportContext.getInstance().getReportParameters();
        if (mParameters == null) {
            mParameters = createDefaultParameters();
            ReportContext.getInstance().setReportParameters(mParameters);
        }
        initViews();
        updateViews();

        if (savedInstanceState != null) {
            // Restores which date the still-open picker edits, since onDateChosen depends on it.
            mPickingDateId = savedInstanceState.getInt(PICKING_DATE_KEY, 0);
            // The picker's listener is not saved; MainActivity shows it under its class name.
            Fragment picker = getFragmentManager().findFragmentByTag(DatePickerDialog.class.getSimpleName());
            // The instanceof check also covers a null result when no picker is open.
            if (picker instanceof DatePickerDialog) {
                ((DatePickerDialog) picker).setOnDatePickedListener(mDatePickedListener);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A progress dialog restored without a request behind it would never close.
        if (!mWaiting) {
            dismissProgress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.menu_reports_title));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PICKING_DATE_KEY, mPickingDateId);
    }

    @Override
    public void onStop() {
        // While stopped the fragment and the activity are off the bus and the reply would be
        // lost, so a pending request is cancelled.
        if (mWaiting) {
            // cancelRequest clears mWaiting and posts the cancel before the dialog is removed.
            cancelRequest();
            dismissProgress();
        }
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // An id found in neither array falls through to the date and show buttons.
        int typeIndex = indexOf(TYPE_IDS, id);
        int periodIndex = indexOf(PERIOD_IDS, id);
        if (typeIndex >= 0) {
            // For example, a tap on reports_type_by_time_and_type gives index 1, so TYPES[1],
            // BY_TIME_AND_TYPE, is stored.
            mParameters.reportType = TYPES[typeIndex];
            updateViews();
        } else if (periodIndex >= 0) {
            mParameters.reportPeriod = PERIODS[periodIndex];
            updateViews();
        } else {
            switch (id) {
                case R.id.reports_start_date:
                    // The start may not pass the end.
                    pickDate(id, mParameters.startDate, mParameters.endDate.getTimeInMillis());
                    break;
                case R.id.reports_end_date:
                    // The end date is capped at the current time, so no future day can be picked.
                    pickDate(id, mParameters.endDate, System.currentTimeMillis());
                    break;
                case R.id.reports_show:
                    requestReport();
                    break;
            }
        }
    }

    @Subscribe
    public void onReportReceived(ReportsEvents.Out.Successful event) {
        // Only the waiting state and the progress dialog are handled here.
        stopWaiting();
    }

    /**
     * The dealing service posts a Reject for any rejected request, so only one that arrives while
     * a report is awaited is shown.
     */
    @Subscribe
    public void onReportRejected(ReportsEvents.Out.Reject event) {
        if (!mWaiting) {
            return;
        }
        stopWaiting();

        // The error line reads the error_message_code string, a colon and the code; for a code of
        // 5 it ends in ": 5".
        AlertDialog alertDialog = new AlertDialog.AlertDialogBuilder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.message)
                .setErrorCodeMessage(getString(R.string.error_message_code) + ": " + event.errorCode)
                .setMessage(event.errorMessage)
                .setPositiveButton(R.string.message_close, new BaseDialogFragment.DialogOnClickListener() {
                    @Override
                    public void onClick(View view, BaseDialogFragment dialog) {
                        dialog.dismiss();
                    }
                }).build();
        // The alert is shown by this fragment's manager, not through the bus.
        alertDialog.show(getFragmentManager(), "reject_message");

        // Plays the error sound after the alert is shown.
        AudioService.play(getActivity(), AudioPreferences.AudioType.ERROR);
    }

    /**
     * The request was not sent; MainActivity shows the error.
     */
    @Subscribe
    public void onConnectionWithDealingLose(NotConnectedToDealingEvent event) {
        // This also runs with no request pending; then it only dismisses a progress dialog found
        // under the shared tag.
        stopWaiting();
    }

    /**
     * No reply comes after the connection is lost.
     */
    @Subscribe
    public void onConnectionLost(ConnectionLostEvent event) {
        if (mWaiting) {
            stopWaiting();
            // The connection-lost dialog is posted only when a request was pending.
            BusProvider.getInstance().post(new ShowDialogEvent.ConnectionLost(ConnectionLostDialog.getInstance(false)));
        }
    }

    /*************************************************** private *******************************************************/

    private void initViews() {
        // Every type and period row goes to onClick, which tells them apart by their index in the
        // arrays.
        for (int id : TYPE_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        for (int id : PERIOD_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.reports_start_date).setOnClickListener(this);
        findViewById(R.id.reports_end_date).setOnClickListener(this);
        findViewById(R.id.reports_show).setOnClickListener(this);
    }

    private void updateViews() {
        // The loops rely on the parallel arrays: exactly the row whose constant equals the stored
        // value is checked.
        for (int i = 0; i < TYPE_IDS.length; i++) {
            ((CheckedTextView) findViewById(TYPE_IDS[i])).setChecked(TYPES[i] == mParameters.reportType);
        }
        for (int i = 0; i < PERIOD_IDS.length; i++) {
            ((CheckedTextView) findViewById(PERIOD_IDS[i])).setChecked(PERIODS[i] == mParameters.reportPeriod);
        }
        // Dates are still drawn for the fixed periods, but the row holding them is hidden.
        findViewById(R.id.reports_dates).setVisibility(
                mParameters.reportPeriod == ReportParametersDL.ReportPeriod.PERIOD ? View.VISIBLE : View.GONE);
        // Default-locale date style, so the text follows the device settings.
        DateFormat format = DateFormat.getDateInstance();
        ((TextView) findViewById(R.id.reports_start_date)).setText(format.format(mParameters.startDate.getTime()));
        ((TextView) findViewById(R.id.reports_end_date)).setText(format.format(mParameters.endDate.getTime()));
    }

    private void pickDate(int dateViewId, Calendar date, long maxDate) {
        // Recorded before the picker exists, so the result can be routed to the right date.
        mPickingDateId = dateViewId;
        // Calendar months are zero-based; the picker gets them as stored, and the same base comes
        // back to onDateChosen.
        DatePickerDialog dialog = DatePickerDialog.newInstance(date.get(Calendar.DAY_OF_MONTH),
                date.get(Calendar.MONTH), date.get(Calendar.YEAR), maxDate);
        dialog.setOnDatePickedListener(mDatePickedListener);
        // The dialog is posted rather than shown here, so MainActivity shows it and can find it
        // again by its class name.
        BusProvider.getInstance().post(new ShowDialogEvent.PickDate(dialog));
    }

    /**
     * An end before the start moves the start to the end.
     */
    private void onDateChosen(int day, int month, int year) {
        // Setting only year, month and day keeps today's midnight time fields.
        Calendar date = today();
        date.set(year, month, day);
        // With 0 (no picker recorded) neither date changes.
        if (mPickingDateId == R.id.reports_start_date) {
            mParameters.startDate = date;
        } else if (mPickingDateId == R.id.reports_end_date) {
            mParameters.endDate = date;
            // For example, with a start of 10 March and a chosen end of 5 March, the start becomes
            // 5 March; the clone keeps the two fields from holding one object.
            if (mParameters.startDate.after(date)) {
                mParameters.startDate = (Calendar) date.clone();
            }
        }
        mPickingDateId = 0;
        // The picker can answer while the view is gone; the parameters are still updated in
        // ReportContext.
        if (getView() != null) {
            updateViews();
        }
    }

    /**
     * The progress dialog is shown before the request is posted: without a connection the
     * dealing service answers at once, within the post.
     */
    private void requestReport() {
        // mWaiting is set first so a reply arriving during the post is accepted.
        mWaiting = true;
        showProgress();
        BusProvider.getInstance().post(new ReportsEvents.In.Request(buildRequestParameters()));
    }

    private void cancelRequest() {
        if (mWaiting) {
            mWaiting = false;
            // Posted only while waiting, so a dialog cancel followed by onStop sends one cancel.
            BusProvider.getInstance().post(new ReportsEvents.In.Cancel());
        }
    }

    private void stopWaiting() {
        mWaiting = false;
        dismissProgress();
    }

    private void showProgress() {
        ProgressDialog progress = new ProgressDialog();
        // The shared tag lets dismissProgress find this dialog even after recreation.
        progress.show(getFragmentManager(), MainActivity.PROGRESS_DIALOG_TAG);
        // Runs the dialog up to its views, which the message and the cancel listener need.
        getFragmentManager().executePendingTransactions();
        progress.setProgressDialogMessage(R.string.reports_in_progress);
        // A back press or outside tap cancels the dialog, which cancels the request.
        progress.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelRequest();
            }
        });
    }

    private void dismissProgress() {
        // The tag lookup also works for a dialog this instance did not create.
        Fragment progress = getFragmentManager().findFragmentByTag(MainActivity.PROGRESS_DIALOG_TAG);
        if (progress instanceof ProgressDialog) {
            ((ProgressDialog) progress).dismissAllowingStateLoss();
        }
    }

    /**
     * The dealing service sends both dates for every period, so the fixed periods get their own
     * range ending today; the custom period sends the chosen dates.
     */
    private ReportParametersDL buildRequestParameters() {
        ReportParametersDL request = new ReportParametersDL();
        request.reportType = mParameters.reportType;
        request.reportPeriod = mParameters.reportPeriod;
        Calendar end = today();
        // DAY takes the default branch, so start and end are both today.
        Calendar start = (Calendar) end.clone();
        switch (mParameters.reportPeriod) {
            case DAY_AND_YESTERDAY:
                // For example, if today is 15 March, DAY_AND_YESTERDAY starts 14 March, WEEK
                // starts 8 March, and MONTH starts 15 February.
                start.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case WEEK:
                start.add(Calendar.WEEK_OF_YEAR, -1);
                break;
            case MONTH:
                start.add(Calendar.MONTH, -1);
                break;
            case PERIOD:
                // Clones, so the request shares no Calendar with the form.
                start = (Calendar) mParameters.startDate.clone();
                end = (Calendar) mParameters.endDate.clone();
                break;
            default:
                break;
        }
        request.startDate = start;
        request.endDate = end;
        return request;
    }

    private static ReportParametersDL createDefaultParameters() {
        ReportParametersDL parameters = new ReportParametersDL();
        parameters.reportType = ReportParametersDL.ReportType.BY_TIME;
        parameters.reportPeriod = ReportParametersDL.ReportPeriod.DAY;
        // Two calls give two distinct objects, so later edits of one date never move the other.
        parameters.startDate = today();
        parameters.endDate = today();
        return parameters;
    }

    /**
     * Today at midnight; only the date goes to the server.
     */
    private static Calendar today() {
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY is cleared rather than HOUR, so afternoon times also drop to midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Linear search that returns the index of the first match, or -1 when the id is absent.
     */
    private static int indexOf(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }
}

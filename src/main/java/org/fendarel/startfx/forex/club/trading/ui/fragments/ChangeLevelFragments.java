/*
 * Lists the trader skill levels and sends a level-change request over the event bus when the user
 * picks a different one. A click marks the row as changing, blocks the main screen and starts a
 * background watchdog that ticks once a second. The bus's success or reject event, onStop, or the
 * watchdog's own timeout clears levelChanging and waitingTime, which ends the loop. On success the
 * chart defaults are adjusted for the lowest levels and a UI refresh event is posted. On reject or
 * timeout, an error dialog appears together with an error sound.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.other.ChangeLevelEvents;
import org.fendarel.startfx.forex.club.trading.data.AudioPreferences;
import org.fendarel.startfx.forex.club.trading.data.ChartPreferences;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.OptionsDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.TRADER_SKILL_LEVEL;
import org.fendarel.startfx.forex.club.trading.model.dealing.UserInfoDL;
import org.fendarel.startfx.forex.club.trading.services.AudioService;
import org.fendarel.startfx.forex.club.trading.ui.activities.MainActivity;
import org.fendarel.startfx.forex.club.trading.ui.adapters.ChangeLevelListAdapter;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AlertDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.BaseDialogFragment;
import org.fendarel.startfx.forex.club.trading.ui.views.CustomToast;

/**
 * A row's list position equals the ordinal of its TRADER_SKILL_LEVEL, which onItemClick relies on
 * when it compares them.
 */
public class ChangeLevelFragments extends BaseListFragment implements AdapterView.OnItemClickListener {

    private ChangeLevelListAdapter mChangeLevelListAdapter;

    /**
     * True while a request is pending; written on the UI thread and read by the watchdog thread,
     * whose loop runs only while it stays true.
     */
    private boolean levelChanging;

    /**
     * Seconds counted by the watchdog; every path that ends a wait sets it back to 0, so the next
     * request counts from scratch.
     */
    private int waitingTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Clearing both values ends a running watchdog on its next pass, so no timeout dialog
        // fires for a stopped screen.
        levelChanging = false;
        waitingTime = 0;
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ListFragment's getListView() expects this layout to hold a ListView with the id
        // android.R.id.list.
        return inflater.inflate(R.layout.fragment_levels, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume, so the list is redrawn each time the screen
        // returns.
        initListView();
        setActionBarTitle(getString(R.string.change_the_level));
        // Hides the deposit size value in the shared action bar while this screen is shown.
        getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.ab_deposit_size_value).setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        DataContext dataContext = DataContext.getInstance();
        UserInfoDL userInfoDL = dataContext.getUserInfo();
        OptionsDL optionsDL = dataContext.getOptions();
        // Clicking the level the user already has does nothing.
        if (userInfoDL.skillLevel.ordinal() != position) {
            // In request quote mode a LEVEL4 user must switch quote mode first; error code 0 keeps
            // the dialog from adding a code line.
            if (optionsDL.quoteType == OptionsDL.QuoteType.QUOTE_REQUEST && userInfoDL.skillLevel == TRADER_SKILL_LEVEL.LEVEL4) {
                showErrorAlertDialog(getActivity().getResources().getString(R.string.need_to_change_quote_mode_before_changing_level), 0);
            } else {
                getChangeLevelListAdapter().setChangingLevel(position);
                ((MainActivity)getActivity()).setDisplayBlocked(true);
                levelChanging = true;
                // Levels are sent 1-based, so the row at position 2 requests level 3.
                BusProvider.getInstance().post(new ChangeLevelEvents.In.ChangeLevel(position + 1));
                // Reports a lost connection if no answer arrives within about ten seconds
                new Thread() {
                    @Override
                    public void run() {
                        while (levelChanging) {
                            try {
                                // The count goes from 0 to 9 over nine passes, each followed by a
                                // one-second sleep, so the timeout branch runs on the tenth pass,
                                // about nine seconds after the click.
                                if (waitingTime < 9) {
                                    waitingTime++;
                                } else {
                                    final MainActivity activity = (MainActivity) getActivity();
                                    // levelChanging is checked again because a success or reject
                                    // may have arrived during the last sleep.
                                    if (activity != null && levelChanging) {
                                        // The wait runs on this background thread, so the screen is
                                        // unblocked and the error shown on the UI thread.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.setDisplayBlocked(false);
                                                getChangeLevelListAdapter().setChangingLevel(-1);
                                                showErrorAlertDialog(activity.getResources().getString(R.string.connection_with_the_server_was_lost), 0);
                                            }
                                        });
                                    }
                                    // Resetting here ends the loop and readies the counter for the
                                    // next request.
                                    waitingTime = 0;
                                    levelChanging = false;
                                }

								Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // An interrupt is only logged; the loop keeps running while
                                // levelChanging stays true.
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
            }
        }

    }

    private void initListView() {
        ListView listView = getListView();
        listView.setDrawSelectorOnTop(true);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(this);
        mChangeLevelListAdapter = new ChangeLevelListAdapter(getActivity());
        setListAdapter(getChangeLevelListAdapter());
        getChangeLevelListAdapter().notifyDataSetChanged();
    }

    /**
     * Output event. Successful execution of request.
     *
     * @param out events.
     */
    @Subscribe
     public void onLevelChanged(ChangeLevelEvents.Out.Successful out) {
        levelChanging = false;
        waitingTime = 0;
        // -1 is the value this class passes to end the changing mark, here and in the reject and
        // timeout paths.
        getChangeLevelListAdapter().setChangingLevel(-1);
        CustomToast.show(getActivity(), R.string.leve_has_been_changed_successfully, Toast.LENGTH_SHORT);
        // Chart defaults are saved before NotifyUI is posted, so handlers of that event that
        // refresh the chart read the new settings.
        changeChartPreferences();
        BusProvider.getInstance().post(new ChangeLevelEvents.Out.NotifyUI());
    }

    private void changeChartPreferences() {
        UserInfoDL userInfoDL = DataContext.getInstance().getUserInfo();
        ChartPreferences chartPreferences = ChartPreferences.get(getActivity());

        // LEVEL1 gets a filled chart with the tick interval and LEVEL2 only the filled chart;
        // every other level keeps its saved chart settings.
        if (userInfoDL.skillLevel == TRADER_SKILL_LEVEL.LEVEL1 || userInfoDL.skillLevel == TRADER_SKILL_LEVEL.LEVEL2) {
            chartPreferences.saveType(ChartPreferences.TYPE.FILL);

            if (userInfoDL.skillLevel == TRADER_SKILL_LEVEL.LEVEL1) {
                chartPreferences.saveTimeInterval("tick");
            }
        }
    }

    /**
     * Output event. Problems encountered.
     *
     * @param out events.
     */
    @Subscribe
    public void onLevelChangedError(ChangeLevelEvents.Out.Reject out) {
        levelChanging = false;
        waitingTime = 0;
        getChangeLevelListAdapter().setChangingLevel(-1);
        ((MainActivity)getActivity()).setDisplayBlocked(false);
        // The server's error code is shown when it is non-zero.
        showErrorAlertDialog(out.errorMessage, out.errorCode);
    }

    public ChangeLevelListAdapter getChangeLevelListAdapter() {
        return mChangeLevelListAdapter;
    }

    /**
     * Does nothing once detached. A non-zero errorCode adds a code line, and the dialog is shown
     * through the activity's support fragment manager under the tag Alert before the error sound
     * plays.
     */
    private void showErrorAlertDialog(String errorMessage, int errorCode) {
        if (getActivity() != null) {
            AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(getActivity())
                    .setIcon(getResources().getDrawable(R.drawable.ic_alerts))
                    .setTitle(R.string.error)
                    .setMessage(errorMessage);
            if (errorCode != 0) {
                builder.setErrorCodeMessage(getString(R.string.error_message_code) + ": " + errorCode);
            }
            builder.setNegativeButton(R.string.close,
                            new BaseDialogFragment.DialogOnClickListener() {
                                @Override
                                public void onClick(View view, BaseDialogFragment dialog) {
                                    dialog.dismiss();
                                }
                            }).build()
                    .show(getActivity().getSupportFragmentManager(), "Alert");
            AudioService.play(getActivity(), AudioPreferences.AudioType.ERROR);
        }
    }

}

/*
 * A screen fragment that carries out an instant deal: it opens a position from the wizard's shared
 * deal parameters when no position argument is given, and otherwise closes the given position. Two
 * CardLayouts hold the state: the negative card switches between back and cancel, and the positive
 * card switches between trade-at-current-price, the executing price and a requote offer. A click
 * on the price button posts an Open or Close request on the bus, and the @Subscribe handlers then
 * react to MayCancel, Requote, Reject, not-working and connection events by switching cards.
 * mLocked is raised when a request or requote confirmation is sent, and the reply handlers clear
 * it.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.math.BigDecimal;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ConnectionLostEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.DealTimeExpireOfflineEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.InstantDealEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.NotConnectedToDealingEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.NotWorkTimeEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ShowDialogEvent;
import org.fendarel.startfx.forex.club.trading.data.AudioPreferences;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.DealParametersDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;
import org.fendarel.startfx.forex.club.trading.services.AudioService;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AlertDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.BaseDialogFragment;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.ConnectionLostDialog;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.wizard.WizardDataContext;
import org.fendarel.startfx.forex.club.trading.ui.views.CardLayout;
import org.fendarel.startfx.forex.club.trading.ui.views.CustomToast;

public class InstantControlsFragment extends BaseFragment {

    /**
     * Bundle key used both for the creation arguments and for the saved instance state, so a
     * restored fragment reads its position the same way a new one does.
     */
    public static final String POSITION = "position";

    private TextView mRequotePriceLabel;
    private ProgressBar mRequoteProgress;
    private CardLayout mNegativeControlsCardLayout;
    private TextView mExecutingPriceLabel;
    private Button mCancelButton;
    private Button mOperationAtCurrentPriceButton;
    private CardLayout mPositiveControlsCardLayout;

    /**
     * Null selects open-position mode (see isOpenPositionControl); non-null means this fragment
     * closes that position.
     */
    private PositionDL mSelectedPosition;
    /**
     * True from the moment a deal or requote confirmation is posted until one of the reply or
     * connection handlers clears it; read from outside through isLocked.
     */
    private boolean mLocked = false;


    /**
     * Passing null gives a fragment that opens a new position, because mSelectedPosition then
     * stays null.
     */
    public static InstantControlsFragment newInstance(PositionDL position) {
        InstantControlsFragment fragment = new InstantControlsFragment();
        final Bundle args = new Bundle();
        args.putSerializable(POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout is not attached here and the root's XML layout
        // params are not applied by the inflater.
        return inflater.inflate(R.layout.fragment_controls_instant, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Saved state takes priority because onSaveInstanceState stores the position under the
        // same key. This must run before the card setup, since initOperationButton picks the
        // instrument from mSelectedPosition.
        initFromArguments(savedInstanceState == null ? getArguments() : savedInstanceState);
        initNegativeControlCardElements(view);
        initPositiveControlCardElements(view);

        // Runs after initPositiveControlCardElements, because that is where
        // mPositiveControlsCardLayout is assigned; only the positive card's selection is carried
        // across recreation.
        mPositiveControlsCardLayout.restoreFromBundle(savedInstanceState);
    }

    @Subscribe
    public void onQuoteTick(DataChangedEvent.QuoteTicksListChanged event) {
        InstrumentDL instrumentDL;

        // The instrument comes from the wizard when opening and from the position when closing,
        // the same choice initOperationButton makes.
        if (isOpenPositionControl()) {
            instrumentDL = WizardDataContext.getInstance().getSharedDealParameters().instrumentDL;
        } else {
            instrumentDL = mSelectedPosition.instrumentDL;
        }
        QuoteTickRT lastQuoteTick = null;
        if (instrumentDL != null) {
            lastQuoteTick = event.getLastTickForInstrument(instrumentDL.name);
        }

        // Ticks for other instruments give null and leave the button unchanged. The tick is stored
        // as the button's tag, so a click later trades at exactly the price shown, and the button,
        // disabled at start-up when no tick was cached, becomes enabled here.
        if (lastQuoteTick != null) {
            updateInstantPriceMessage(mOperationAtCurrentPriceButton, lastQuoteTick.value);
            mOperationAtCurrentPriceButton.setTag(lastQuoteTick);
            mOperationAtCurrentPriceButton.setEnabled(true);
        }
    }

    @Subscribe
    public void onMayCancel(InstantDealEvents.Out.MayCancel mayCancelEvent) {
        // The cancel button was disabled when the deal was sent; it is enabled only once this
        // event says cancelling is allowed.
        mNegativeControlsCardLayout.select(R.id.controls_instant_cancel);
        mCancelButton.setEnabled(true);
        mLocked = false;
    }

    @Subscribe
    public void onRequoteReceived(InstantDealEvents.Out.Requote requoteEvent) {
        CustomToast.show(getActivity(), R.string.price_changed, Toast.LENGTH_SHORT);
        mPositiveControlsCardLayout.select(R.id.controls_instance_requote);
        mRequoteProgress.setMax(1);
        mRequoteProgress.setMax(0);
        // The requote price uses the same format as the trade button, for example "sell" text in
        // red with the new price on a second line.
        updateInstantPriceMessage(mRequotePriceLabel, requoteEvent.price);
        AudioService.play(getActivity(), AudioPreferences.AudioType.GET_PRICE);
        // The requote is an offer waiting for the user, so the fragment is no longer locked until
        // the user confirms it.
        mLocked = false;
    }

    @Subscribe
    public void onNotWorking(NotWorkTimeEvent.OnDeal event) {

        // Both cards go back to their idle choices so the user can retry or leave before the error
        // dialog appears.
        mNegativeControlsCardLayout.select(R.id.controls_instant_back);
        mPositiveControlsCardLayout.select(R.id.controls_instant_operation_at_current_price);

        AlertDialog alertDialog = new AlertDialog.AlertDialogBuilder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.error)
                .setMessage(event.message)
                .setPositiveButton(R.string.message_close, new BaseDialogFragment.DialogOnClickListener() {
                    @Override
                    public void onClick(View view, BaseDialogFragment dialog) {
                        dialog.dismiss();
                    }
                })
                .build();

        // Uses the same fragment tag as the reject dialog in onRejectReceived.
        alertDialog.show(getActivity().getSupportFragmentManager(), "reject_message");
        AudioService.play(getActivity(), AudioPreferences.AudioType.ERROR);
        mLocked = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(POSITION, mSelectedPosition);
        // A fragment restored without ever getting its view has no card to save.
        if (mPositiveControlsCardLayout != null) {
            mPositiveControlsCardLayout.saveToBundle(outState);
        }
    }

    @Subscribe
    public void onRequoteValidTimeChange(InstantDealEvents.Out.RequoteValidProgress requoteProgressEvent) {
        // The event supplies both bounds, so the bar shows how much of the requote's validity
        // window is left.
        mRequoteProgress.setMax(requoteProgressEvent.max);
        mRequoteProgress.setProgress(requoteProgressEvent.progress);
    }

    @Subscribe
    public void onRejectReceived(InstantDealEvents.Out.Reject rejectEvent) {
        mNegativeControlsCardLayout.select(R.id.controls_instant_back);
        mPositiveControlsCardLayout.select(R.id.controls_instant_operation_at_current_price);

        AlertDialog alertDialog = new AlertDialog.AlertDialogBuilder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.message)
                .setErrorCodeMessage(getResources().getString(R.string.error_message_code) + ": " + rejectEvent.errorCode)
                .setMessage(rejectEvent.message)
                .setPositiveButton(R.string.message_close, new BaseDialogFragment.DialogOnClickListener() {
                    @Override
                    public void onClick(View view, BaseDialogFragment dialog) {
                        dialog.dismiss();
                    }
                })
                .build();

        alertDialog.show(getActivity().getSupportFragmentManager(), "reject_message");

        AudioService.play(getActivity(), AudioPreferences.AudioType.ERROR);
        mLocked = false;
    }

    @Subscribe
    public void onConnectionWithDealingLose(NotConnectedToDealingEvent event) {
        // Only the cards are reset here; unlike onConnectionLost, no dialog is shown.
        mNegativeControlsCardLayout.select(R.id.controls_instant_back);
        mPositiveControlsCardLayout.select(R.id.controls_instant_operation_at_current_price);
        mLocked = false;
    }

    @Subscribe
    public void onConnectionLost(ConnectionLostEvent connectionLostEvent) {
        // The dialog is shown only when the cancel card is visible, that is, when a deal was sent.
        // The cards are reset first, and closing the dialog posts PopBackStackEvent(true), while
        // the back button posts false.
        if (isInProgress()) {
            setNotInProgress();
            ConnectionLostDialog cld = ConnectionLostDialog.getInstance(true);
            cld.setOnCloseListener(new ConnectionLostDialog.OnCloseListener() {
                @Override
                public void onClose() {
                    BusProvider.getInstance().post(new PopBackStackEvent(true));
                }
            });
            BusProvider.getInstance().post(new ShowDialogEvent.ConnectionLost(cld));
        }
        mLocked = false;
    }

    @Subscribe
    public void onDealTimeExpireOffline(DealTimeExpireOfflineEvent event) {
        // An offline deal-time expiry returns the controls to idle without any message.
        mLocked = false;
        setNotInProgress();
    }

    private boolean isInProgress() {
        // "In progress" is not stored separately: it is read from which child of the negative card
        // is selected, which the price button click and onMayCancel set.
        return mNegativeControlsCardLayout.getSelectedId() == R.id.controls_instant_cancel;
    }

    private void setNotInProgress() {
        mNegativeControlsCardLayout.select(R.id.controls_instant_back);
        mPositiveControlsCardLayout.select(R.id.controls_instant_operation_at_current_price);
    }

    private void initFromArguments(Bundle args) {
        if (args != null) {
            mSelectedPosition = (PositionDL) args.getSerializable(POSITION);
        }
    }

    private void updateInstantPriceMessage(TextView textView, BigDecimal price) {
        // Close mode writes "label  price" on one line with no colour change. Open mode colours by
        // direction and puts the price on a second line, for example LONG at 1.2345 gives green
        // "<buy text>\r\n1.2345".
        if (!isOpenPositionControl()) {
            textView.setText(getString(R.string.close_position_by_price) + "  " + price);
        } else {
            DealParametersDL dealParametersDL = WizardDataContext.getInstance().getSharedDealParameters();
            if (dealParametersDL.positionType == PositionDL.PositionType.LONG) {
                textView.setTextColor(getResources().getColor(R.color.green));
                textView.setText(getString(R.string.buy_at_price) + "\r\n" + price.toString());
            } else {
                textView.setTextColor(getResources().getColor(R.color.red));
                textView.setText(getString(R.string.sell_at_price) + "\r\n" + price.toString());
            }
        }
    }

    private void initNegativeControlCardElements(View view) {
        mNegativeControlsCardLayout = (CardLayout) view.findViewById(R.id.controls_instant_negative_controls);
        mCancelButton = (Button) view.findViewById(R.id.controls_instant_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cards are reset locally before Cancel is posted; mLocked is left as it is.
                mNegativeControlsCardLayout.select(R.id.controls_instant_back);
                mPositiveControlsCardLayout.select(R.id.controls_instant_operation_at_current_price);

                BusProvider.getInstance().post(new InstantDealEvents.In.Cancel());
            }
        });
        findViewById(R.id.controls_instant_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // False here, while the connection-lost dialog posts true on close.
                BusProvider.getInstance().post(new PopBackStackEvent(false));
            }
        });
    }

    private void initPositiveControlCardElements(View view) {
        mPositiveControlsCardLayout = (CardLayout) view.findViewById(R.id.controls_instant_positive_controls);
        mExecutingPriceLabel = (TextView) view.findViewById(R.id.controls_instant_price);

        // The requote view is set up before the operation button, and both use the card assigned
        // just above.
        initRequoteView(view);
        initOperationButton(view);
    }

    private boolean isOpenPositionControl() {
        return mSelectedPosition == null;
    }

    /**
     * Fills the button from the last cached tick so a price shows before the first live tick
     * arrives.
     */
    private void initOperationButton(View view) {
        mOperationAtCurrentPriceButton = (Button) view.findViewById(R.id.controls_instant_operation_at_current_price);
        InstrumentDL instrumentDL;

        if (isOpenPositionControl()) {
            instrumentDL = WizardDataContext.getInstance().getSharedDealParameters().instrumentDL;
        } else {
            instrumentDL = mSelectedPosition.instrumentDL;
        }
        QuoteTickRT lastTick = null;
        if (instrumentDL != null) {
            lastTick = DataContext.getInstance().getLastQuoteTick(instrumentDL.name);
        }

        // Without a cached tick the button shows a zero price and stays disabled until onQuoteTick
        // receives a tick for this instrument.
        if (lastTick != null) {
            updateInstantPriceMessage(mOperationAtCurrentPriceButton, lastTick.value);
            mOperationAtCurrentPriceButton.setTag(lastTick);
        } else {
            updateInstantPriceMessage(mOperationAtCurrentPriceButton, BigDecimal.ZERO);
            mOperationAtCurrentPriceButton.setEnabled(false);
        }

        mOperationAtCurrentPriceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the tick last stored as the tag, so the request is sent at the price
                // displayed on the button.
                final QuoteTickRT lastTick = (QuoteTickRT) mOperationAtCurrentPriceButton.getTag();
                if (lastTick != null) {
                    mLocked = true;
                    mNegativeControlsCardLayout.select(R.id.controls_instant_cancel);
                    // Cancel stays disabled until onMayCancel enables it.
                    mCancelButton.setEnabled(false);
                    // The transaction card shows the price being executed, written with the same
                    // format as the button.
                    mPositiveControlsCardLayout.select(R.id.controls_instant_transaction);
                    updateInstantPriceMessage(mExecutingPriceLabel, lastTick.value);
                    if (isOpenPositionControl()) {
                        // Opening sends the wizard's full shared deal parameters; closing sends
                        // only the position's instrument together with the tick.
                        BusProvider.getInstance().post(new InstantDealEvents.In.Open(WizardDataContext.getInstance().getSharedDealParameters(), lastTick));
                    } else {
                        BusProvider.getInstance().post(new InstantDealEvents.In.Close(mSelectedPosition.instrumentDL, lastTick));
                    }
                }

            }
        });
    }

    private void initRequoteView(View view) {
        mRequotePriceLabel = (TextView) view.findViewById(R.id.controls_instance_requote_price);
        mRequoteProgress = (ProgressBar) view.findViewById(R.id.controls_instance_requote_progress);
        findViewById(R.id.controls_instance_requote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepting a requote locks the fragment again until the next reply event clears
                // it.
                BusProvider.getInstance().post(new InstantDealEvents.In.ConfirmRequote());
                mLocked = true;
            }
        });
    }

    /**
     * Reports whether a deal or requote confirmation has been sent and no handler has cleared the
     * flag yet.
     */
    public boolean isLocked() {
        return mLocked;
    }

    /**
     * Called on back navigation. When a deal is in progress it triggers Cancel, which
     * also resets the cards, and returns true to say the back press was consumed. While Cancel is
     * disabled (before MayCancel) the press is consumed and nothing is sent.
     */
    public boolean isMayCancel() {
        if (isInProgress()) {
            if (mCancelButton.isEnabled()) {
                mCancelButton.performClick();
            }
            return true;
        }
        return false;
    }
}

/*
 * Drives the request, confirm and cancel steps of a fixed-price deal, either opening a new
 * position or closing an existing one. With no POSITION argument it opens a position from the
 * wizard's shared deal parameters; with a position it closes that position. The two CardLayouts
 * hold the UI state. The positive card moves from request price to requesting, then to confirm
 * price, then to confirming. The negative card switches between back and cancel. Button clicks
 * post In events on the bus, and Out events (price received, may cancel, reject, progress) plus
 * connection and schedule events arrive at the subscriber methods. These methods move the cards
 * back, fill the price labels and clear mLocked.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.controls;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.math.BigDecimal;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ConnectionLostEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.DealTimeExpireOfflineEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.FixedPriceDealEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.NotConnectedToDealingEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.NotWorkTimeEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ShowDialogEvent;
import org.fendarel.startfx.forex.club.trading.data.AudioPreferences;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.DealParametersDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.services.AudioService;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AlertDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.BaseDialogFragment;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.ConnectionLostDialog;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.wizard.WizardDataContext;
import org.fendarel.startfx.forex.club.trading.ui.views.CardLayout;
import org.fendarel.startfx.forex.club.trading.utils.ColorUtils;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;

public class FixedPriceControlsFragment extends BaseFragment {
    public static final String POSITION = "position";
    private TextView mConfirmPriceLabel;
    private TextView mConfirmingPriceLabel;
    private ProgressBar mConfirmProgress;
    private CardLayout mPositiveControlsCardLayout;
    private CardLayout mNegativeControlsCardLayout;
    private Button mCancelButton;

    /**
     * Null means this fragment opens a new position; otherwise it closes this position.
     * isOpenPositionControl tests exactly that.
     */
    private PositionDL mSelectedPosition;

    /**
     * True from a request or confirm click until a reply or failure event arrives; outside code
     * reads it through isLocked.
     */
    private boolean mLocked = false;

    /**
     * position may be null, which stores a null argument and puts the fragment in open-position
     * mode.
     */
    public static FixedPriceControlsFragment newInstance(PositionDL position) {
        FixedPriceControlsFragment fragment = new FixedPriceControlsFragment();
        Bundle args = new Bundle();
        args.putSerializable(POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_controls_fixed_price, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Saved state wins over the arguments, so the position written by onSaveInstanceState
        // survives recreation.
        initFromArguments(savedInstanceState == null ? getArguments() : savedInstanceState);
        initPositiveControls(view);
        initNegativeControls(view);
    }

    @Subscribe
    public void onQuoteTick(DataChangedEvent.QuoteTicksListChanged event) {
        InstrumentDL instrument;
        if (isOpenPositionControl()) {
            instrument = WizardDataContext.getInstance().getSharedDealParameters().instrumentDL;
        } else {
            instrument = mSelectedPosition.instrumentDL;
        }
        if (instrument != null) {
            if (event.hasTickForInstrument(instrument.name)) {
                findViewById(R.id.controls_fixed_price_request_price).setEnabled(true);
            }
        }
    }

    @Subscribe
    public void onMayCancel(FixedPriceDealEvents.Out.MayCancel mayCancelEvent) {
        // The cancel card is already showing since the request click; this enables the button that
        // the click disabled and releases the lock.
        mNegativeControlsCardLayout.select(R.id.controls_fixed_price_cancel);
        mCancelButton.setEnabled(true);
        mLocked = false;
    }

    @Subscribe
    public void onPriceReceived(FixedPriceDealEvents.Out.PriceReceived priceReceivedEvent) {
        // Fills both labels at once, so switching to the confirming card after a confirm click
        // needs no new text.
        mPositiveControlsCardLayout.select(R.id.controls_fixed_price_confirm_price);
        mConfirmPriceLabel.setText(initButtonPriceReceivedMessage(
                priceReceivedEvent.price,
                R.string.buy_at_price,
                R.string.sell_at_price));
        mConfirmingPriceLabel.setText(initButtonPriceReceivedMessage(
                priceReceivedEvent.price,
                R.string.buying_at,
                R.string.selling_at));
        AudioService.play(getActivity(), AudioPreferences.AudioType.GET_PRICE);
        mCancelButton.setEnabled(true);
        mLocked = false;
    }

    @Subscribe
    public void onPriceValidTimeChange(FixedPriceDealEvents.Out.PriceValidProgress progressEvent) {
        // The max is set before the progress because ProgressBar clamps progress to the current
        // max; the other order could cut a value that the new max allows.
        mConfirmProgress.setMax(progressEvent.max);
        mConfirmProgress.setProgress(progressEvent.progress);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(POSITION, mSelectedPosition);
    }


    @Subscribe
    public void onRejectReceived(FixedPriceDealEvents.Out.Reject rejectEvent) {
        mLocked = false;
        // Returns both cards to idle (back and request price) before the error dialog is shown.
        setNotInProgress();
        AlertDialog alertDialog =
                new AlertDialog.AlertDialogBuilder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.message)
                        .setErrorCodeMessage(getResources().getString(R.string.error_message_code) + ": " + rejectEvent.errorCode)
                        .setMessage(rejectEvent.message)
                        .setPositiveButton(R.string.message_close, new BaseDialogFragment.DialogOnClickListener() {
                            @Override
                            public void onClick(View view, BaseDialogFragment fragment) {
                                fragment.dismiss();
                            }
                        })
                        .build();
        alertDialog.show(getActivity().getSupportFragmentManager(), "reject_message");
        AudioService.play(getActivity(), AudioPreferences.AudioType.ERROR);
    }

    private void setNotInProgress() {
        mNegativeControlsCardLayout.select(R.id.controls_fixed_price_back);
        mPositiveControlsCardLayout.select(R.id.controls_fixed_price_request_price);
    }

    @Subscribe()
    public void onNotWorking(NotWorkTimeEvent.OnDeal event) {
        mLocked = false;
        setNotInProgress();
        AlertDialog alertDialog =

                new AlertDialog.AlertDialogBuilder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.error)
                        .setMessage(event.message)
                        .setPositiveButton(R.string.message_close, new BaseDialogFragment.DialogOnClickListener() {
                            @Override
                            public void onClick(View view, BaseDialogFragment fragment) {
                                fragment.dismiss();
                            }
                        })
                        .build();
        alertDialog.show(getActivity().getSupportFragmentManager(), "reject_message");
        AudioService.play(getActivity(), AudioPreferences.AudioType.ERROR);
    }

    @Subscribe
    public void onConnectionWithDealingLose(NotConnectedToDealingEvent event) {
        // Resets the cards without a dialog, unlike the other failure handlers.
        setNotInProgress();
        mLocked = false;
    }

    @Subscribe
    public void onConnectionLost(ConnectionLostEvent connectionLostEvent) {
        // The lock is always released, but the cards are reset and the dialog is posted only while
        // a deal is in progress.
        mLocked = false;
        if (isInProgress()) {
            setNotInProgress();
            ConnectionLostDialog cld = ConnectionLostDialog.getInstance(false);
            BusProvider.getInstance().post(new ShowDialogEvent.ConnectionLost(cld));
        }
    }

    @Subscribe
    public void onDealTimeExpireOffline(DealTimeExpireOfflineEvent event) {
        mLocked = false;
        setNotInProgress();
    }

    private boolean isInProgress() {
        // Progress is read from the negative card rather than a flag: cancel is selected from the
        // request click until setNotInProgress runs.
        return mNegativeControlsCardLayout.getSelectedId() == R.id.controls_fixed_price_cancel;
    }

    private boolean isOpenPositionControl() {
        return mSelectedPosition == null;
    }

    private void initFromArguments(Bundle bundle) {
        if (bundle != null) {
            mSelectedPosition = (PositionDL) bundle.getSerializable(POSITION);
        }

    }

    private SpannableString initButtonPriceReceivedMessage(BigDecimal price, int buyMessage, int sellMessage) {
        if (isOpenPositionControl()) {
            return getForOpenPositionMessage(price, buyMessage, sellMessage);
        }
        return getForClosePositionMessage(price, buyMessage, sellMessage);
    }

    private SpannableString getForOpenPositionMessage(BigDecimal price, int buyMessage, int sellMessage) {
        DealParametersDL sharedDealParameters = WizardDataContext.getInstance().getSharedDealParameters();
        String priceStr = StringFormatUtils.formatGroupNumberForInstrument(
                price.doubleValue(), sharedDealParameters.instrumentDL).replace(",", ".");
        // In open mode a LONG position type picks the green buy text; any other type picks the red
        // sell text.
        return getMessage(buyMessage, sellMessage, priceStr,
                sharedDealParameters.positionType == PositionDL.PositionType.LONG);
    }

    private SpannableString getForClosePositionMessage(BigDecimal price, int buyMessage, int sellMessage) {
        String priceStr = StringFormatUtils.formatGroupNumberForInstrument(
                price.doubleValue(), mSelectedPosition.instrumentDL).replace(",", ".");
        // In close mode the check is inverted: closing a SHORT position is a buy, so SHORT picks
        // the buy text and LONG the sell text.
        return getMessage(buyMessage, sellMessage, priceStr,
                mSelectedPosition.type == PositionDL.PositionType.SHORT);
    }

    private SpannableString getMessage(int buyMessage, int sellMessage, String priceStr, boolean isBuyMessage) {
        return isBuyMessage ? getPositiveMessage(priceStr, buyMessage) : getNegativeMessage(priceStr, sellMessage);
    }

    private SpannableString getNegativeMessage(String priceStr, int sellMessage) {
        return formMessage(priceStr, sellMessage, ColorUtils.RED);
    }

    private SpannableString getPositiveMessage(String priceStr, int buyMessage) {
        return formMessage(priceStr, buyMessage, ColorUtils.GREEN);
    }

    private SpannableString formMessage(String priceStr, int messageResource, int color) {
        // Builds the resource text, a CR LF line break and the price, then colours the whole
        // string with one span.
        String text = getString(messageResource) + "\r\n" + priceStr;
        SpannableString message = new SpannableString(text);
        message.setSpan(new ForegroundColorSpan(color), 0, message.length(), 0);
        return message;
    }


    private void initPositiveControls(View view) {
        mPositiveControlsCardLayout = (CardLayout) view.findViewById(R.id.controls_fixed_price_positive_controls);
        mConfirmPriceLabel = (TextView) view.findViewById(R.id.controls_fixed_price_confirm_price_label);
        mConfirmingPriceLabel = (TextView) view.findViewById(R.id.controls_fixed_price_confirming_price_label);
        mConfirmProgress = (ProgressBar) view.findViewById(R.id.controls_fixed_price_confirm_progress);

        findViewById(R.id.controls_fixed_price_request_price).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Locks the controls and shows cancel disabled until MayCancel or PriceReceived
                // enables it. It switches to the requesting card and then posts Open or Close,
                // depending on the mode.
                mLocked = true;
                mNegativeControlsCardLayout.select(R.id.controls_fixed_price_cancel);
                mCancelButton.setEnabled(false);
                mPositiveControlsCardLayout.select(R.id.controls_fixed_price_requesting_price);
                if (isOpenPositionControl()) {
                    BusProvider.getInstance().post(new FixedPriceDealEvents.In.Open(
                            WizardDataContext.getInstance().getSharedDealParameters()));
                } else {
                    BusProvider.getInstance().post(new FixedPriceDealEvents.In.Close(
                            mSelectedPosition.instrumentDL));
                }
            }
        });

        findViewById(R.id.controls_fixed_price_confirm_price).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disables cancel so the deal cannot be cancelled while confirmation is pending;
                // the cards return only through a reply or failure event.
                BusProvider.getInstance().post(new FixedPriceDealEvents.In.ConfirmPrice());
                mCancelButton.setEnabled(false);
                mPositiveControlsCardLayout.select(R.id.controls_fixed_price_confirming);
                mLocked = true;
            }
        });
        InstrumentDL instrument;
        if (isOpenPositionControl()) {
            // This instrument choice repeats the one in onQuoteTick, so both places decide from
            // the same mode.
            instrument = WizardDataContext.getInstance().getSharedDealParameters().instrumentDL;
        } else {
            instrument = mSelectedPosition.instrumentDL;
        }
        // Requesting a price is only possible once a quote for the instrument has arrived
        if (instrument == null || DataContext.getInstance().getLastQuoteTick(instrument.name) == null) {
            findViewById(R.id.controls_fixed_price_request_price).setEnabled(false);
        }
    }

    private void initNegativeControls(View view) {
        mNegativeControlsCardLayout = (CardLayout) view.findViewById(R.id.controls_fixed_price_negative_controls);
        mCancelButton = (Button) view.findViewById(R.id.controls_fixed_price_cancel);

        findViewById(R.id.controls_fixed_price_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is the negative card's idle face; it leaves the screen instead of touching
                // deal state.
                BusProvider.getInstance().post(new PopBackStackEvent(false));
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The UI is reset before Cancel is posted, without waiting for any reply, and
                // mLocked is left unchanged.
                setNotInProgress();
                BusProvider.getInstance().post(new FixedPriceDealEvents.In.Cancel());
            }
        });
    }

    public boolean isLocked() {
        return mLocked;
    }

    /**
     * Has a side effect. While a deal is in progress it clicks cancel, which resets the cards and
     * posts Cancel, and returns true; otherwise it does nothing and returns false.
     */
    public boolean isMayCancel() {
        if (isInProgress()) {
            mCancelButton.performClick();
            return true;
        }
        return false;
    }
}

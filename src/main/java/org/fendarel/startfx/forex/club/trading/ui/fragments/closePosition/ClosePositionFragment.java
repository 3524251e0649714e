/*
 * Shows a screen for closing one open trading position. It reads the position from its arguments
 * or saved state, adds a child controls fragment chosen by the quote type in the options, and
 * fills in the title, subtitle, commission, result and total fields. The result and total come
 * from mDealPrice, which starts at the last cached quote tick (or the position's open price) and
 * then follows bus events. Live ticks update it only while updatePositionResultValues is true: a
 * close request, requote or fixed-price quote freezes it, and cancel, reject, connection loss or
 * non-working time release it. When a deal completes, it clears the shared selection, stores the
 * closed position, pops the back stack, shows a summary toast and plays a profit or loss sound.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.closePosition;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import java.math.BigDecimal;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ConnectionLostEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.FixedPriceDealEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.InstantDealEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.NotConnectedToDealingEvent;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.NotWorkTimeEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.data.AudioPreferences;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.PositionsFragmentStateContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.OptionsDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.model.realtime.QuoteTickRT;
import org.fendarel.startfx.forex.club.trading.services.AudioService;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.controls.FixedPriceControlsFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.controls.InstantControlsFragment;
import org.fendarel.startfx.forex.club.trading.ui.views.CustomToast;
import org.fendarel.startfx.forex.club.trading.utils.ForexAlgorithmUtils;
import org.fendarel.startfx.forex.club.trading.utils.FragmentUtils;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;

public class ClosePositionFragment extends BaseFragment {
    /**
     * Key used for the position both in the arguments from newInstance and in the saved instance
     * state.
     */
    public static final String POSITION = "position";
    /**
     * Price that the current result and total are computed from; it is set in onActivityCreated
     * before any view is filled.
     */
    private BigDecimal mDealPrice;
    private PositionDL mSelectedPosition;
    /**
     * Gate for live ticks. While false, onQuoteTick leaves mDealPrice alone, so a price delivered
     * by a requote or fixed-price quote is not overwritten by later ticks.
     */
    private boolean updatePositionResultValues = true;

    /**
     * Stores the position serialized under POSITION so that onActivityCreated can read it back,
     * even after the fragment is recreated.
     */
    public static ClosePositionFragment newInstance(PositionDL selectedPosition) {
        ClosePositionFragment closePositionFragment = new ClosePositionFragment();
        Bundle args = new Bundle();
        args.putSerializable(POSITION, selectedPosition);
        closePositionFragment.setArguments(args);
        return closePositionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.close_position_without_points));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_close_position, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On recreation the position comes from the bundle written by onSaveInstanceState,
        // otherwise from the arguments. Later lines dereference mSelectedPosition, so one of the
        // two must hold it.
        initFromArguments(savedInstanceState == null ? getArguments() : savedInstanceState);

        QuoteTickRT quoteTickRT = DataContext.getInstance()
                .getLastQuoteTick(mSelectedPosition.instrumentDL.name);
        // With no cached tick for the instrument, the position's own opening price is used until a
        // tick or quote arrives.
        mDealPrice =
                quoteTickRT == null ? mSelectedPosition.price : quoteTickRT.value;

        OptionsDL optionsDL = DataContext.getInstance().getOptions();
        // The controls fragment is added only on first creation; on recreation the child fragment
        // manager restores the existing one, and adding it again would place a second one in the
        // placeholder.
        if (savedInstanceState == null) {
            // QUOTE_REQUEST gets fixed-price controls and every other quote type gets instant
            // controls. isLocked and isMayCancel later look these up by their simple class name as
            // tag.
            if(optionsDL.quoteType == OptionsDL.QuoteType.QUOTE_REQUEST) {
                FragmentUtils.commitFragment(getChildFragmentManager(), R.id.close_position_controls_placeholder, FixedPriceControlsFragment.newInstance(mSelectedPosition), false);
            } else {
                FragmentUtils.commitFragment(getChildFragmentManager(), R.id.close_position_controls_placeholder, InstantControlsFragment.newInstance(mSelectedPosition), false);
            }
        }
        // Runs after mDealPrice is set because calculateResult and updateTotalValue read it.
        initViews();
    }

    @Subscribe
    public void onPositionsChanged(DataChangedEvent.PositionsChanged e) {
        // Leaves this screen once the position's instrument no longer has any open positions in
        // the shared data.
        if (!DataContext.getInstance().hasOpenPositions(mSelectedPosition.instrumentDL)) {
            BusProvider.getInstance().post(new PopBackStackEvent(true));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the position so the restore branch in onActivityCreated has it.
        outState.putSerializable(POSITION, mSelectedPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation leaves only when the controls are neither locked nor cancellable;
                // otherwise the item is still reported as handled and nothing happens.
                if(!isLocked() && !isMayCancel()) {
                    BusProvider.getInstance().post(new PopBackStackEvent(false));
                }
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    @Subscribe
    public void onQuoteTick(DataChangedEvent.QuoteTicksListChanged e) {
        // Ticks for other instruments, and ticks that arrive while the price is frozen, are
        // ignored.
        if (e.hasTickForInstrument(mSelectedPosition.instrumentDL.name) && updatePositionResultValues) {
            mDealPrice = e.getLastTickForInstrument(mSelectedPosition.instrumentDL.name).value;
            updatePositionResultData();
        }
    }

    @Subscribe
    public void onRequoteReceived(InstantDealEvents.Out.Requote event) {
        // Freezes live updates so the requoted price stays on screen until the deal is completed,
        // rejected or cancelled.
        updatePositionResultValues = false;
        mDealPrice = event.price;
        updatePositionResultData();
    }

    @Subscribe
    public void onPriceReceived(FixedPriceDealEvents.Out.PriceReceived event) {
        updatePositionResultValues = false;
        mDealPrice = event.price;
        updatePositionResultData();
    }

    @Subscribe
    public void onDealCanceled(FixedPriceDealEvents.In.Cancel event) {
        // Releases the freeze; the shown values keep the last price until the next tick for this
        // instrument.
        updatePositionResultValues = true;
    }

    @Subscribe
    public void onDealCanceled(InstantDealEvents.In.Cancel event) {
        updatePositionResultValues = true;
    }

    @Subscribe
    public void onDealCompleted(FixedPriceDealEvents.Out.DealCompleted event) {
        // Clears the shared selection first, then sets mDealPrice to the closed rate so that the
        // toast's result and total use the actual close rate. The sound is chosen from the
        // one-argument result of mSelectedPosition, which does not take mDealPrice.
        updatePositionsFragmentStateContext();
        mDealPrice = event.positionDL.closedRate;
        DataContext.getInstance().storeLastPosition(event.positionDL);

        BusProvider.getInstance().post(new PopBackStackEvent(true));
        showQuoteAcceptedPopup(event.positionDL);
        playSong(ForexAlgorithmUtils.calculatePositionResult(mSelectedPosition));
    }

    @Subscribe
    public void onDealCompleted(InstantDealEvents.Out.DealCompleted event) {
        // Same completion sequence as the fixed-price handler, for instant deals.
        updatePositionsFragmentStateContext();
        mDealPrice = event.positionDL.closedRate;
        DataContext.getInstance().storeLastPosition(event.positionDL);

        BusProvider.getInstance().post(new PopBackStackEvent(true));
        showQuoteAcceptedPopup(event.positionDL);
        playSong(ForexAlgorithmUtils.calculatePositionResult(mSelectedPosition));

    }

    @Subscribe
    public void onRejectReceived(InstantDealEvents.Out.Reject event) {
        // A rejected deal returns the screen to following live ticks.
        updatePositionResultValues = true;
    }

    @Subscribe
    public void onRejectReceived(FixedPriceDealEvents.Out.Reject event) {
        updatePositionResultValues = true;
    }

    @Subscribe
    public void onConnectionLost(ConnectionLostEvent event) {
        // After the connection is lost, live ticks drive the shown price again.
        updatePositionResultValues = true;
    }

    @Subscribe
    public void onConnectionWithDealingLose(NotConnectedToDealingEvent event) {
        updatePositionResultValues = true;
    }

    @Subscribe
    public void onNotWorking(NotWorkTimeEvent.OnDeal event) {
        updatePositionResultValues = true;
    }

    @Subscribe
    public void onPositionEvent(InstantDealEvents.In.Close event) {
        // Sending a close request freezes the price, so ticks that arrive while the request is
        // pending do not change the shown result.
        updatePositionResultValues = false;
    }

    /**
     * Acts only when the positions list's shared state still selects this same position (by
     * equals): it clears that selection and sets the show-dop-info flag to true.
     */
    private void updatePositionsFragmentStateContext() {
        PositionsFragmentStateContext positionsFragmentStateContext = PositionsFragmentStateContext.getInstance();
        PositionDL selectedPosition = positionsFragmentStateContext.getSelectedPosition();
        if (selectedPosition != null && selectedPosition.equals(mSelectedPosition)) {
            positionsFragmentStateContext.setShowDopInfo(true);
            positionsFragmentStateContext.setSelectedPosition(null);
        }
    }

    /**
     * Refreshes the fields after mDealPrice changes. updateCommissionToReturn uses the
     * one-argument overload without mDealPrice, while the total uses the price-based overload.
     */
    private void updatePositionResultData() {
        calculateResult();
        updateTotalValue();
        updateCommissionToReturn();
    }

    /**
     * A null bundle leaves mSelectedPosition unchanged.
     */
    private void initFromArguments(Bundle args) {
        if (args != null) {
            mSelectedPosition = (PositionDL) args.getSerializable(POSITION);
        }
    }

    private void initViews() {
        // The summary commission depends only on the position, so it is set here once and is not
        // part of updatePositionResultData.
        initSummaryCommission();
        updateCommissionToReturn();
        initTitle();
        initSubtitle();
        calculateResult();
        updateTotalValue();
    }

    private void initTitle() {
        // Builds a localized long or short label, then the lot with digit grouping, then the
        // instrument alias.
        long lot = mSelectedPosition.lot;
        String title;

        if (mSelectedPosition.type == PositionDL.PositionType.LONG) {
            title = getString(R.string.long_position) + " " + StringFormatUtils.formatGroupNumber(lot) + " " + mSelectedPosition.instrumentDL.alias;
        } else {
            title = getString(R.string.short_position) + " " + StringFormatUtils.formatGroupNumber(lot) + " " + mSelectedPosition.instrumentDL.alias;
        }
        setTextViewText(R.id.close_position_title, title);
    }

    private void initSubtitle() {
        // Shows the opening price through BigDecimal.toString, unformatted.
        String subtitle = getString(R.string.by_price) + " " + mSelectedPosition.price.toString();
        setTextViewText(R.id.close_position_subtitle, subtitle);
    }

    private void updateCommissionToReturn() {
        TextView resultView = (TextView) findViewById(R.id.close_position_commission_to_return);
        resultView
                .setText(StringFormatUtils.formatMoneyValue(ForexAlgorithmUtils.calculateCommissionToReturn(
                        mSelectedPosition).doubleValue()));
    }

    private void initSummaryCommission() {
        TextView resultView = (TextView) findViewById(R.id.close_position_summary_commission);
        resultView
                .setText(StringFormatUtils.formatMoneyValue(calculateSummaryCommission().doubleValue()));
    }

    private BigDecimal calculateSummaryCommission() {
        // Negates the sum of commission and swap. For example, commission 2.50 plus swap 1.00
        // gives -3.50, so the charges enter the total as a deduction.
        return mSelectedPosition.summaryCommission.add(mSelectedPosition.summarySwapCommission).multiply(BigDecimal.valueOf(-1));
    }

    private void calculateResult() {
        // The result is computed from mDealPrice converted to double.
        double result = ForexAlgorithmUtils.calculatePositionResult(mSelectedPosition, mDealPrice.doubleValue()).doubleValue();
        TextView resultView = (TextView) findViewById(R.id.close_position_current_result);
        resultView.setText(StringFormatUtils.formatMoneyValue(result));
    }

    private void updateTotalValue() {
        BigDecimal total = calculateTotalValue();
        TextView resultView = (TextView) findViewById(R.id.close_position_total);
        resultView.setText(StringFormatUtils.formatMoneyValue(total.doubleValue()));
    }

    /**
     * Total is the result at mDealPrice plus the commission to return at mDealPrice plus the
     * negated summary commission. For example, 100.00 + 5.00 + (-3.50) = 101.50.
     */
    private BigDecimal calculateTotalValue() {
        BigDecimal commissionToReturn = ForexAlgorithmUtils
                .calculateCommissionToReturn(mSelectedPosition, mDealPrice.doubleValue());
        BigDecimal summaryCommission = calculateSummaryCommission();
        BigDecimal positionResult = ForexAlgorithmUtils
                .calculatePositionResult(mSelectedPosition, mDealPrice.doubleValue());
        return positionResult.add(commissionToReturn).add(summaryCommission);
    }

    /**
     * Builds a long toast that is shown after the back-stack pop has been posted. The summary
     * commission and total lines use BigDecimal.toString, while the result and returned-commission
     * lines go through formatGroupNumber.
     */
    private void showQuoteAcceptedPopup(PositionDL positionDL) {
    	
        String titleMessage = getString(R.string.deal_accepted);
        String popupQuoteMessage = StringFormatUtils.positionTypeToString(getActivity(), positionDL.type)
                + " " + StringFormatUtils.formatGroupNumber(positionDL.lot) + " " + positionDL.instrumentDL.alias + " " + getString(R.string.by_price) + " "
                + positionDL.closedRate;
        String positionResultMessage = getDealResultMessage();
        String summaryCommissionMessage =
                getString(R.string.summary_commission) + " " + calculateSummaryCommission().toString();
        String commissionToReturnMessage = getString(R.string.returned_commission) + " "
                + StringFormatUtils.formatGroupNumber(ForexAlgorithmUtils.calculateCommissionToReturn(mSelectedPosition).doubleValue());
        String totalMessage = getString(R.string.total) + " " + calculateTotalValue();

        Toast message = new CustomToast.Builder(getActivity())
                .setTitle(titleMessage).addNextInfoLine(popupQuoteMessage)
                .addNextInfoLine(positionResultMessage).addNextInfoLine(summaryCommissionMessage)
                .addNextInfoLine(commissionToReturnMessage).addNextInfoLine(totalMessage).build();
        message.setDuration(Toast.LENGTH_LONG);
        message.show();
    }

    private String getDealResultMessage() {
        double positionResult = ForexAlgorithmUtils.calculatePositionResult(mSelectedPosition,
                mDealPrice.doubleValue()).doubleValue();
        // A result of exactly zero is reported with the profit text here, while playSong plays the
        // loss sound for zero.
        return ((positionResult < 0) ? getString(R.string.lose_detected) : getString(R.string.profit_detected)) + " " + StringFormatUtils.formatGroupNumber(positionResult);
    }

    private void playSong(BigDecimal positionResult) {
        // Only a strictly positive result plays the profit sound; zero or negative plays the loss
        // sound.
        if (positionResult.doubleValue() > 0) {
            AudioService.play(getActivity(), AudioPreferences.AudioType.FIX_PROFIT);
        } else {
            AudioService.play(getActivity(), AudioPreferences.AudioType.FIX_LOSE);
        }
    }

	/**
	 * Asks the fixed-price controls first and the instant controls only if no fixed-price controls
	 * are found; returns false when neither is present.
	 */
	public boolean isLocked(){
		boolean locked = false;
		FixedPriceControlsFragment fpcf = (FixedPriceControlsFragment) getChildFragmentManager()
                .findFragmentByTag(FixedPriceControlsFragment.class.getSimpleName());
		if(fpcf!=null){
			locked = fpcf.isLocked();
		} else {
			InstantControlsFragment icf = (InstantControlsFragment) getChildFragmentManager()
                    .findFragmentByTag(InstantControlsFragment.class.getSimpleName());
			if(icf!=null){
				locked = icf.isLocked();
			}
		}
		return locked;
	}
	
	/**
	 * Uses the same lookup order as isLocked; returns false when no controls fragment is found.
	 */
	public boolean isMayCancel(){
		boolean mayCancel = false;
		FixedPriceControlsFragment fpcf = (FixedPriceControlsFragment) getChildFragmentManager()
                .findFragmentByTag(FixedPriceControlsFragment.class.getSimpleName());
		if(fpcf!=null){
			mayCancel = fpcf.isMayCancel();
		} else {
			InstantControlsFragment icf = (InstantControlsFragment) getChildFragmentManager()
                    .findFragmentByTag(InstantControlsFragment.class.getSimpleName());
			if(icf!=null){
				mayCancel = icf.isMayCancel();
			}
		}
		return mayCancel;
	}

}

/*
 * Shows the final wizard step. It displays a summary of the pending deal and hosts a child
 * controls fragment that places the deal. On first creation it adds fixed-price controls when the
 * quote type is a quote request, and instant controls otherwise. On every resume it re-reads the
 * shared DealParametersDL from WizardDataContext to fill the title, stop-loss, take-profit and
 * commission fields. When either kind of DealCompleted event arrives through the Otto bus, it pops
 * the back stack, shows a toast built from the confirmed PositionDL, stores that position and
 * plays the confirm sound.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import java.math.BigDecimal;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.FixedPriceDealEvents;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.InstantDealEvents;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.data.AudioPreferences;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.DealParametersDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.OptionsDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.services.AudioService;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.controls.FixedPriceControlsFragment;
import org.fendarel.startfx.forex.club.trading.ui.fragments.controls.InstantControlsFragment;
import org.fendarel.startfx.forex.club.trading.ui.views.CustomToast;
import org.fendarel.startfx.forex.club.trading.utils.ForexAlgorithmUtils;
import org.fendarel.startfx.forex.club.trading.utils.FragmentUtils;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;

public class WizardFinalStepFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wizard_final_step, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        OptionsDL optionsDL = DataContext.getInstance().getOptions();
        // The child is added only on first creation, because on recreation the child fragment
        // manager restores the controls fragment it already holds; adding again would stack a
        // second one into the placeholder.
        if (savedInstanceState == null) {
            // Only QUOTE_REQUEST gets fixed-price controls; any other quote type, instant
            // execution included, falls through to the instant controls.
            if (optionsDL.quoteType == OptionsDL.QuoteType.QUOTE_REQUEST) {
                FixedPriceControlsFragment fragment = new FixedPriceControlsFragment();
                FragmentUtils.commitFragment(getChildFragmentManager(), R.id.wizard_final_step_controls_placeholder, fragment, false);
            } else {
                InstantControlsFragment fragment = new InstantControlsFragment();
                FragmentUtils.commitFragment(getChildFragmentManager(), R.id.wizard_final_step_controls_placeholder, fragment, false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home leaves the step only when the child controls are neither locked nor in
                // their may-cancel state; with no controls fragment attached, both checks return
                // false and navigation proceeds.
                if(!isLocked() && !isMayCancel()) {
                    BusProvider.getInstance().post(new PopBackStackEvent(false));
                }
                // The home item counts as handled even when navigation was blocked, so it never
                // reaches super.
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Presets are rebuilt on every resume, so values changed in earlier wizard steps show up
        // when the user comes back here.
        makePresets();
    }

    @Subscribe
    public void onDealCompleted(FixedPriceDealEvents.Out.DealCompleted confirmEvent) {
        BusProvider.getInstance().post(new PopBackStackEvent(true));
        showQuoteAcceptedPopup(confirmEvent.positionDL, null);
        DataContext.getInstance().storeLastPosition(confirmEvent.positionDL);
        AudioService.play(getActivity(), AudioPreferences.AudioType.CONFIRM_OPERATION);
    }

    @Subscribe
    public void onDealCompleted(InstantDealEvents.Out.DealCompleted dealCompletedEvent) {
        BusProvider.getInstance().post(new PopBackStackEvent(true));
        // Instant deals pass the price seen when the deal was made, which getPriceAtDeal turns
        // into the popup's last line.
        showQuoteAcceptedPopup(dealCompletedEvent.positionDL, dealCompletedEvent.priceAtDealMoment);
        DataContext.getInstance().storeLastPosition(dealCompletedEvent.positionDL);
        AudioService.play(getActivity(), AudioPreferences.AudioType.CONFIRM_OPERATION);
    }

    private void makePresets() {
        // Reads the same mutable DealParametersDL that the limitation steps write into.
        DealParametersDL dealParametersDL = WizardDataContext.getInstance().getSharedDealParameters();

        final String instrumentAlias = dealParametersDL.instrumentDL.alias;
        initTitle(dealParametersDL, instrumentAlias);

        setSL(dealParametersDL);
        setTP(dealParametersDL);
        setTextViewText(R.id.wizard_commission, getCommission(dealParametersDL.instrumentDL));
    }

    private void initTitle(DealParametersDL dealParametersDL, String alias) {
        StringBuilder stringBuilder = new StringBuilder();
        // LONG maps to buy; every other position type is shown as sell.
        if (dealParametersDL.positionType == PositionDL.PositionType.LONG) {
            stringBuilder.append(getString(R.string.buy).toUpperCase());
        } else {
            stringBuilder.append(getString(R.string.sell).toUpperCase());
        }
        stringBuilder.append(" ");
        stringBuilder.append(StringFormatUtils.formatGroupNumber(dealParametersDL.lot));
        stringBuilder.append(" ");
        stringBuilder.append(alias);

        // The title is the upper-cased buy or sell word, the lot formatted with grouping, and the
        // instrument alias, joined by single spaces.
        setTextViewText(R.id.wizard_final_step_title, stringBuilder.toString());
    }

    public boolean isLocked() {
        // Controls are looked up by a tag equal to the class's simple name, with fixed-price tried
        // first; if neither fragment is found, the step counts as unlocked.
        FixedPriceControlsFragment fpcf = (FixedPriceControlsFragment)getChildFragmentManager().findFragmentByTag(FixedPriceControlsFragment.class.getSimpleName());
        boolean locked;
        if (fpcf != null) {
            locked = fpcf.isLocked();
        } else {
            InstantControlsFragment icf = (InstantControlsFragment)getChildFragmentManager().findFragmentByTag(InstantControlsFragment.class.getSimpleName());
            locked = icf != null ? icf.isLocked() : false;
        }

        return locked;
    }

    /**
     * Reads the wizard's pending parameters, unlike formatSL, which formats the confirmed position
     * for the popup.
     */
    private void setSL(DealParametersDL dealParametersDL) {
        if (dealParametersDL.hasStopLoss) {
            setTextViewText(R.id.wizard_stop_lose, StringFormatUtils.formatGroupNumber(dealParametersDL.stopLossVolume.doubleValue()) + " " + getString(R.string.usd));
        } else {
            setTextViewText(R.id.wizard_stop_lose, getString(R.string.sl_not_set));
        }
    }

    private void setTP(DealParametersDL dealParametersDL) {
        if (dealParametersDL.hasTakeProfit) {
            // The take-profit volume is shown as a grouped number with the USD label; without a
            // take profit, the "no limit" text is shown instead.
            setTextViewText(R.id.wizard_take_profit, StringFormatUtils.formatGroupNumber(dealParametersDL.takeProfitVolume.doubleValue()) + " " + getString(R.string.usd));
        } else {
            setTextViewText(R.id.wizard_take_profit, getString(R.string.tp_no_limit));
        }
    }

    private void showQuoteAcceptedPopup(PositionDL positionDL, BigDecimal priceAtDealMoment) {
        String titleMessage = getString(R.string.deal_accepted);
        String mainMessage = formMainMessage(positionDL);

        // Unlike the summary fields, the popup lines come from the confirmed PositionDL returned
        // with the event, not from the wizard's pending parameters.
        String lineProfit = getString(R.string.take_profit) + " " + formatTP(positionDL);
        String lineLoss = getString(R.string.stop_lose) + " " + formatSL(positionDL);
        String lineCommission = getString(R.string.commission) + " " + getCommission(positionDL.instrumentDL);
        String priceAtDeal = getPriceAtDeal(priceAtDealMoment);

        Toast message = new CustomToast.Builder(getActivity())
                .setTitle(titleMessage)
                .addNextInfoLine(mainMessage)
                .addNextInfoLine(lineProfit)
                .addNextInfoLine(lineLoss)
                .addNextInfoLine(lineCommission)
                .addNextInfoLine(priceAtDeal)
                .build();

        // The toast lists, in order, the deal line, take profit, stop loss, commission and
        // price-at-deal lines.
        message.setDuration(Toast.LENGTH_LONG);
        message.show();
    }

    private String formMainMessage(PositionDL positionDL) {
        // Builds a line from the position type text, the grouped lot, the alias, the "by price"
        // label and the position price.
        return StringFormatUtils.positionTypeToString(getActivity(), positionDL.type) + " " +
               StringFormatUtils.formatGroupNumber(positionDL.lot) + " " +
                positionDL.instrumentDL.alias + " " +
                getString(R.string.by_price) + " " +
                positionDL.price.toString();
    }

    private String getPriceAtDeal(BigDecimal priceAtDealMoment) {
        OptionsDL optionsDL = DataContext.getInstance().getOptions();
        // Returns null when the quote type is not instant execution and no price was given, as
        // with fixed-price completions; otherwise the line carries the given price.
        return (optionsDL.quoteType != OptionsDL.QuoteType.INSTANT_EXECUTION) && (priceAtDealMoment == null) ?
                null : getString(R.string.price_at_request_moment) + " " + priceAtDealMoment.toString();
    }

    private String getCommission(InstrumentDL instrumentDL) {
        // The commission is computed from the instrument alone, so the same value appears in the
        // summary and in the popup.
        BigDecimal commission = ForexAlgorithmUtils.calculateCommission(instrumentDL);
        // The unit is the part of the alias before the slash, e.g. "EUR/USD" gives "EUR"; an alias
        // without a slash is used whole.
        return StringFormatUtils.formatMoneyValue(commission.doubleValue()).toString() + " "
                + getString(R.string.for_each) + " " + instrumentDL.stepLot + " " + instrumentDL.alias.split("/")[0];
    }

    private String formatSL(PositionDL positionDL) {
        // Uses the sl_not_setted string, a different resource from the sl_not_set that setSL shows
        // on the summary.
        return positionDL.hasStopLoss ?
                StringFormatUtils.formatGroupNumber(positionDL.stopLossVolume.doubleValue()) + " " + getString(R.string.usd) :
                getString(R.string.sl_not_setted);
    }

    private String formatTP(PositionDL positionDL) {
        return positionDL.hasTakeProfit ?
                StringFormatUtils.formatGroupNumber(positionDL.takeProfitVolume.doubleValue()) + " " + getString(R.string.usd) :
                getString(R.string.tp_no_limit);
    }

    /**
     * Same lookup order as isLocked(), and likewise false when no controls fragment is attached.
     */
    public boolean isMayCancel() {
        FixedPriceControlsFragment fpcf = (FixedPriceControlsFragment)getChildFragmentManager().findFragmentByTag(FixedPriceControlsFragment.class.getSimpleName());
        boolean mayCancel;
        if (fpcf != null) {
            mayCancel = fpcf.isMayCancel();
        } else {
            InstantControlsFragment icf = (InstantControlsFragment)getChildFragmentManager().findFragmentByTag(InstantControlsFragment.class.getSimpleName());
            mayCancel = icf != null ? icf.isMayCancel() : false;
        }

        return mayCancel;
    }
}

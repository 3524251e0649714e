/*
 * Offers trade operations for one instrument and reports the chosen one by posting a
 * TradeOperationSelectedEvent on the app's event bus, then dismissing itself. The instrument and a
 * show-all flag travel in the fragment arguments and are copied into saved state. A recreated
 * dialog restores them in onActivityCreated before it builds its body. Which options appear
 * depends on the flag and on how many open positions DataContext holds for the instrument.
 */
package org.fendarel.startfx.forex.club.trading.ui.dialogs;

import android.os.Bundle;
import android.view.View;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.TradeOperationSelectedEvent;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;

public class AvailableTradeOperationDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    private static final String INSTRUMENT = "instrument";
    private static final String SHOW_ALL = "show_all";
    private InstrumentDL mInstrument;
    /**
     * When true, all three options stay visible. When false, the options shown depend on whether
     * the instrument has open positions.
     */
    private boolean mShowAll = false;

    /**
     * The instrument goes in as a Serializable, so InstrumentDL must be serializable for the
     * arguments to carry it.
     */
    public static AvailableTradeOperationDialogFragment newInstance(InstrumentDL selectedInstrument, boolean showAll) {
        AvailableTradeOperationDialogFragment availableTradeOperationDialog = new AvailableTradeOperationDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(INSTRUMENT, selectedInstrument);
        args.putBoolean(SHOW_ALL, showAll);
        availableTradeOperationDialog.setArguments(args);
        return availableTradeOperationDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(INSTRUMENT, mInstrument);
        outState.putBoolean(SHOW_ALL, mShowAll);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved state takes precedence over the arguments. This must run before setTitle, which
        // reads mInstrument.
        initFromArguments(savedInstanceState == null ? getArguments() : savedInstanceState);
        setTitle(mInstrument.alias);
        setIcon(null);
        setDialogBody(inflateDialogView());
        setNegativeButton(R.string.cancel, new DialogOnClickListener() {
            @Override
            public void onClick(View view, BaseDialogFragment dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {

        // Each button posts one event carrying the instrument and its operation, and any other id
        // posts nothing.
        switch (view.getId()) {
            case R.id.available_trade_operation_close_position:
                BusProvider.getInstance().post(new TradeOperationSelectedEvent(
                        mInstrument, TradeOperationSelectedEvent.TradeOperation.CLOSE_POSITION
                    )
                );
                break;
            case R.id.available_trade_operation_open_position:
                BusProvider.getInstance().post(new TradeOperationSelectedEvent(
                        mInstrument, TradeOperationSelectedEvent.TradeOperation.OPEN_POSITION
                    )
                );
                break;
            case R.id.available_trade_operation_change_limitation:
                BusProvider.getInstance().post(new TradeOperationSelectedEvent(
                        mInstrument, TradeOperationSelectedEvent.TradeOperation.CHANGE_LIMITATION
                    )
                );
                break;
        }

        // Runs after every click, including ids that matched no case.
        getDialog().dismiss();
    }

    private View inflateDialogView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_available_trade_operation, null);
        int openPositionCount = DataContext.getInstance().getOpenPositionsForInstrument(mInstrument).size();
        // With open positions, the open option is hidden. With none, the close and change
        // containers and the delimiter are hidden, leaving only the open option.
        if(!mShowAll ){
            if(openPositionCount > 0) {
                view.findViewById(R.id.available_trade_operation_open_position_container).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.open_position_delimiter).setVisibility(View.GONE);
                view.findViewById(R.id.available_trade_operation_close_position_container).setVisibility(View.GONE);
                view.findViewById(R.id.available_trade_operation_change_position_container).setVisibility(View.GONE);
            }
        }
        // Listeners are set on all three buttons even when their containers are hidden.
        view.findViewById(R.id.available_trade_operation_close_position).setOnClickListener(this);
        view.findViewById(R.id.available_trade_operation_change_limitation).setOnClickListener(this);
        view.findViewById(R.id.available_trade_operation_open_position).setOnClickListener(this);
        return view;
    }

    private void initFromArguments(Bundle args) {
        // A null bundle leaves mInstrument null and mShowAll false.
        if(args != null) {
            mInstrument = (InstrumentDL) args.getSerializable(INSTRUMENT);
            mShowAll = args.getBoolean(SHOW_ALL, false);
        }
    }
}

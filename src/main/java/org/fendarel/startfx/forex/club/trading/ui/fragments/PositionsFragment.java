package org.fendarel.startfx.forex.club.trading.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.OpenReportEvent;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.ShowDialogEvent;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;
import org.fendarel.startfx.forex.club.trading.ui.adapters.PositionsAdapter;

/**
 * The open positions. A tap selects a row or toggles its extra info (kept in
 * PositionsFragmentStateContext by the adapter); a long press asks MainActivity for the trade
 * operations of the row's instrument. Results follow the quote ticks.
 */
public class PositionsFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private PositionsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_positions, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A copy, so the adapter's clear and addAll never touch DataContext's list.
        mAdapter = new PositionsAdapter(getActivity(),
                new ArrayList<PositionDL>(DataContext.getInstance().getOpenPositions()));
        // Lets the adapter check the kept selection against the current positions before the
        // first row is drawn.
        mAdapter.notifyDataSetChanged();

        ListView listView = (ListView) findViewById(R.id.positions_list);
        listView.setEmptyView(findViewById(R.id.positions_empty));
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        findViewById(R.id.positions_reports_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.positions_reports_button:
                BusProvider.getInstance().post(new OpenReportEvent());
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter decides between selecting and toggling; the rows are redrawn because the
        // state lives in the adapter, not in the row views.
        mAdapter.setDopInfoVisible(position);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The position comes from the list, so it is within the adapter's current items.
        PositionDL positionDL = mAdapter.getItem(position);
        BusProvider.getInstance().post(
                new ShowDialogEvent.AvailableTradeOperation.FromPositions(positionDL.instrumentDL));
        // True consumes the press, so no item click follows it.
        return true;
    }

    @Subscribe
    public void onPositionsChanged(DataChangedEvent.PositionsChanged event) {
        // Refilled without notifying in between: an empty adapter would drop the kept selection.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        mAdapter.addAll(DataContext.getInstance().getOpenPositions());
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onQuoteTick(DataChangedEvent.QuoteTicksListChanged event) {
        // The rows read the current quotes when drawn, so a redraw is enough to show new results.
        mAdapter.notifyDataSetChanged();
    }
}

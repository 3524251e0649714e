package org.fendarel.startfx.forex.club.trading.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.events.data.DataChangedEvent;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentsFTComparator;
import org.fendarel.startfx.forex.club.trading.ui.adapters.QuotesListAdapter;

/**
 * Page 0 of the market watch: the instruments with their last quotes. The rows are redrawn on
 * every quote tick; a new instrument list gets a new adapter, because the adapter sizes its
 * per-row state once.
 */
public class QuotesListFragment extends BaseFragment {

    /**
     * The root view itself; the layout's root must be a ListView.
     */
    private ListView mListView;
    private QuotesListAdapter mAdapter;
    /**
     * The sorted instruments the current adapter was built from, compared by identity in
     * sameInstances.
     */
    private List<InstrumentDL> mInstruments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = (ListView) inflater.inflate(R.layout.fragment_quotes_list, container, false);
        return mListView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view needs a new adapter, even for the same instruments.
        mAdapter = null;
    }

    /**
     * DataContext produces this event, so it also arrives on every registration in onStart and
     * sets up the first adapter. The same instruments again (the same objects, as the producer
     * gives on a restart) keep the adapter and the scroll position.
     */
    @Subscribe
    public void onInstrumentListChanged(DataChangedEvent.InstrumentListChanged event) {
        // Copied, since the adapter must not share the live set; sorted like the other
        // instrument lists.
        List<InstrumentDL> instruments = new ArrayList<InstrumentDL>(event.instruments);
        Collections.sort(instruments, new InstrumentsFTComparator());
        // mAdapter is null after onDestroyView, which forces a new adapter even for the same list.
        if (mAdapter != null && sameInstances(instruments, mInstruments)) {
            return;
        }
        mInstruments = instruments;
        // Another copy, so the adapter never shares mInstruments, which later events are compared
        // against.
        mAdapter = new QuotesListAdapter(getActivity(), new ArrayList<InstrumentDL>(instruments));
        mListView.setAdapter(mAdapter);
    }

    /**
     * DataContext refills its set with new objects on every instrument list, so comparing the
     * objects tells a new list from the produced old one (InstrumentDL.equals compares only names).
     */
    private static boolean sameInstances(List<InstrumentDL> first, List<InstrumentDL> second) {
        // A null second list means no adapter has been built yet.
        if (second == null || first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            if (first.get(i) != second.get(i)) {
                return false;
            }
        }
        return true;
    }

    @Subscribe
    public void onQuoteTick(DataChangedEvent.QuoteTicksListChanged event) {
        // Ticks can arrive before the first instrument list, or while there is no view.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}

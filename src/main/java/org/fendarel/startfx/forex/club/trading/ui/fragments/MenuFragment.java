package org.fendarel.startfx.forex.club.trading.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.FragmentMenuItemSelectedEvent;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.dealing.TRADER_SKILL_LEVEL;
import org.fendarel.startfx.forex.club.trading.model.dealing.UserInfoDL;

/**
 * Content of the sliding menu. A tap posts {@link FragmentMenuItemSelectedEvent}, telling whether
 * the item differs from the selected one, and selects it; help center and exit are actions, so
 * they never become the selected item. Argument {@link #ID}: the item selected at first (0 =
 * none). News is left out for LEVEL1 traders.
 */
public class MenuFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Key for both the argument and the saved selected id.
     */
    public static final String ID = "id";

    private ListView mListView;
    private final List<Item> mItems = new ArrayList<Item>();
    /**
     * An R.id.menu_* id, or 0 for none. It is kept while the view is gone and applied to the next
     * one.
     */
    private int mSelectedId;

    /**
     * One menu entry; id is an R.id.menu_* id.
     */
    public static class Item {
        public final int id;
        public final String title;
        /**
         * False for actions, which are never left checked.
         */
        private final boolean mSelectable;

        public Item(int id, String title, boolean selectable) {
            this.id = id;
            this.title = title;
            mSelectable = selectable;
        }

        /**
         * The title, shown by the list adapter.
         */
        @Override
        public String toString() {
            return title;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments, so the last selection survives
        // recreation.
        Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;
        mSelectedId = bundle == null ? 0 : bundle.getInt(ID, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        // Rebuilt with each view, so a changed skill level shows the next time the menu is
        // created.
        initItems();
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // ArrayAdapter needs layout_menu_item to be a single TextView and shows Item.toString().
        mListView.setAdapter(new ArrayAdapter<Item>(getActivity(), R.layout.layout_menu_item, mItems));
        mListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // After the list restores its own checked state, so the kept id wins.
        selectItem(mSelectedId);
    }

    @Override
    public void onDestroyView() {
        // Cleared so that selectItem only stores the id while there is no view.
        mListView = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ID, mSelectedId);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Item item = mItems.get(position);
        // For an action this is true unless selectItem was given that action's id.
        boolean isChanged = item.id != mSelectedId;
        BusProvider.getInstance().post(new FragmentMenuItemSelectedEvent(item, isChanged));
        // The list has already checked the tapped row; an action keeps the old selection.
        selectItem(item.mSelectable ? item.id : mSelectedId);
    }

    /**
     * Highlights the item with this R.id.menu_* id, or none if it is not in the menu; posts
     * nothing.
     */
    public void selectItem(int menuId) {
        mSelectedId = menuId;
        if (mListView == null) {
            return;
        }
        int position = getPosition(menuId);
        if (position >= 0) {
            mListView.setItemChecked(position, true);
        } else {
            // clearChoices alone leaves the old row drawn as checked; the layout request redraws
            // the rows.
            mListView.clearChoices();
            mListView.requestLayout();
        }
    }

    private int getPosition(int menuId) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).id == menuId) {
                return i;
            }
        }
        // -1 when the id is not in the menu, e.g. 0, or news for a LEVEL1 trader.
        return -1;
    }

    private void initItems() {
        UserInfoDL userInfo = DataContext.getInstance().getUserInfo();
        // With no user info yet, the trader does not count as LEVEL1, so news is shown.
        boolean showNews = userInfo == null || userInfo.skillLevel != TRADER_SKILL_LEVEL.LEVEL1;

        // Cleared because onCreateView runs again after each onDestroyView; without it, items
        // would repeat.
        mItems.clear();
        addItem(R.id.menu_changelevel, R.string.menu_changelevel_title, true);
        addItem(R.id.menu_price, R.string.menu_price_title, true);
        addItem(R.id.menu_chart, R.string.menu_chart_title, true);
        addItem(R.id.menu_deal, R.string.menu_deal_title, true);
        addItem(R.id.menu_bill, R.string.menu_bill_title, true);
        if (showNews) {
            addItem(R.id.menu_news, R.string.menu_news_title, true);
        }
        addItem(R.id.menu_academy, R.string.menu_academy_title, true);
        addItem(R.id.menu_analytics, R.string.menu_analytics_title, true);
        addItem(R.id.menu_reports, R.string.menu_reports_title, true);
        addItem(R.id.menu_settings, R.string.menu_settings_title, true);
        addItem(R.id.menu_info, R.string.menu_info_title, true);
        addItem(R.id.menu_help_center, R.string.menu_help_center_title, false);
        addItem(R.id.menu_exit, R.string.menu_exit_title, false);
    }

    private void addItem(int id, int titleId, boolean selectable) {
        mItems.add(new Item(id, getString(titleId), selectable));
    }

}

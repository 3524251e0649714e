/*
 * Shows a filterable, sorted list of location names passed in the arguments. When a row is tapped,
 * it stores that name in the shared AccountOpeningContext search results under the item type, then
 * asks for a back-stack pop through the bus. Each text change re-runs the adapter's filter, and a
 * data-set observer shows or hides the "nothing found" view. The adapter calls requestFormat for
 * every row, so the part matching the query is highlighted. All configuration comes from the
 * arguments bundle built by getInstance: item type, items, hint id and title id.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.accountOpening;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Comparator;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.data.AccountOpeningContext;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;
import org.fendarel.startfx.forex.club.trading.ui.views.SearchView;

public class LocationSearchFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, LocationsAdapter.CustomFormatRequestListener {

    /**
     * Span objects are static and reused for every formatted row.
     */
    private static final BackgroundColorSpan BACKGROUND_COLOR_SPAN =
            new BackgroundColorSpan(Color.parseColor("#92d3eb"));
    private static final StyleSpan STYLE_SPAN = new StyleSpan(Typeface.BOLD);

    private static final String TITLE_ID_KEY = "title_id_key";
    private static final String HINT_TEXT_ID_KEY = "hint_text_id_key";
    private static final String ITEMS_TO_ITERATE_KEY = "items_to_iterate_key";
    private static final String ITEM_TYPE_KEY = "item_type_key";
    private ListView mList;
    private SearchView mSearch;
    private LocationsAdapter<String> mAdapter;
    private View mNothingFoundText;

    /**
     * The arguments set here are read back in onViewCreated, populateItems and onItemClick;
     * searchItemType becomes the key under which the chosen name is stored.
     */
    public static LocationSearchFragment getInstance(int searchItemType,
            String[] items, int hintTextResourceId, int titleResourceId) {
        final LocationSearchFragment result = new LocationSearchFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt(ITEM_TYPE_KEY, searchItemType);
        bundle.putStringArray(ITEMS_TO_ITERATE_KEY, items);
        bundle.putInt(HINT_TEXT_ID_KEY, hintTextResourceId);
        bundle.putInt(TITLE_ID_KEY, titleResourceId);
        result.setArguments(bundle);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_location, container, false);
    }

    private void populateItems() {
        // Items are sorted by String.compareTo, which is case-sensitive, so "Zurich" sorts before
        // "amsterdam".
        final String[] items = getArguments().getStringArray(ITEMS_TO_ITERATE_KEY);
        // false turns off substring matching, so the adapter matches by word start.
        mAdapter = new LocationsAdapter<String>(getView().getContext(),
                R.layout.simple_list_item_1, items, false);
        Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        };
        mAdapter.sort(comparator);
        // LocationsAdapter's publishResults calls notifyDataSetInvalidated when a filter yields no
        // rows, and notifyDataSetChanged otherwise. This observer turns those two calls into
        // showing or hiding the "nothing found" view.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mNothingFoundText.setVisibility(View.GONE);
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                mNothingFoundText.setVisibility(View.VISIBLE);
            }
        });
        mAdapter.setCustomFormatRequestListener(this);
        mList.setAdapter(mAdapter);
    }

    /**
     * Left empty so this screen's focus-clearing step does nothing.
     */
    @Override
    protected void clearFocus() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList = (ListView) findViewById(R.id.list_view);
        mNothingFoundText = findViewById(R.id.nothingFound);
        mSearch = (SearchView) findViewById(R.id.inputSearch);
        mSearch.setQueryHint(getString(getArguments().getInt(HINT_TEXT_ID_KEY)));
        mSearch.requestFocus();
        // Needs mList and mNothingFoundText looked up first, because populateItems uses both
        // through the adapter and its observer.
        populateItems();
        mList.setOnItemClickListener(this);
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs asynchronously on the whole current text, so list rows may
                // briefly lag behind what was typed.
                mAdapter.getFilter().filter(s.toString());
            }
        });
        setActionBarTitle(getString(getArguments().getInt(TITLE_ID_KEY)));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AccountOpeningContext context = AccountOpeningContext.getInstance();
        final int itemType = getArguments().getInt(ITEM_TYPE_KEY);
        // Reads the item from the filtered list through the parent. SparseArray.put replaces any
        // earlier choice for the same item type.
        context.getSearchResult().put(itemType,
                (String) parent.getItemAtPosition(position));
        goBack();
    }

    private void goBack() {
        BusProvider.getInstance().post(new PopBackStackEvent(false));
    }

    @Override
    public CharSequence requestFormat(String objectAsString) {
        // Highlights as many characters as the query has, starting at the word the filter matched.
        // Example: query "lo" on "St Louis": "St" is 2 characters, within
        // MINIMUM_FIRST_PART_LENGTH (4), so start is 3 and end is 5, marking "Lo". On "London",
        // start stays 0 and end is 2.
        CharSequence result;
        CharSequence prefix = mSearch.getText();
        if (!TextUtils.isEmpty(prefix)) {
            final String prefixString = prefix.toString();
            final int len = prefixString.length();
            int start = 0;
            final String[] locationParts = objectAsString.split(" ");
            // Mirrors the adapter's rule: a first word of at most MINIMUM_FIRST_PART_LENGTH
            // characters in a multi-word name is skipped, and matching starts after it and its
            // space.
            if (locationParts.length > 1 &&
                    locationParts[0].length() <= LocationsAdapter.MINIMUM_FIRST_PART_LENGTH) {
                start = locationParts[0].length() + 1;
            }
            // A row drawn before the filter catches up with the text may not match it, so end is
            // kept inside the row.
            int end = Math.min(start + len, objectAsString.length());
            SpannableString spanText = new SpannableString(objectAsString);
            spanText.setSpan(BACKGROUND_COLOR_SPAN, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(STYLE_SPAN, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            result = spanText;
        } else {
            // With an empty query, the row text is returned unformatted.
            result = objectAsString;
        }
        return result;
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        return true;
    }
}

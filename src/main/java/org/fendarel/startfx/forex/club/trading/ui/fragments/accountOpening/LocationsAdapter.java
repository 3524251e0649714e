package org.fendarel.startfx.forex.club.trading.ui.fragments.accountOpening;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ArrayAdapter that keeps its own filtered list in mObjects and matches by prefix of a name or of
 * its second word, or by substring when enabled.
 */
public class LocationsAdapter<T> extends ArrayAdapter<T> {

    /**
     * A first word of this many characters or fewer is skipped in matching and highlighting;
     * longer ones are matched themselves.
     */
    public static final int MINIMUM_FIRST_PART_LENGTH = 4;
    /**
     * Lock used by the filter (see {@link #getFilter()}) to make a synchronized copy of
     * the original list of data.
     */
    private final Object mLock = new Object();

    private final boolean mSearchBySubstring;
    /**
     * The list of objects currently shown by this adapter.
     */
    private List<T> mObjects;
    /**
     * A copy of the original list of objects, made at the first filtering request.
     */
    private ArrayList<T> mOriginalValues;

    /**
     * The filter used to filter the objects of this array adapter.
     */
    private ArrayFilter mFilter;
    private CustomFormatRequestListener mFormatRequestListener;

    public LocationsAdapter(Context context, int textViewResourceId, T[] objects,
            boolean searchBySubstring) {
        super(context, textViewResourceId, objects);
        mSearchBySubstring = searchBySubstring;
        // Kept as a fixed-size list over the array; filtering replaces it with a new list, not
        // changing it.
        mObjects = Arrays.asList(objects);
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    @Override
    public T getItem(int position) {
        // Served from mObjects, not the base adapter list, so rows follow the filter result.
        return mObjects.get(position);
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base view holds the item's text; the listener may swap it for styled text.
        View result = super.getView(position, convertView, parent);
        if (mFormatRequestListener != null) {
            final TextView tw = (TextView) result;
            tw.setText(mFormatRequestListener.requestFormat(tw.getText().toString()));
        }
        return result;
    }

    public CustomFormatRequestListener getCustomFormatRequestListener() {
        return mFormatRequestListener;
    }

    public void setCustomFormatRequestListener(
            CustomFormatRequestListener formatRequestListener) {
        mFormatRequestListener = formatRequestListener;
    }

    public interface CustomFormatRequestListener {

        public CharSequence requestFormat(String objectAsString);
    }

    /**
     * Filters the original objects by the given prefix. The first filtering request
     * makes a copy of the original list; successive filterings are done on that copy.
     */
    private class ArrayFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The full list is copied once at the first filter, so later filters always start from
            // every item.
            if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<T>(mObjects);
                }
            }

            // An empty or null prefix restores the full list.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<T> list;
                synchronized (mLock) {
                    list = new ArrayList<T>(mOriginalValues);
                }
                results.values = list;
                results.count = list.size();
            } else {
                Iterable<T> values;
                final String prefixString = prefix.toString().toLowerCase();

                synchronized (mLock) {
                    values = new ArrayList<T>(mOriginalValues);
                }

                final ArrayList<T> newValues = new ArrayList<T>();

                for (T valueObject : values) {
                    final String value = valueObject.toString().toLowerCase();

                    // First match against the whole, non-splitted value
                    if (mSearchBySubstring && value.contains(prefixString)) {
                        newValues.add(valueObject);
                    } else { // startsWith
                        final String[] words = value.split(" ");
                        boolean addItem;
                        // Example: "new york" with prefix "yo" matches because "new" has 3
                        // characters; in "moscow city" only "moscow" is tested.
                        if (words.length > 1) {
                            // skip prefix if the value is composite and part
                            // is shorter then threshold, process second part
                            if (words[0].length() > MINIMUM_FIRST_PART_LENGTH) {
                                addItem = words[0].startsWith(prefixString);
                            } else  {
                                addItem = words[1].startsWith(prefixString);
                            }
                        } else {
                            addItem = words[0].startsWith(prefixString);
                        }
                        if (addItem) {
                            newValues.add(valueObject);
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            mObjects = (List<T>) results.values;
            // No results invalidates the data set; the search screen relies on this to show its
            // nothing-found label.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}

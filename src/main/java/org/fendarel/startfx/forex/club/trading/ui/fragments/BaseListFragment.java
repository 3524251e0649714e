package org.fendarel.startfx.forex.club.trading.ui.fragments;

import android.content.pm.ActivityInfo;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.other.ChangeScreenOrientationEvent;
import org.fendarel.startfx.forex.club.trading.ui.activities.BaseActivity;
import org.fendarel.startfx.forex.club.trading.utils.AnalyticUtils;
import org.fendarel.startfx.forex.club.trading.utils.TextViewUtils;

/**
 * Base list fragment.
 */
public class BaseListFragment extends SherlockListFragment {

    @Override
    public void onStart() {
        super.onStart();
        BusProvider.getInstance().post(new ChangeScreenOrientationEvent(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        setHasOptionsMenu(true);
        // Registered on start and unregistered on stop, so @Subscribe methods of subclasses only
        // get events while the fragment is started.
        BusProvider.getInstance().register(this);
        AnalyticUtils.logGoogle(getActivity(), getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }


    /**
     * Set text for TextView.
     *
     * @param id TextView id
     * @param s  string to set
     */
    public void setTextViewText(int id, String s) {
        TextViewUtils.setTextViewText(getView(), id, s);
    }

    /**
     * Set text for text view.
     *
     * @param id view id.
     * @param s  string to set.
     */
    public void setTextViewText(int id, SpannableString s) {
        TextViewUtils.setTextViewText(getView(), id, s);
    }

    /**
     * Get string from TextView.
     *
     * @param id TextView id
     * @return result String object
     */
    public String getStringFromTextView(int id) {
        return TextViewUtils.getStringFromTextView(getView(), id);
    }

    /**
     * Get view by Id.
     *
     * @param id view id.
     * @return view.
     */
    public View findViewById(int id) {
        return getView().findViewById(id);
    }

    public void setActionBarTitle(String title) {
        final BaseActivity baseActivity = (BaseActivity) getActivity();
        final View view = baseActivity.getSupportActionBar().getCustomView();
        if (view != null) {
            TextView textView = (TextView) view.findViewById(R.id.ab_title);
            textView.setText(title);
        }
    }

}

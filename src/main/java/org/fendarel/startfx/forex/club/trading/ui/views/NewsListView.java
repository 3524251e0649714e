package org.fendarel.startfx.forex.club.trading.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.fendarel.startfx.forex.club.trading.R;

/**
 * A ListView with a plain pull-to-refresh: dragging down while the list is at its top shows a
 * header row; releasing after at least {@link #PULL_THRESHOLD_DP} starts a refresh. The header
 * then shows a progress bar until completeRefreshing() is called.
 */
public class NewsListView extends ListView {

    /**
     * Called when the user starts a refresh by pulling, not when showLoading() is called.
     */
    public interface OnRefreshListener {
        void onRefresh(NewsListView listView);
    }

    private static final int PULL_THRESHOLD_DP = 72;

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULLING = 1;
    private static final int STATE_REFRESHING = 2;

    private OnRefreshListener mOnRefreshListener;
    private View mHeaderContent;
    private View mHeaderProgress;
    private TextView mHeaderText;
    private int mState = STATE_IDLE;
    private int mPullThreshold;
    /**
     * Touch y at which the list was last seen at its top during the current gesture; -1 while it
     * is not at the top.
     */
    private float mPullStartY = -1;

    public NewsListView(Context context) {
        super(context);
        init(context);
    }

    public NewsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The threshold in pixels depends on screen density: 72 dp is 216 px at density 3.0.
        mPullThreshold = (int) (PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density);
        // The header's outer frame stays in the list; only its content is shown or hidden, so
        // with nothing to show the row has no height.
        View header = LayoutInflater.from(context).inflate(R.layout.layout_news_list_refresh_header, this, false);
        mHeaderContent = header.findViewById(R.id.news_refresh_content);
        mHeaderProgress = header.findViewById(R.id.news_refresh_progress);
        mHeaderText = (TextView) header.findViewById(R.id.news_refresh_text);
        // The header is not selectable and has no data, so taps on it do nothing.
        addHeaderView(header, null, false);
        setState(STATE_IDLE);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Shows the loading header without calling the listener, for a load the caller started.
     */
    public void showLoading() {
        setState(STATE_REFRESHING);
        // The list scrolls to the header so the progress bar is visible.
        setSelection(0);
    }

    public boolean isRefreshing() {
        return mState == STATE_REFRESHING;
    }

    /**
     * Hides the loading header.
     */
    public void completeRefreshing() {
        setState(STATE_IDLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a refresh runs, touches only scroll the list; no new pull can start until
        // completeRefreshing().
        if (mState != STATE_REFRESHING) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A gesture that starts away from the top leaves -1. The pull can still begin
                    // later in onPullMove if the list reaches its top.
                    mPullStartY = isAtTop() ? event.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    onPullMove(event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    // A release short of the threshold, or one not in a pull, only hides the
                    // header.
                    if (mState == STATE_PULLING && pullDistance(event.getY()) >= mPullThreshold) {
                        startRefreshing();
                    } else {
                        setState(STATE_IDLE);
                    }
                    mPullStartY = -1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    setState(STATE_IDLE);
                    mPullStartY = -1;
                    break;
            }
        }
        // The list always gets the event as well, so ordinary scrolling and taps keep working
        // during a pull.
        return super.onTouchEvent(event);
    }

    private void onPullMove(float y) {
        // Scrolling away from the top cancels the pull; a later return to the top measures from
        // that point.
        if (!isAtTop()) {
            mPullStartY = -1;
            if (mState == STATE_PULLING) {
                setState(STATE_IDLE);
            }
            return;
        }
        // The list may reach its top in the middle of a gesture; the pull is measured from there.
        if (mPullStartY < 0) {
            mPullStartY = y;
        }
        float distance = pullDistance(y);
        // Moving back above the starting point hides the header again.
        if (distance > 0) {
            setState(STATE_PULLING);
            mHeaderText.setText(distance >= mPullThreshold ?
                    R.string.news_release_to_refresh : R.string.news_pull_to_refresh);
        } else if (mState == STATE_PULLING) {
            setState(STATE_IDLE);
        }
    }

    private float pullDistance(float y) {
        // When no start is known the distance is 0, so nothing counts as a pull.
        return mPullStartY < 0 ? 0 : y - mPullStartY;
    }

    private void startRefreshing() {
        setState(STATE_REFRESHING);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }

    /**
     * The first row is the header; the list is at its top when that row is fully shown.
     */
    private boolean isAtTop() {
        // An empty list counts as at its top. A header that is partly scrolled under the padding
        // does not.
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private void setState(int state) {
        mState = state;
        switch (state) {
            case STATE_IDLE:
                // Only the content is hidden; the progress bar's visibility is left as is, and the
                // next pull hides it.
                mHeaderContent.setVisibility(View.GONE);
                break;
            case STATE_PULLING:
                mHeaderContent.setVisibility(View.VISIBLE);
                mHeaderProgress.setVisibility(View.GONE);
                break;
            case STATE_REFRESHING:
                mHeaderContent.setVisibility(View.VISIBLE);
                mHeaderProgress.setVisibility(View.VISIBLE);
                mHeaderText.setText(R.string.loading);
                break;
        }
    }
}

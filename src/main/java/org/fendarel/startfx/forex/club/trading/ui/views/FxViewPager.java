package org.fendarel.startfx.forex.club.trading.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off. With paging off it neither intercepts nor takes
 * touches, so they reach the page (the chart) unchanged; setCurrentItem still works.
 */
public class FxViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public FxViewPager(Context context) {
        super(context);
    }

    public FxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Both overrides are needed. Without the intercept check, the pager would still take a
        // horizontal drag started on a page's child, such as the chart.
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onTouchEvent(event);
    }
}

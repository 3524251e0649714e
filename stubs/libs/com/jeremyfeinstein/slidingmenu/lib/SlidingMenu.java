/*
 * Stand-in for the SlidingMenu library (no package registry serves it): a small working
 * replacement with the calls the app makes. The menu lies behind the content at the left; showing
 * it moves the content aside. A horizontal swipe opens or closes it while sliding is enabled and
 * the swipe does not start on an ignored view; a tap on the moved content closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** Share of the width the shown menu takes. */
    private static final float MENU_WIDTH_SHARE = 0.8f;

    private final FrameLayout mMenuFrame;
    private final FrameLayout mContentFrame;
    private final List<View> mIgnoredViews = new ArrayList<View>();
    private final int mTouchSlop;
    private boolean mMenuShowing;
    private boolean mSlidingEnabled = true;
    private boolean mSwipeAllowed;
    private float mDownX;
    private float mDownY;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMenuFrame = new FrameLayout(context);
        mMenuFrame.setVisibility(View.GONE);
        mContentFrame = new FrameLayout(context);
        addView(mMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mContentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View menu) {
        mMenuFrame.removeAllViews();
        mMenuFrame.addView(menu);
    }

    public void setContent(View content) {
        mContentFrame.removeAllViews();
        mContentFrame.addView(content);
    }

    /**
     * Shows or hides the menu at once in this stub; the SlidingMenu library animates the slide on
     * toggle().
     */
    public void toggle() {
        mMenuShowing = !mMenuShowing;
        mMenuFrame.setVisibility(mMenuShowing ? View.VISIBLE : View.GONE);
        updateContentOffset();
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void addIgnoredView(View view) {
        mIgnoredViews.add(view);
    }

    public void clearIgnoredViews() {
        mIgnoredViews.clear();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMenuFrame.getLayoutParams().width = (int) (w * MENU_WIDTH_SHARE);
        mMenuFrame.requestLayout();
        updateContentOffset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mSwipeAllowed = mSlidingEnabled && !isOnIgnoredView(event);
                // A tap on the content beside the shown menu closes the menu.
                if (mMenuShowing && mDownX >= mContentFrame.getTranslationX()) {
                    toggle();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                if (mSwipeAllowed && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
                    mSwipeAllowed = false;
                    if ((dx > 0) != mMenuShowing) {
                        toggle();
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private boolean isOnIgnoredView(MotionEvent event) {
        Rect rect = new Rect();
        for (View view : mIgnoredViews) {
            if (view.getGlobalVisibleRect(rect) && rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                return true;
            }
        }
        return false;
    }

    private void updateContentOffset() {
        mContentFrame.setTranslationX(mMenuShowing ? mMenuFrame.getLayoutParams().width : 0);
    }

}

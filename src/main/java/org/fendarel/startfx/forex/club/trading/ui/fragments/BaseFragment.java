/*
 * Base for the app's screens built on SherlockFragment: it asks the bus for portrait orientation,
 * subscribes the fragment to the event bus between onStart and onStop, registers it as the host
 * activity's back-press listener while attached, and turns the action bar home button into a
 * back-stack pop event. Once the activity exists, it hooks the activity's touch_interceptor view
 * twice. A layout listener treats a small gap between the root height and the visible window frame
 * as the keyboard being closed. A touch listener drops focus when a tap lands outside every
 * EditText. Both paths end in clearFocus, which also hides the soft keyboard and tells an optional
 * OnFocusLoseListener.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.app.events.other.ChangeScreenOrientationEvent;
import org.fendarel.startfx.forex.club.trading.ui.activities.BaseActivity;
import org.fendarel.startfx.forex.club.trading.utils.AnalyticUtils;
import org.fendarel.startfx.forex.club.trading.utils.TextViewUtils;

public abstract class BaseFragment extends SherlockFragment implements BaseActivity.OnBackPressedListener {

    /**
     * The subclass's simple name, used as the log tag and as the screen name sent to analytics in
     * onStart.
     */
    public final String TAG = getClass().getSimpleName();
    /**
     * Optional callback told which view lost focus in clearFocus; while null, no one is told.
     */
    private OnFocusLoseListener mListener = null;
    /**
     * Kept so onDestroyView can remove the same listener instance that was added to the activity's
     * view tree.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardShowListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Posted on every creation, so each screen built on this class requests portrait
        // orientation through the bus.
        BusProvider.getInstance().post(new ChangeScreenOrientationEvent(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        FLog.v(TAG, TAG + " onCreate");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FLog.v(TAG, TAG + " onViewCreated");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FLog.v(TAG, TAG + " onActivityCreated");
        // Both listeners look up views through getActivity(), so they are installed here, once the
        // activity's content exists, rather than in onCreate.
        initKeyboardShowListener();
        initTouchInterceptor();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops any focus left over from before the pause, which also closes the keyboard.
        clearFocus();
    }

    @Override
    public void onStart() {
        super.onStart();
        FLog.v(TAG, TAG + " onStart. Will register to Otto");
        setHasOptionsMenu(true);
        // Paired with unregister in onStop, so the fragment receives bus events only while it is
        // started.
        BusProvider.getInstance().register(this);
        AnalyticUtils.logGoogle(getActivity(), TAG);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FLog.v(TAG, TAG + " onSaveInstanceState");
        // Stores a fixed key and value so the saved bundle always holds at least one entry.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    }

    @Override
    public void onStop() {
        super.onStop();
        FLog.v(TAG, TAG + " onStop. Will unregister from Otto");
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener was added to the activity's view, which outlives this fragment's view.
        getActivity().findViewById(R.id.touch_interceptor).getViewTreeObserver()
                .removeGlobalOnLayoutListener(mKeyboardShowListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FLog.v(TAG, getClass().getSimpleName() + " onDestroy");
    }


    @Override
    public boolean onBackPressed() {
        // The base consumes nothing and returns false; subclasses return true when they handle the
        // press themselves.
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a BaseActivity host keeps a back-press listener; other hosts are left alone, and
        // onDetach repeats this check before calling super.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setOnBackPressedListener(this);
        }
    }

    @Override
    public void onDetach() {
        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).removeOnBackPressedListener(this);
        }
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean dispatched;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button does not navigate by itself; it posts a pop request for whatever
                // handles the back stack.
                BusProvider.getInstance().post(new PopBackStackEvent(false));
                dispatched = true;
                break;
            default:
                dispatched = super.onOptionsItemSelected(item);
                break;
        }

        return dispatched;
    }

    public void setOnFocusLoseListener(OnFocusLoseListener listener) {
        mListener = listener;
    }

    private void initKeyboardShowListener() {
        final View view = getActivity().findViewById(R.id.touch_interceptor);

        // Assigning the field inside the call keeps the exact instance that onDestroyView later
        // removes.
        view.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardShowListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                                                                 @Override
                                                                 public void onGlobalLayout() {
                                                                     Rect r = new Rect();
                                                                     view.getWindowVisibleDisplayFrame(r);
                                                                     // Root view height minus the visible frame height is
                                                                     // the space covered by something such as the soft
                                                                     // keyboard: a 1920-pixel root with a visible frame
                                                                     // from 75 to 1920 gives 75, while a frame ending at
                                                                     // 1100 gives 895.
                                                                     int heightDiff = view.getRootView().getHeight() - (r.bottom - r.top);
                                                                     // A gap of 100 pixels or less counts as the keyboard
                                                                     // being closed, so the 75 case drops focus and the
                                                                     // 895 case keeps it.
                                                                     if (heightDiff <= 100) {
                                                                         clearFocus();
                                                                     }
                                                                 }
                                                             }
        );
    }

    private void initTouchInterceptor() {
        FrameLayout touchInterceptor = (FrameLayout) getActivity().findViewById(R.id.touch_interceptor);
        // Only ACTION_DOWN is examined, and the listener always returns false, so the touch still
        // reaches the views underneath.
        touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The listener sits on an activity view and can fire after this fragment is
                    // detached, when getActivity() returns null.
                    if (getActivity() == null) {
                        return false;
                    }
                    View focusedView = getActivity().getCurrentFocus();
                    // если фокус установлен на EditText - контрол
                    if (focusedView instanceof EditText) {
                        // если координата нажатия лежит вне View - контрола
                        if (!isPointInsideView(event.getRawX(), event.getRawY(), focusedView)) {
                            // A tap on another EditText inside this fragment's view keeps focus so
                            // the tap can move it there; both checks use raw screen coordinates.
                            if (!isTouchOnEditText(event.getRawX(), event.getRawY(), getView())) {
                                FLog.v("initTouchInterceptor", "view " + v.getClass().getSimpleName() + " " + v.getId());
                                clearFocus();
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Does nothing when detached or when no view has focus. Otherwise it removes focus, resets the
     * view's focus flags so it can take focus again on the next touch, informs the listener, and
     * hides the soft keyboard through the focused view's window token.
     */
    protected void clearFocus() {
        if (getActivity() != null) {
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
                // Android's setFocusableInTouchMode(true) also makes a view focusable, so this
                // pair leaves the view focusable in touch mode.
                focusedView.setFocusable(false);
                focusedView.setFocusableInTouchMode(true);
                if (mListener != null) {
                    // Called before the keyboard is hidden, with the view that just lost focus.
                    mListener.onClearFocus(focusedView);
                }
                InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
    }


    /**
     * Walks the tree depth-first and returns true at the first EditText whose visible area
     * contains the point; a null or non-group view yields false, as does a tree with no EditText.
     */
    private boolean isTouchOnEditText(float rawX, float rawY, View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                // Groups are searched recursively, so an EditText nested at any depth counts.
                if (child instanceof ViewGroup) {
                    boolean result = isTouchOnEditText(rawX, rawY, child);
                    if (result) {
                        return true;
                    }
                } else if (child instanceof EditText) {
                    if (isPointInsideView(rawX, rawY, child)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tests against the visible part of the view, as reported by getGlobalVisibleRect; the
     * coordinates are cut to whole pixels before the check.
     */
    private boolean isPointInsideView(float x, float y, View view) {
        Rect outRect = new Rect();
        view.getGlobalVisibleRect(outRect);
        return outRect.contains((int) x, (int) y);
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
        // Valid only while the fragment's view exists, since getView() is null before onCreateView
        // returns and after onDestroyView.
        return getView().findViewById(id);
    }


    public void setActionBarTitle(CharSequence title) {
        // Assumes the host is a BaseActivity; without a custom action bar view, the call changes
        // nothing.
        final BaseActivity baseActivity = (BaseActivity) getActivity();
        final View view = baseActivity.getSupportActionBar().getCustomView();
        if (view != null) {
            TextView textView = (TextView) view.findViewById(R.id.ab_title);
            textView.setText(title);
        }
    }

    /**
     * Implemented by code that must react when clearFocus removes focus from a view.
     */
    public static interface OnFocusLoseListener {
        public void onClearFocus(View v);
    }

}

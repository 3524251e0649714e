package org.fendarel.startfx.forex.club.trading.ui.dialogs;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.utils.TextViewUtils;

/**
 * Base of the app's dialogs. The window has no title of its own: the fragment draws a frame with
 * an icon and title row, a body and a negative and a positive button. The frame is inflated in
 * onCreateView, so subclasses call the setters from onActivityCreated. Buttons stay hidden until
 * set, the icon until a drawable is given. The dialog is on the event bus between onStart and
 * onStop, so subclasses can declare @Subscribe methods.
 */
public class BaseDialogFragment extends SherlockDialogFragment implements View.OnClickListener {

    /**
     * Receives clicks on the dialog buttons; button.getId() is R.id.dialog_positive_button or
     * R.id.dialog_negative_button.
     */
    public interface DialogOnClickListener {
        void onClick(View button, BaseDialogFragment dialog);
    }

    private View mFrame;
    private View mTitleContainer;
    private ImageView mIcon;
    private TextView mTitle;
    private ViewGroup mBodyContainer;
    private View mButtonsContainer;
    private Button mPositiveButton;
    private Button mNegativeButton;
    private DialogOnClickListener mPositiveListener;
    private DialogOnClickListener mNegativeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No window title, because the frame layout draws its own title row; theme 0 keeps the
        // default.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container; the fragment adds the returned view itself.
        mFrame = inflater.inflate(R.layout.layout_dialog_frame, container, false);
        mTitleContainer = mFrame.findViewById(R.id.dialog_frame_title_container);
        mIcon = (ImageView) mFrame.findViewById(R.id.dialog_frame_icon);
        mTitle = (TextView) mFrame.findViewById(R.id.dialog_frame_title);
        mBodyContainer = (ViewGroup) mFrame.findViewById(R.id.dialog_frame_body);
        mButtonsContainer = mFrame.findViewById(R.id.dialog_frame_buttons);
        mPositiveButton = (Button) mFrame.findViewById(R.id.dialog_positive_button);
        mNegativeButton = (Button) mFrame.findViewById(R.id.dialog_negative_button);
        // Both buttons share this listener; onClick tells them apart by identity.
        mPositiveButton.setOnClickListener(this);
        mNegativeButton.setOnClickListener(this);
        return mFrame;
    }

    @Override
    public void onStart() {
        super.onStart();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, so no event reaches a stopping dialog.
        BusProvider.getInstance().unregister(this);
        super.onStop();
    }

    /**
     * Passes a button click to the listener set with that button.
     */
    @Override
    public void onClick(View view) {
        // A button without a listener does nothing. The dialog is never dismissed here; listeners
        // have to do that.
        DialogOnClickListener listener = null;
        if (view == mPositiveButton) {
            listener = mPositiveListener;
        } else if (view == mNegativeButton) {
            listener = mNegativeListener;
        }
        if (listener != null) {
            listener.onClick(view, this);
        }
    }

    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    public void setTitle(String title) {
        // Valid only after onCreateView, since mTitle is null until then.
        mTitle.setText(title);
    }

    /**
     * Shows the icon left of the title; null hides it.
     */
    public void setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        // GONE rather than INVISIBLE, so no empty space stays beside the title.
        mIcon.setVisibility(icon == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows or hides the icon and title row.
     */
    public void showTitle(boolean show) {
        mTitleContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the body with the inflated layout.
     */
    public void setDialogBody(int layoutId) {
        // Cleared first, so repeated calls replace the body instead of stacking views.
        mBodyContainer.removeAllViews();
        LayoutInflater.from(mBodyContainer.getContext()).inflate(layoutId, mBodyContainer, true);
    }

    /**
     * Replaces the body with the view, which must not have a parent.
     */
    public void setDialogBody(View body) {
        mBodyContainer.removeAllViews();
        // Without params of its own, the body fills the width and takes its own height.
        if (body.getLayoutParams() == null) {
            body.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // addView throws if the body already has a parent.
        mBodyContainer.addView(body);
    }

    public void setPositiveButton(int textId, DialogOnClickListener listener) {
        mPositiveListener = listener;
        // Resolved with getString, so this needs the fragment attached.
        showButton(mPositiveButton, getString(textId));
    }

    public void setNegativeButton(int textId, DialogOnClickListener listener) {
        setNegativeButton(getString(textId), listener);
    }

    public void setNegativeButton(String text, DialogOnClickListener listener) {
        mNegativeListener = listener;
        showButton(mNegativeButton, text);
    }

    /**
     * Enables or disables a button, e.g. R.id.dialog_positive_button.
     */
    public void setEnabledDialogButton(int buttonId, boolean enabled) {
        findViewById(buttonId).setEnabled(enabled);
    }

    /**
     * Finds a view in the frame, the body included; valid from onCreateView on.
     */
    public View findViewById(int id) {
        // mFrame is null before onCreateView, so this and the setters below fail there.
        return mFrame.findViewById(id);
    }

    /**
     * Get string from TextView.
     *
     * @param id TextView id
     * @return result String object
     */
    public String getStringFromTextView(int id) {
        return TextViewUtils.getStringFromTextView(mFrame, id);
    }

    /**
     * Set text for TextView.
     *
     * @param id TextView id
     * @param s  string to set
     */
    public void setTextViewText(int id, String s) {
        TextViewUtils.setTextViewText(mFrame, id, s);
    }

    private void showButton(Button button, String text) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // The button row is shown with the first button set and is never hidden again here.
        mButtonsContainer.setVisibility(View.VISIBLE);
    }

}

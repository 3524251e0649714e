/*
 * Builder calls write straight into the fields of one AlertDialog instance, which build() hands
 * back. Nothing touches views until onActivityCreated, because the frame of BaseDialogFragment
 * exists only after onCreateView. At that point the stored fields are copied into the frame. The
 * message always goes into the body; the title, error line and each button appear only when their
 * field was set. A recreated instance leaves the frame unfilled and closes.
 */
package org.fendarel.startfx.forex.club.trading.ui.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import org.fendarel.startfx.forex.club.trading.R;

/**
 * Message dialog with an optional error-code line, made by {@link AlertDialogBuilder}. Its
 * content and listeners live only in the instance, so an instance restored after recreation
 * dismisses itself without being shown.
 */
public class AlertDialog extends BaseDialogFragment {

    private Drawable mIcon;
    private String mTitle;
    private String mMessage;
    private String mErrorCodeMessage;
    private int mPositiveTextId;
    private DialogOnClickListener mPositiveListener;
    private String mNegativeText;
    private DialogOnClickListener mNegativeListener;
    /**
     * Set in onCreate when there is saved state, and read in onActivityCreated so an instance with
     * default-valued fields never fills its views.
     */
    private boolean mRecreated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mRecreated = true;
            // With no dialog window the empty frame is never displayed; the state-loss variant
            // lets the removal be committed during restoration without throwing.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation every content field holds its default (null or 0), so there is nothing
        // to copy.
        if (mRecreated) {
            return;
        }
        // Null is passed through as well, which hides the icon view.
        setIcon(mIcon);
        if (mTitle != null) {
            setTitle(mTitle);
        }
        setDialogBody(R.layout.alert_dialog_body);
        setTextViewText(R.id.alert_dialog_message, mMessage);
        // A null or empty error code leaves the line's visibility as the layout defines it.
        if (!TextUtils.isEmpty(mErrorCodeMessage)) {
            findViewById(R.id.alert_dialog_error_code).setVisibility(View.VISIBLE);
            setTextViewText(R.id.alert_dialog_error_code, mErrorCodeMessage);
        }
        // The positive text is kept as a resource id, so 0 means unset; the negative text is kept
        // as a string, so null means unset.
        if (mPositiveTextId != 0) {
            setPositiveButton(mPositiveTextId, mPositiveListener);
        }
        if (mNegativeText != null) {
            setNegativeButton(mNegativeText, mNegativeListener);
        }
    }

    /**
     * Chainable builder; resource ids are resolved with the given context.
     */
    public static class AlertDialogBuilder {

        private final Context mContext;
        /**
         * One builder owns one dialog: every build() returns the same instance, and setter calls
         * after build() still change it.
         */
        private final AlertDialog mDialog = new AlertDialog();

        public AlertDialogBuilder(Context context) {
            mContext = context;
        }

        /**
         * Sets the icon; null shows none.
         */
        public AlertDialogBuilder setIcon(Drawable icon) {
            mDialog.mIcon = icon;
            return this;
        }

        public AlertDialogBuilder setIcon(int iconId) {
            // The drawable is resolved through the builder's context, not the dialog's.
            return setIcon(mContext.getResources().getDrawable(iconId));
        }

        public AlertDialogBuilder setTitle(int titleId) {
            return setTitle(mContext.getString(titleId));
        }

        public AlertDialogBuilder setTitle(String title) {
            mDialog.mTitle = title;
            return this;
        }

        public AlertDialogBuilder setMessage(int messageId) {
            return setMessage(mContext.getString(messageId));
        }

        public AlertDialogBuilder setMessage(String message) {
            mDialog.mMessage = message;
            return this;
        }

        /**
         * Sets the error-code line, shown below the message; null or empty shows none.
         */
        public AlertDialogBuilder setErrorCodeMessage(String errorCodeMessage) {
            mDialog.mErrorCodeMessage = errorCodeMessage;
            return this;
        }

        /**
         * Only the id is stored; the dialog resolves it with its own getString when it fills the
         * views.
         */
        public AlertDialogBuilder setPositiveButton(int textId, DialogOnClickListener listener) {
            mDialog.mPositiveTextId = textId;
            mDialog.mPositiveListener = listener;
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int textId, DialogOnClickListener listener) {
            return setNegativeButton(mContext.getString(textId), listener);
        }

        public AlertDialogBuilder setNegativeButton(String text, DialogOnClickListener listener) {
            mDialog.mNegativeText = text;
            mDialog.mNegativeListener = listener;
            return this;
        }

        public AlertDialog build() {
            return mDialog;
        }
    }

}

/*
 * Reports a lost connection with only a close button, and one flag chooses both the message and
 * the error code. The flag comes from the factory arguments, or from saved state after recreation,
 * and is read in onCreate. onActivityCreated then uses it to build the body. When the fragment is
 * destroyed, a listener set through setOnCloseListener is notified.
 */
package org.fendarel.startfx.forex.club.trading.ui.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.fendarel.startfx.forex.club.trading.R;

public class ConnectionLostDialog extends BaseDialogFragment {

    private boolean mParentWillBeClosed;
    private static final String PARENT_WILL_BE_CLOSED_KEY = "parent_will_be_closed";
    private OnCloseListener mOnCloseListener;

    /**
     * showCheckInfo is stored as the parent-will-be-closed flag.
     */
    public static ConnectionLostDialog getInstance(boolean showCheckInfo) {
        ConnectionLostDialog dialog = new ConnectionLostDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(PARENT_WILL_BE_CLOSED_KEY, showCheckInfo);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments, and a missing key reads as false.
        initFromArguments(savedInstanceState == null? getArguments(): savedInstanceState);
    }

    private void initFromArguments(Bundle bundle) {
        mParentWillBeClosed = bundle.getBoolean(PARENT_WILL_BE_CLOSED_KEY, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setIcon(getResources().getDrawable(R.drawable.ic_alerts));
        setTitle(R.string.error);
        setNegativeButton(getString(R.string.close), new DialogOnClickListener() {
            @Override
            public void onClick(View view, BaseDialogFragment dialog) {
                dismiss();
            }
        });
        setDialogBody(initDialogBody());
    }

    private View initDialogBody() {
        View body = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_body, null);

        // true selects msg_connection_lost_check_report with code 124, and false selects
        // msg_connection_lost_try_again with code 130.
        String message = getString(mParentWillBeClosed ? R.string.msg_connection_lost_check_report : R.string.msg_connection_lost_try_again);
        int errorCode = mParentWillBeClosed ? 124 : 130;

        TextView messageView = (TextView) body.findViewById(R.id.alert_dialog_message);
        messageView.setText(message);
        TextView errorCodeView = (TextView) body.findViewById(R.id.alert_dialog_error_code);
        errorCodeView.setVisibility(View.VISIBLE);
        // With the flag set, the line shows the error_message_code text followed by ": M124".
        errorCodeView.setText(getString(R.string.error_message_code) + ": M" + errorCode);
        return body;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PARENT_WILL_BE_CLOSED_KEY, mParentWillBeClosed);
    }

    /**
     * Call a callback method when this fragment will be closed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Fires on any destruction, not only after the close button, and only if a listener was
        // set.
        if(mOnCloseListener != null) mOnCloseListener.onClose();
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
    }

    public interface OnCloseListener {
        public void onClose();
    }
}

/*
 * Shows a cancelable dialog with no title and a single progress message. The message can be set
 * either as text or as a string resource id.
 */
package org.fendarel.startfx.forex.club.trading.ui.dialogs;

import android.os.Bundle;
import android.widget.TextView;

import org.fendarel.startfx.forex.club.trading.R;

public class ProgressDialog extends BaseDialogFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setDialogBody(R.layout.layout_progress_dialog);
        getDialog().setCancelable(true);
        showTitle(false);
    }

    public void setProgressDialogMessage(String message) {
        // getView() returns a view only after the fragment's view has been created, so this works
        // only once the dialog is shown.
        TextView messageView = (TextView) getView().findViewById(R.id.progress_dialog_message);
        messageView.setText(message);
    }

    public void setProgressDialogMessage(int messageId) {
        TextView messageView = (TextView) getView().findViewById(R.id.progress_dialog_message);
        messageView.setText(messageId);
    }

}

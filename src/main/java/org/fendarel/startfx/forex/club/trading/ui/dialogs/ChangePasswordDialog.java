/*
 * Collects the current password and a new one typed twice, checks them locally and posts a
 * ChangePasswordEvents.In.Request on the event bus. Failed checks only show a short toast. The
 * positive button does not close the dialog; it stays open until the Otto subscriber receives
 * ChangePasswordEvents.Out.Successful. initViews runs after setDialogBody because it looks the
 * fields up in that body.
 */
package org.fendarel.startfx.forex.club.trading.ui.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangePasswordEvents;
import org.fendarel.startfx.forex.club.trading.ui.views.CustomToast;

public class ChangePasswordDialog extends BaseDialogFragment implements BaseDialogFragment.DialogOnClickListener {

    private TextView mOldPassword;
    private TextView mNewPassword;
    private TextView mNewPasswordConfirm;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setIcon(null);
        setDialogBody(R.layout.layout_change_password);
        setPositiveButton(R.string.ready, this);
        setNegativeButton(R.string.cancel, this);
        setTitle(R.string.password_change_title);
        initViews();
    }

    /**
     * Callback for def event onClick - buttons
     *
     * @param view clicked button
     * @param dialog dialog fragment, which will be closed
     */
    @Override
    public void onClick(View view, BaseDialogFragment dialog) {
        switch (view.getId()) {
            case R.id.dialog_negative_button:
                dismiss();
                break;
            case R.id.dialog_positive_button:
                // No dismiss here, because closing waits for the success event.
                sendRequest();
                break;
        }
    }

    /**
     * Invoked by the Otto bus when it delivers a successful change, and closes the dialog.
     */
    @Subscribe
    public void onPasswordChanged(ChangePasswordEvents.Out.Successful event) {
        dismiss();
    }

    /**
     * Init text views
     */
    private void initViews() {
        mOldPassword = (TextView) findViewById(R.id.ch_passwd_old_password);
        mNewPassword = (TextView) findViewById(R.id.ch_passwd_new_password);
        mNewPasswordConfirm = (TextView) findViewById(R.id.ch_passwd_new_password_confirm);
    }

    /**
     * Send request for changing password if password not empty
     */
    private void sendRequest() {
        String oldPassword = mOldPassword.getText().toString();
        String newPassword = mNewPassword.getText().toString();
        String newPasswordConfirm = mNewPasswordConfirm.getText().toString();

        // Any empty field shows password_not_empty first. Only when all three are filled is the
        // match checked: for example, a new value of abc1 with a confirmation of abc2 shows
        // password_not_match and sends nothing.
        if (!TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword) && !TextUtils.isEmpty(newPasswordConfirm)) {
            if (!newPassword.equals(newPasswordConfirm)) {
                CustomToast.show(getActivity(), R.string.password_not_match, Toast.LENGTH_SHORT);
            } else {
                BusProvider.getInstance().post(new ChangePasswordEvents.In.Request(oldPassword, newPassword));
            }
        } else {
            CustomToast.show(getActivity(), R.string.password_not_empty, Toast.LENGTH_SHORT);
        }
    }
}

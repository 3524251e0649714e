/*
 * Confirms exit, with a checkbox that decides whether login data is kept. On yes it writes the
 * checkbox state into DealingLoginPreferences, records that the first start is over and posts a
 * CloseAppEvent on the bus. On no it only dismisses. The preferences are loaded in onAttach, so
 * they are ready when onActivityCreated builds the body that reads them.
 */
package org.fendarel.startfx.forex.club.trading.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.CloseAppEvent;
import org.fendarel.startfx.forex.club.trading.network.fendaRelServices.dealing.DealingLoginPreferences;

public class CloseAppDialog extends BaseDialogFragment implements BaseDialogFragment.DialogOnClickListener {

    private CheckBox mSavePasswordCheckBox;
    private DealingLoginPreferences mDealingLoginPreferences;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mDealingLoginPreferences = DealingLoginPreferences.get(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.exit);
        setDialogBody(inflateDialogView());
        setIcon(null);
        setPositiveButton(R.string.yes, this);
        setNegativeButton(R.string.no, this);
    }

    /**
     * Callback for def event onClick - buttons
     *
     * @param view   clicked button
     * @param dialog dialog fragment, which will be closed
     */
    @Override
    public void onClick(View view, BaseDialogFragment dialog) {
        switch (view.getId()){
            case R.id.dialog_negative_button:
                dismiss();
                break;
            case R.id.dialog_positive_button:
                saveSettings();
                // This branch does not dismiss the dialog; closing is left to the handler of
                // CloseAppEvent.
                BusProvider.getInstance().post(new CloseAppEvent());
                break;
        }
    }

    private View inflateDialogView(){
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_dialog_close_app, null);
        mSavePasswordCheckBox = (CheckBox) view.findViewById(R.id.close_app_dialog_save_data);
        // The box starts checked on the first start, because a missing first_start key reads as
        // true, or when auto login is already on.
        mSavePasswordCheckBox.setChecked(isFirstStart() || mDealingLoginPreferences.autoLogin);
        return view;
    }

    private void saveSettings(){
        // One checkbox drives both flags, so savePassword and autoLogin are equal after saving.
        mDealingLoginPreferences.savePassword = mDealingLoginPreferences.autoLogin = mSavePasswordCheckBox.isChecked();
        mDealingLoginPreferences.save();
        saveFirstStartInfo();
    }

    private boolean isFirstStart() {
        SharedPreferences prefs = getActivity().getSharedPreferences("login_persistent", Context.MODE_PRIVATE);
        return  prefs.getBoolean("first_start", true);
    }

    private void saveFirstStartInfo(){
        SharedPreferences prefs = getActivity().getSharedPreferences("login_persistent", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the close event is posted.
        prefs.edit().putBoolean("first_start",false).commit();
    }

}

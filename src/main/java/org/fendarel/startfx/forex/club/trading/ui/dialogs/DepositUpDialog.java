/*
 * Lets a demo user top up the account deposit by an amount capped so the total stays at or below
 * 50000. The current deposit comes in through the arguments, and initFromArguments uses it to
 * compute and show the remaining room and to limit the input field. The positive button posts a
 * ChangeDemoDepositEvent carrying the new total. It does not close the dialog; onDemoChanged
 * dismisses it when a success event is delivered.
 */
package org.fendarel.startfx.forex.club.trading.ui.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.squareup.otto.Subscribe;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.dealing.ChangeDemoDepositEvent;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.ui.fragments.wizard.NumberFormatTextWatcher;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;

public class DepositUpDialog extends BaseDialogFragment implements BaseDialogFragment.DialogOnClickListener {

    private final static String DEPOSIT_SIZE = "deposit_size";

    /**
     * This is the most that can be added: 50000 minus the deposit passed in, and never below 0.
     */
    private double mMaxAvailableSum;

    public static DepositUpDialog newInstance(double depositSize) {
        DepositUpDialog dud = new DepositUpDialog();
        Bundle arg = new Bundle();
        arg.putDouble(DEPOSIT_SIZE, depositSize);
        dud.setArguments(arg);

        return dud;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.account_bill_up);
        setIcon(null);
        setDialogBody(R.layout.layout_dialog_deposit_up);
        setPositiveButton(R.string.deposit_change, this);
        setNegativeButton(R.string.cancel, this);

        initFromArguments(savedInstanceState == null ? getArguments() : savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The original argument is saved again, so after restore the cap is computed from the same
        // deposit.
        outState.putDouble(DEPOSIT_SIZE, getArguments().getDouble(DEPOSIT_SIZE, 0));
    }

    @Override
    public void onClick(View view, BaseDialogFragment dialog) {
        switch (view.getId()) {
        case R.id.dialog_negative_button:
            dismiss();
            break;
        case R.id.dialog_positive_button:
            // The entered text is parsed as a grouped number and added to the deposit read fresh
            // from DataContext, not the argument. For example, a deposit of 12000 and an input
            // that parses to 5000 posts a total of 17000.
            String value = getStringFromTextView(R.id.deposit_up_size);
            float sum = StringFormatUtils.groupNumberStringToFloat(value);
            double deposit = DataContext.getInstance().getUserInfo().deposit;
            BusProvider.getInstance().post(new ChangeDemoDepositEvent.In.Change((float) (sum + deposit)));
            // The dialog stays open here and closes only when the success event arrives.
            break;
        }
    }

    @Subscribe
    public void onDemoChanged(ChangeDemoDepositEvent.Out.Successful event) {
        dismiss();
    }

    private void initFromArguments(Bundle bundle) {
        double depositSize = bundle.getDouble(DEPOSIT_SIZE, 0);

        // For example, a deposit of 42000 gives 8000, while 60000 would give -10000 and is clamped
        // to 0.
        mMaxAvailableSum = 50000 - depositSize > 0 ? 50000 - depositSize : 0;
        setTextViewText(R.id.deposit_up_max, getString(R.string.no_more) + " " + getAvailableSum());

        EditText editText = (EditText) findViewById(R.id.deposit_up_size);
        // The watcher gets the cap truncated to an int as the upper bound of the accepted range.
        editText.addTextChangedListener(new NumberFormatTextWatcher(editText, 0, (int) mMaxAvailableSum) {

            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);

                String value = editText.getText().toString();
                int summ = StringFormatUtils.groupNumberStringToInt(value);

                // The button is enabled only when the parsed amount is above 0, so empty input or
                // 0 cannot be submitted.
                setEnabledDialogButton(R.id.dialog_positive_button, summ > 0);
            }
        });

        // The button starts disabled until the text watcher sees a positive amount.
        setEnabledDialogButton(R.id.dialog_positive_button, false);
    }

    private String getAvailableSum() {
        return StringFormatUtils.formatGroupNumber((int) mMaxAvailableSum);
    }
}

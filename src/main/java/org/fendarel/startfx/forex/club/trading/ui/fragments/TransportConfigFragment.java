/*
 * Builds one editable row per server type from the transport preferences, showing its name,
 * address and port, and tags each row with its type. The save button walks those rows, writes each
 * trimmed address back under the row's tag, writes the port too when one is typed, and then posts
 * a PopBackStackEvent to leave the screen.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.data.TransportPreferences;

/**
 * The server addresses and ports, one row per server type; saving stores them in the transport
 * preferences that the services read.
 */
public class TransportConfigFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Holds only the rows built in onCreateView; onClick reads every child back as a server-type
     * row, so nothing else may be added here.
     */
    private ViewGroup mContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transport_config, container, false);
        mContainer = (ViewGroup) view.findViewById(R.id.transport_config_container);
        TransportPreferences preferences = TransportPreferences.get(getActivity());
        for (TransportPreferences.ServerType type : preferences.getServerTypes()) {
            View row = inflater.inflate(R.layout.layout_transport_config_item, mContainer, false);
            ((TextView) row.findViewById(R.id.transport_config_item_name)).setText(type.toString());
            ((EditText) row.findViewById(R.id.transport_config_item_address)).setText(preferences.getAddress(type));
            ((EditText) row.findViewById(R.id.transport_config_item_port)).setText(Integer.toString(preferences.getPort(type)));
            // onClick finds the row's server type only through this tag; a row without it would
            // hand a null type to the preferences.
            row.setTag(type);
            mContainer.addView(row);
        }
        view.findViewById(R.id.transport_config_save).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle(getString(R.string.transport_config_title));
    }

    @Override
    public void onClick(View v) {
        TransportPreferences preferences = TransportPreferences.get(getActivity());
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View row = mContainer.getChildAt(i);
            TransportPreferences.ServerType type = (TransportPreferences.ServerType) row.getTag();
            // The address is stored even when the trimmed text is empty.
            preferences.setAddress(type, ((EditText) row.findViewById(R.id.transport_config_item_address)).getText().toString().trim());
            String port = ((EditText) row.findViewById(R.id.transport_config_item_port)).getText().toString().trim();
            // An empty port field keeps the stored port. Text that is not a whole number makes
            // Integer.parseInt throw NumberFormatException, so the rows after it are not saved.
            if (!TextUtils.isEmpty(port)) {
                preferences.setPort(type, Integer.parseInt(port));
            }
        }
        // Posted only after every row is written, so the services read the new values once the
        // screen is gone.
        BusProvider.getInstance().post(new PopBackStackEvent(false));
    }

}

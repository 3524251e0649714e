/*
 * Shows a dialog with a close button that lists a fixed protocol version and the build info of the
 * real and dealer servers held in DataContext. The body is built once, when the activity is
 * created, so later changes to the server info are not shown.
 */
package org.fendarel.startfx.forex.club.trading.ui.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.model.ServerInfo;

public class ServerInfoDialog extends BaseDialogFragment implements BaseDialogFragment.DialogOnClickListener
{
    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.info_versions_dialog);

        // The values are read while the view is inflated and are not refreshed afterwards.
        setDialogBody(inflateDialogView());

        setIcon(null);

        setNegativeButton(R.string.close, this);
    }

    @Override
    public void onClick (View view, BaseDialogFragment dialog)
    {
        switch (view.getId()) {
            case R.id.dialog_negative_button:
                dismiss();
                break;
            // Only the negative button is set up, so any other id is ignored.
            default:
                break;
        }
    }

    private View inflateDialogView ()
    {
        // Inflating with a null parent means layout parameters on the layout's root are not
        // applied.
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_dialog_server_info, null);

        // The nested realInfo and dealerInfo fields are dereferenced without checks, so the server
        // info must already be loaded when the dialog opens.
        ServerInfo serverInfo = DataContext.getInstance().getServerInfo();

        ((TextView) view.findViewById(R.id.info_protocol_version)).setText("163");
        ((TextView) view.findViewById(R.id.info_server_real)).setText(serverInfo.realInfo.infoBuildItem.toString());
        ((TextView) view.findViewById(R.id.info_server_deal)).setText(serverInfo.dealerInfo.infoBuildItem.toString());

        return view;
    }
}

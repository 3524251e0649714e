/*
 * Walks the information screen at skill level 2 for the demo account, one part after another. It
 * covers the trading figures, the state and address of each server, the versions dialog and the
 * about screen. Each part is opened from the information menu and left with back or the dialog's
 * button before the next one. The helpers text and number read views from the activity, so each
 * can only see the screen shown at that moment. The level is set on the server before login so the
 * session starts with it.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.information;

import android.widget.TextView;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.MainScreen;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.stubs.DealingServer;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.ServerInfoDialog;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The information screen at level 2: the account's money, the servers' addresses and states, the
 * servers' versions and the about screen.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class InformationMainFragmentTest {

    /**
     * The two arrays list the same five servers in the same order: data, deal, realtime, news and
     * historic.
     */
    private static final int[] STATES = {R.id.info_server_state_data_status, R.id.info_server_state_deal_status,
            R.id.info_server_state_realtime_status, R.id.info_server_state_news_status,
            R.id.info_server_state_historic_status};
    private static final int[] ADDRESSES = {R.id.info_server_state_data_address, R.id.info_server_state_deal_address,
            R.id.info_server_state_realtime_address, R.id.info_server_state_news_address,
            R.id.info_server_state_historic_address};

    @Rule
    public final MainScreen mScreen = new MainScreen();

    @Test
    public void tradingInfoServerStateVersionsAndAbout() {
        mScreen.servers().dealing.setSkillLevel(DealingServer.DEMO_LOGIN, 2);
        mScreen.open(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        mScreen.menu(R.id.menu_info);
        mScreen.waitForScreen(InformationMainFragment.class);

        mScreen.click(R.id.info_account_info);
        mScreen.waitForScreen(InformationTradingFragment.class);
        // number turns the grouped text into a double. With no open positions, the deposit and the
        // available money both equal the default balance and the reserve is 0, each within 0.001.
        Assert.assertEquals(DealingServer.DEFAULT_BALANCE, number(R.id.info_deposit), 0.001);
        Assert.assertEquals(0, number(R.id.info_reserve), 0.001);
        Assert.assertEquals(DealingServer.DEFAULT_BALANCE, number(R.id.info_available), 0.001);
        // Back returns to the information menu, whose items the next clicks need.
        mScreen.back();

        mScreen.click(R.id.info_server_state);
        mScreen.waitForScreen(InformationServerStateFragment.class);
        // States fill in as the connections report, so this polls; the lambda returns false at the
        // first server not yet OK.
        StubSession.waitFor("every server OK", () -> {
            for (int state : STATES) {
                if (!text(state).equals(InformationServerStateFragment.OK)) {
                    return false;
                }
            }
            return true;
        });
        // All servers run locally, so every address shows the loopback address.
        for (int address : ADDRESSES) {
            Assert.assertEquals("127.0.0.1", text(address));
        }
        mScreen.back();

        mScreen.click(R.id.info_versions);
        ServerInfoDialog versions = mScreen.waitForDialog(ServerInfoDialog.class);
        // Both version lines must show the same text the servers report.
        Assert.assertEquals("1.0.0 (1)", ((TextView) versions.findViewById(R.id.info_server_real)).getText().toString());
        Assert.assertEquals("1.0.0 (1)", ((TextView) versions.findViewById(R.id.info_server_deal)).getText().toString());
        // The negative button closes the dialog; the idle lets the removal complete before the tag
        // lookup expects null.
        versions.findViewById(R.id.dialog_negative_button).performClick();
        StubSession.idleFor(0);
        Assert.assertNull(mScreen.activity().getFragmentByTag(ServerInfoDialog.class));

        mScreen.click(R.id.info_about);
        mScreen.waitForScreen(InformationAboutFragment.class);
        // The whole version text is the failure message.
        Assert.assertTrue(text(R.id.info_app_version), text(R.id.info_app_version).contains(" 1.0 "));
    }

    /**
     * Looks the view up in the activity, so the id must belong to the screen shown now.
     */
    private String text(int viewId) {
        return ((TextView) mScreen.activity().findViewById(viewId)).getText().toString();
    }

    /**
     * Parses the text with the app's own grouped-number parser, so the figures are read the same
     * way they are formatted.
     */
    private double number(int viewId) {
        return StringFormatUtils.groupNumberStringToDouble(text(viewId));
    }
}

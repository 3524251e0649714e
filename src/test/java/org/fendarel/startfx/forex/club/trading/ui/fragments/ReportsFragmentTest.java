/*
 * Drives the reports screen through the menu, with the demo login, and checks two things. First,
 * showing a week's report puts HTML into the result screen's web view, and that HTML carries the
 * account heading and a period ending today. Second, the custom period's end-date picker keeps
 * both the picked date and its upper bound when the activity is rebuilt. Each test opens the main
 * screen itself, then steps through menu, clicks and waits on the shared MainScreen rule.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments;

import org.fendarel.startfx.forex.club.trading.ui.dialogs.DatePickerDialog;
import android.widget.DatePicker;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.MainScreen;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.stubs.DealingServer;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * Reports: the menu, a week's report asked for, and the server's HTML shown on the result screen.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class ReportsFragmentTest {

    /**
     * JUnit needs a rule field to be public; a fresh rule comes with each test instance, so no
     * screen state passes between the two tests.
     */
    @Rule
    public final MainScreen mScreen = new MainScreen();

    @Test
    public void weekReportIsShown() {
        mScreen.open(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        mScreen.menu(R.id.menu_reports);
        mScreen.waitForScreen(ReportsFragment.class);
        mScreen.click(R.id.reports_period_week);
        mScreen.click(R.id.reports_show);

        ReportsResultFragment result = mScreen.waitForScreen(ReportsResultFragment.class);
        ShadowWebView web = Shadows.shadowOf((WebView) result.getView().findViewById(R.id.reports_result_content));
        // The shadow records the last loadDataWithBaseURL call, and data is the HTML string as
        // passed. It is null if that call has not happened yet, so a result screen that used
        // loadUrl instead would fail here.
        String html = web.getLastLoadDataWithBaseURL().data;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The expected period comes from the test's own clock: seven days back from now, then now,
        // both as yyyy-MM-dd.
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.WEEK_OF_YEAR, -1);
        // The page itself is the failure message, so a mismatch prints the whole HTML.
        Assert.assertTrue(html, html.contains("<h3>Account demo</h3>"));
        Assert.assertTrue(html, html.contains("Period: " + day.format(weekAgo.getTime()) + " to "
                + day.format(Calendar.getInstance().getTime())));

        // Back must lead to the reports menu again, not out of the reports section.
        mScreen.back();
        mScreen.waitForScreen(ReportsFragment.class);
        StubSession.idleFor(0);
    }

    @Test
    public void datePickerKeepsThePickedDateAndTheMaxDateAfterATurn() {
        mScreen.open(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        mScreen.menu(R.id.menu_reports);
        mScreen.waitForScreen(ReportsFragment.class);
        // Only the custom period makes the end date clickable; the click opens the date picker
        // dialog.
        mScreen.click(R.id.reports_period_custom);
        mScreen.click(R.id.reports_end_date);
        DatePicker picker = picker();
        // The bound is read before the date changes, so the later check compares it with the value
        // from before the rebuild.
        long max = picker.getMaxDate();
        // Months are zero-based as in Calendar, so 1 is February. The assertion builds its string
        // from getMonth, which is zero-based too, so it expects "2020-1-3".
        picker.updateDate(2020, 1, 3);

        // Recreating the activity rebuilds the dialog, so the old picker view is stale and has to
        // be looked up again.
        mScreen.recreate();
        picker = picker();
        Assert.assertEquals("2020-1-3", picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth());
        Assert.assertEquals(max, picker.getMaxDate());
    }

    /**
     * Waits for the dialog to be shown and then finds the picker inside it; it is called again
     * after every rebuild.
     */
    private DatePicker picker() {
        return (DatePicker) mScreen.waitForDialog(DatePickerDialog.class).findViewById(R.id.dialog_date_picker);
    }
}

/*
 * Drives the level-2 settings screens through the UI and checks what each change leaves behind:
 * shared preferences, the server's stored password, or the news in DataContext. The MainScreen
 * rule gives each test its own screen. The @Before step logs in and opens settings, so every test
 * starts on MainSettingsFragment. From there a test clicks rows and waits for the next fragment or
 * dialog. Results that arrive over the network are polled with StubSession.waitFor, which takes a
 * description and a condition. Everything else is asserted at once.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.settings;

import android.content.Context;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.MainScreen;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.data.AudioPreferences;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.NewsPreferences;
import org.fendarel.startfx.forex.club.trading.model.news.NewsItem;
import org.fendarel.startfx.forex.club.trading.stubs.DealingServer;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AudioSelectDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.ChangePasswordDialog;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Settings at level 2, from the menu: appearance (autoscale, sounds on/off, the sound of a type,
 * the sounds screen's switch after leaving the app),
 * news (count and language, which reload the news) and the password.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class MainSettingsFragmentTest {

    @Rule
    public final MainScreen mScreen = new MainScreen();

    @Before
    public void openSettings() {
        // The level is set before open() because DealingServer sends the skill level when a
        // connection is initialised after login. Setting it after login would leave this session
        // at the old level.
        mScreen.servers().dealing.setSkillLevel(DealingServer.DEMO_LOGIN, 2);
        mScreen.open(DealingServer.DEMO_LOGIN, DealingServer.DEMO_PASSWORD);
        mScreen.menu(R.id.menu_settings);
        // Every test assumes it starts on this fragment. Changing the login or menu step changes
        // the starting screen of all of them.
        mScreen.waitForScreen(MainSettingsFragment.class);
    }

    @Test
    public void appearanceAndSoundsAreSaved() {
        Context app = mScreen.activity().getApplicationContext();
        mScreen.click(R.id.settings_main_appearance);
        mScreen.waitForScreen(AppearanceSettingsFragment.class);
        // One click must leave autoscale checked, so the test assumes autoscale starts unchecked
        // in a fresh session.
        mScreen.click(R.id.settings_appearance_autoscale);
        Assert.assertTrue(((CheckedTextView) mScreen.activity().findViewById(R.id.settings_appearance_autoscale)).isChecked());
        mScreen.click(R.id.settings_sounds_switch);
        // Likewise, one click on the switch must turn sound off, which assumes sound starts
        // enabled.
        Assert.assertFalse(AudioPreferences.get(app).getSoundEnabled());

        mScreen.click(R.id.settings_sounds_container);
        AudioTypesSettingsListFragment sounds = mScreen.waitForScreen(AudioTypesSettingsListFragment.class);
        // The autoscale flag is read straight from the "appearance_persistent" file once the
        // sounds screen is open. This proves the value was written when the appearance screen was
        // left.
        Assert.assertTrue(app.getSharedPreferences("appearance_persistent", Context.MODE_PRIVATE).getBoolean("autoscale", false));

        ListView types = sounds.getListView();
        // The row position is taken as the enum ordinal, so the list must show AudioType values in
        // declaration order. getChildAt only returns rows that are laid out, so END_SESSION's row
        // must be on screen.
        int type = AudioPreferences.AudioType.END_SESSION.ordinal();
        types.performItemClick(types.getChildAt(type), type, types.getItemIdAtPosition(type));
        AudioSelectDialog dialog = mScreen.waitForDialog(AudioSelectDialog.class);
        ListView files = (ListView) dialog.findViewById(R.id.sound_select_list);
        // Each item equal to "client_message.wav" gets a click. If none matches, nothing is chosen
        // and the path assertion below fails.
        for (int i = 0; i < files.getCount(); i++) {
            if ("client_message.wav".equals(files.getItemAtPosition(i))) {
                files.performItemClick(files.getChildAt(i), i, files.getItemIdAtPosition(i));
            }
        }
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        StubSession.idleFor(0);

        // The stored path puts the "sounds/" folder before the picked file name. The row shows the
        // bare name without folder or extension, as the two expected strings show.
        Assert.assertEquals("sounds/client_message.wav",
                AudioPreferences.get(app).getFilePathForAudioType(AudioPreferences.AudioType.END_SESSION));
        Assert.assertEquals("client_message", ((TextView) types.getChildAt(type)
                .findViewById(R.id.settings_current_sound)).getText().toString());
    }

    @Test
    public void soundSwitchOfTheSoundsScreenIsBackAfterLeavingTheApp() {
        // The action-bar switch is clicked only after leave() and comeBack(). This checks that the
        // restored sounds screen still has a working switch. One click must turn sound off, so
        // sound is assumed on before it.
        mScreen.click(R.id.settings_main_appearance);
        mScreen.waitForScreen(AppearanceSettingsFragment.class);
        mScreen.click(R.id.settings_sounds_container);
        mScreen.waitForScreen(AudioTypesSettingsListFragment.class);
        mScreen.leave();
        mScreen.comeBack();
        mScreen.click(R.id.ab_switch);
        Assert.assertFalse(AudioPreferences.get(mScreen.activity()).getSoundEnabled());
    }

    @Test
    public void passwordIsChangedFromItsRow() {
        // DealingServer accepts a change only when the old password matches and the new one has at
        // least 4 characters. The demo password and "secret1" meet both.
        mScreen.click(R.id.settings_main_password);
        ChangePasswordDialog dialog = mScreen.waitForDialog(ChangePasswordDialog.class);
        ((EditText) dialog.findViewById(R.id.ch_passwd_old_password)).setText(DealingServer.DEMO_PASSWORD);
        ((EditText) dialog.findViewById(R.id.ch_passwd_new_password)).setText("secret1");
        ((EditText) dialog.findViewById(R.id.ch_passwd_new_password_confirm)).setText("secret1");
        dialog.findViewById(R.id.dialog_positive_button).performClick();

        // The change travels to the server, so the test polls the server's stored password rather
        // than asserting once.
        StubSession.waitFor("the new password at the server",
                () -> "secret1".equals(mScreen.servers().dealing.getPassword(DealingServer.DEMO_LOGIN)));
    }

    @Test
    public void newsCountAndLanguageAreSavedAndTheNewsReloaded() {
        mScreen.click(R.id.settings_main_news);
        mScreen.waitForScreen(NewsSettingsFragment.class);
        ((EditText) mScreen.activity().findViewById(R.id.settings_news_count_value)).setText("12");
        // 0 is the device's language, then the languages in NewsPreferences' order: 2 = Russian.
        ((Spinner) mScreen.activity().findViewById(R.id.settings_news_language)).setSelection(2);
        // Count and language are asserted only after back, so this checks that the values are
        // saved when the news screen is left.
        mScreen.back();
        mScreen.waitForScreen(MainSettingsFragment.class);

        NewsPreferences preferences = NewsPreferences.get(mScreen.activity());
        Assert.assertEquals(12, preferences.getNewsCount());
        // Spinner position 2 is stored as the language name "rus".
        Assert.assertEquals("rus", preferences.getLanguageName());
        // The reload is done when there are exactly 12 items and the last header contains a
        // Cyrillic letter. That shows both new settings took effect.
        StubSession.waitFor("the news in Russian", () -> {
            List<NewsItem> news = DataContext.getInstance().getNewNews(-1);
            return news.size() == 12 && news.get(news.size() - 1).header.matches(".*\\p{IsCyrillic}.*");
        });
    }
}

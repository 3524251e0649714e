/*
 * Edits two news preferences, the item count and the language position, and applies them only when
 * the screen stops. The count field is clamped to 10..300 when it loses focus, after each plus or
 * minus press, and again in onStop. The spinner lists a default entry followed by the
 * news_languages array. In onStop, both values are compared with NewsPreferences; if either
 * differs, both are saved, cached news in DataContext is reset, and ChangeLanguageEvent is posted.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.events.navigation.PopBackStackEvent;
import org.fendarel.startfx.forex.club.trading.app.events.news.ChangeLanguageEvent;
import org.fendarel.startfx.forex.club.trading.data.DataContext;
import org.fendarel.startfx.forex.club.trading.data.NewsPreferences;
import org.fendarel.startfx.forex.club.trading.ui.fragments.BaseFragment;
import org.fendarel.startfx.forex.club.trading.utils.StringFormatUtils;

public class NewsSettingsFragment extends BaseFragment
        implements View.OnClickListener {

    private NewsPreferences mNewsPreferences;
    private EditText mNewsCount;
    private Spinner mLanguage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded in onCreate so that initViews, run later from onViewCreated, can read the stored
        // values.
        mNewsPreferences = NewsPreferences.get(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_news, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.news_header)).
                setText(getString(R.string.news).toUpperCase());

        findViewById(R.id.settings_news_plus).setOnClickListener(this);
        findViewById(R.id.settings_news_minus).setOnClickListener(this);

        initTextWatcher();
        initSpinner();
    }

    private void initTextWatcher() {
        mNewsCount = (EditText) findViewById(R.id.settings_news_count_value);
        mNewsCount.setText(String.valueOf(mNewsPreferences.getNewsCount()));
        mNewsCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                // Text is validated only when focus is lost; typing alone never clamps it.
                if (!focused) {
                    updateCountNewsValue();
                }
            }
        });
    }

    private void updateCountNewsValue() {
        int newValue;

        // Empty, non-numeric or overflowing text, such as "" or "99999999999", throws here and
        // falls back to the stored count.
        try {
            newValue = Integer.parseInt(mNewsCount.getText().toString());
        } catch (Exception e) {
            newValue = mNewsPreferences.getNewsCount();
        }

        // Clamping examples: 5 becomes 10, 450 becomes 300, and 120 stays unchanged.
        if (newValue < 10) newValue = 10;
        if (newValue > 300) newValue = 300;

        // The field is rewritten, so after this call it always holds a plain number within
        // 10..300.
        mNewsCount.setText(String.valueOf(newValue));
    }

    private void initSpinner() {
        mLanguage = (Spinner) findViewById(R.id.settings_news_language);
        List<String> items = new ArrayList<String>();
        // The default entry takes position 0 and shifts the array down by one, so position n means
        // news_languages entry n-1.
        items.add(getString(R.string.settings_news_language_default));
        items.addAll(Arrays.asList(getResources().getStringArray(R.array.news_languages)));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_dropdown_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLanguage.setAdapter(adapter);
        // The stored position is used directly as the spinner index and must stay below the item
        // count.
        mLanguage.setSelection(mNewsPreferences.getLanguagePosition());
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.news));
    }

    @Override
    public void onStop() {
        // Runs first so that the Integer.parseInt in checkSettingsChanged receives a clamped,
        // numeric string.
        updateCountNewsValue();
        checkSettingsChanged();

        super.onStop();
    }

    private void checkSettingsChanged() {
        int count = Integer.parseInt(mNewsCount.getText().toString());
        int language = mLanguage.getSelectedItemPosition();
        // A change in either value saves both, even if only one of them differs.
        boolean isChange = (count != mNewsPreferences.getNewsCount()) ||
                (language != mNewsPreferences.getLanguagePosition());
        if (isChange) {
            mNewsPreferences.saveCountNews(count);
            mNewsPreferences.saveLanguagePosition(language);

            // Cached news is cleared before the event is posted.
            DataContext.getInstance().resetNews();

            BusProvider.getInstance().post(new ChangeLanguageEvent());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home always posts false here.
                BusProvider.getInstance().post(new PopBackStackEvent(false));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings_news_plus:
                changeCountNewsValue(1);
                break;
            case R.id.settings_news_minus:
                changeCountNewsValue(-1);
                break;
        }
    }

    private void changeCountNewsValue(int change) {
        // The current text is parsed with groupNumberStringToInt, shifted by one, then clamped.
        // For example, 10 with minus gives 9 and then 10, and 300 with plus gives 301 and then
        // 300.
        int startValue = StringFormatUtils.
                groupNumberStringToInt(mNewsCount.getText().toString());
        mNewsCount.setText(String.valueOf(startValue + change));
        updateCountNewsValue();
    }
}

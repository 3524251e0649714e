/*
 * Checks where NumberFormatTextWatcher leaves the caret after it reformats a field. On a bare
 * EditText, deleting the first digit of a grouped number must not push the caret past the start.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.wizard;

import android.widget.EditText;

import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The caret after the watcher reformats a limit field. */
@RunWith(FXRobolectricTestRunner.class)
public class NumberFormatTextWatcherTest {

    @Test
    public void deletingTheFirstDigitKeepsTheCaretAtTheStart() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(new NumberFormatTextWatcher(field, 0.0, 1E08));
        field.setText("1234");
        Assert.assertEquals("1,234", field.getText().toString());
        field.setSelection(1);
        // The caret sits at 1, just after the "1" in "1,234". Deleting that digit leaves "234",
        // which needs no separator, so the caret must come back to 0.
        field.getText().delete(0, 1);
        Assert.assertEquals("234", field.getText().toString());
        Assert.assertEquals(0, field.getSelectionStart());
    }
}

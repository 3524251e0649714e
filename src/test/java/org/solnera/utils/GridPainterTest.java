/*
 * Checks the text that GridPainter.drawValueMarker draws for a value. A Canvas subclass records
 * every string handed to drawText. The helper requires exactly one text per marker and returns it,
 * so each assertion compares the drawn label alone.
 */
package org.solnera.utils;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.solnera.core.Appearance;
import org.solnera.core.PaintInfo;

@RunWith(FXRobolectricTestRunner.class)
public class GridPainterTest {

    /** A value marker shows the value rounded to the requested number of decimals. */
    @Test
    public void valueMarkerShowsTheRequestedDecimals() {
        // The three cases show rounding to the requested decimals. 1.23456 gives "1.23" and "1.2".
        // 1.5678 with 0 decimals gives "2", so the value is rounded, not cut off.
        Assert.assertEquals("1.23", marker(1.23456, 2));
        Assert.assertEquals("1.2", marker(1.23456, 1));
        Assert.assertEquals("2", marker(1.5678, 0));
    }

    private static String marker(double value, int decimals) {
        final List<String> texts = new ArrayList<String>();
        // The override records the text instead of drawing it. The bitmap only gives the Canvas a
        // real target.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        // Every other argument is fixed, so only value and decimals decide the label.
        GridPainter.drawValueMarker(value, decimals, new Rect(0, 0, 100, 100), canvas, new Appearance(),
                new Paint(), new PaintInfo(0, 10, 100, 0), GridPainter.GridLabelPosition.NEAR, 3F, 0xFF000000,
                RuntimeEnvironment.getApplication());
        // More than one drawText call would mean the marker draws extra text, and this fails
        // before any label is returned.
        Assert.assertEquals(1, texts.size());
        return texts.get(0);
    }
}

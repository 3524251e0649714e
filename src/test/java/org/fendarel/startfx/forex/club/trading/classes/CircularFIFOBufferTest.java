/*
 * Checks that CircularFIFOBuffer returns items newest first both before and after it wraps,
 * returns a typed array, and rejects a read past the number of items added.
 */
package org.fendarel.startfx.forex.club.trading.classes;

import junit.framework.Assert;

import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FXRobolectricTestRunner.class)
public class CircularFIFOBufferTest {

    @Test
    public void testAddNotFullBuffer() throws Exception {
        CircularFIFOBuffer<Integer> cfb = new CircularFIFOBuffer<Integer>(4);
        cfb.add(0);
        cfb.add(1);

        // After two adds, index 0 is the latest item and index 1 the first.
        Assert.assertEquals(cfb.get(0).intValue(), 1);
        Assert.assertEquals(cfb.get(1).intValue(), 0);
    }

    @Test
    public void testAddFullBuffer() throws Exception {
        CircularFIFOBuffer<Integer> cfb = new CircularFIFOBuffer<Integer>(4);
        cfb.add(0);
        cfb.add(1);
        cfb.add(2);
        cfb.add(3);

        Assert.assertEquals(cfb.get(0).intValue(), 3);
        Assert.assertEquals(cfb.get(1).intValue(), 2);
        Assert.assertEquals(cfb.get(2).intValue(), 1);
        Assert.assertEquals(cfb.get(3).intValue(), 0);
    }

    @Test
    public void testAddOverFlowBuffer() throws Exception {
        CircularFIFOBuffer<Integer> cfb = new CircularFIFOBuffer<Integer>(4);
        cfb.add(0);
        cfb.add(1);
        cfb.add(2);
        cfb.add(3);
        // The fifth and sixth adds overwrite slots 0 and 1, so items 0 and 1 are gone and index 3
        // now reaches item 2.
        cfb.add(4);
        cfb.add(5);

        Assert.assertEquals(cfb.get(0).intValue(), 5);
        Assert.assertEquals(cfb.get(1).intValue(), 4);
        Assert.assertEquals(cfb.get(2).intValue(), 3);
        Assert.assertEquals(cfb.get(3).intValue(), 2);
    }

    @Test
    public void testBigOverFlowBuffer() throws Exception {
        CircularFIFOBuffer<Integer> cfb = new CircularFIFOBuffer<Integer>(37);
        for (int i = 0; i <= 1200; i++) {
            cfb.add(i);
        }

        // 1201 adds into 37 slots wrap many times. The newest item, 1200, sits in slot 1200 % 37 =
        // 16.
        Assert.assertEquals(cfb.get(0).intValue(), 1200);
        Assert.assertEquals(cfb.get(1).intValue(), 1199);
        Assert.assertEquals(cfb.get(2).intValue(), 1198);
        Assert.assertEquals(cfb.get(3).intValue(), 1197);

    }

    /**
     * The array has the items' own type, so it can be kept as such; newest first.
     */
    @Test
    public void testToTypedArray() throws Exception {
        CircularFIFOBuffer<Integer> cfb = new CircularFIFOBuffer<Integer>(4);
        cfb.add(0);
        cfb.add(1);

        // The empty Integer array only supplies the type; the result is sized to the two items
        // held.
        Integer[] items = cfb.toArray(new Integer[0]);
        Assert.assertEquals(2, items.length);
        Assert.assertEquals(items[0].intValue(), 1);
    }

    @Test
    public void testAddGreaterThanCurrentSize() throws Exception {
        CircularFIFOBuffer<Integer> cfb = new CircularFIFOBuffer<Integer>(4);
        cfb.add(0);
        cfb.add(1);
        try {
            // With two items, index 2 fails the added-count check and throws
            // IllegalArgumentException. The test passes on any exception and fails only if the
            // call returns normally.
            cfb.get(2);
        } catch (Exception e) {
            return;
        }
        Assert.fail("allowed to get greater than current size");

    }


}

/*
 * Checks the BitOptions byte encoding in both directions. Each serialize case builds options from
 * bit numbers and compares toByteArray with an expected array. Each deserialize case compares the
 * result of parseFrom with options built from bit numbers, and the equivalence cases round-trip
 * through both. Bit 0 is the lowest bit of the last byte, so in arrays of several bytes the higher
 * bit numbers sit in earlier bytes.
 */
package org.fendarel.startfx.forex.club.trading.classes;

import java.util.Arrays;

import junit.framework.Assert;

import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FXRobolectricTestRunner.class)
public class BitOptionsTest {

    @Test
    public void testOptionsSerializeFF() throws Exception {
        BitOptions bo = new BitOptions(1, new int[]{0, 1, 2, 3, 4, 5, 6, 7});
        byte[] expected = new byte[]{(byte) 0xff};
        byte[] value = bo.toByteArray();
        // Arrays.equals compares contents, whereas assertEquals on two arrays would compare
        // references.
        Assert.assertTrue(Arrays.equals(expected, value));
    }

    @Test
    public void testOptionsDeserializeFF() throws Exception {
        byte[] expected = new byte[]{(byte) 0xff};
        BitOptions value = new BitOptions(1, new int[]{0, 1, 2, 3, 4, 5, 6, 7});
        // 0xff is -1 as a Java byte, yet parseFrom still finds bit 7 because the byte is widened
        // to int before it is masked with 1 << 7.
        BitOptions object = BitOptions.parseFrom(expected);
        // BitOptions.equals compares only the set bits, not the byte width, so the deserialize
        // cases check bits alone; the width is checked only where bytes are compared.
        Assert.assertEquals(value, object);
    }

    @Test
    public void testOptionsSerializeAA() throws Exception {
        // 0xaa is 1010 1010 in binary, so bits 7, 5, 3 and 1; the order of the list does not
        // matter to the BitSet.
        BitOptions bo = new BitOptions(1, new int[]{7, 5, 3, 1});
        byte[] expected = new byte[]{(byte) 0xaa};
        byte[] value = bo.toByteArray();
        Assert.assertTrue(Arrays.equals(expected, value));
    }

    @Test
    public void testOptionsDeserializeAA() throws Exception {
        byte[] expected = new byte[]{(byte) 0xaa};
        BitOptions value = new BitOptions(1, new int[]{7, 5, 3, 1});
        BitOptions object = BitOptions.parseFrom(expected);
        Assert.assertEquals(value, object);
    }

    @Test
    public void testOptionsSerialize0F() throws Exception {
        BitOptions bo = new BitOptions(1, new int[]{0, 1, 2, 3});
        byte[] expected = new byte[]{(byte) 0x0f};
        byte[] value = bo.toByteArray();
        Assert.assertTrue(Arrays.equals(expected, value));
    }

    @Test
    public void testOptionsDeserialize0F() throws Exception {
        byte[] expected = new byte[]{(byte) 0x0f};
        BitOptions value = new BitOptions(1, new int[]{0, 1, 2, 3});
        BitOptions object = BitOptions.parseFrom(expected);
        Assert.assertEquals(value, object);
    }

    @Test
    public void testOptionsSerializeF0() throws Exception {
        BitOptions bo = new BitOptions(1, new int[]{4, 5, 6, 7});
        byte[] expected = new byte[]{(byte) 0xf0};
        byte[] value = bo.toByteArray();
        Assert.assertTrue(Arrays.equals(expected, value));
    }

    @Test
    public void testOptionsDeserializeF0() throws Exception {
        byte[] expected = new byte[]{(byte) 0xf0};
        BitOptions value = new BitOptions(1, new int[]{4, 5, 6, 7});
        BitOptions object = BitOptions.parseFrom(expected);
        Assert.assertEquals(value, object);
    }

    @Test
    public void testOptionsSerialize050A() throws Exception {
        // With two bytes, bits 1 and 3 fall in the last byte (0x0a), and bits 8 and 10 are bits 0
        // and 2 of the first byte (0x05).
        BitOptions bo = new BitOptions(2, new int[]{1, 3, 8, 10});
        byte[] expected = new byte[]{(byte) 0x05, (byte) 0x0a};
        byte[] value = bo.toByteArray();
        Assert.assertTrue(Arrays.equals(expected, value));
    }

    @Test
    public void testOptionsDeserializeFF00() throws Exception {
        // For two bytes, bit i of byte 0 becomes i + (2 - 1 - 0) * 8, so 0xff yields bits 8 to 15
        // and the zero second byte adds none.
        BitOptions value = new BitOptions(2, new int[]{8, 9, 10, 11, 12, 13, 14, 15});
        byte[] expected = new byte[]{(byte) 0xff, (byte) 0x00};
        BitOptions object = BitOptions.parseFrom(expected);
        Assert.assertEquals(value, object);
    }

    @Test
    public void testOptionsDeserialize05() throws Exception {
        byte[] expected = new byte[]{(byte) 0x05};
        BitOptions value = new BitOptions(1, new int[]{0, 2});
        BitOptions object = BitOptions.parseFrom(expected);
        Assert.assertEquals(value, object);
    }

    @Test
    public void testOptionsDeserialize0A() throws Exception {
        byte[] expected = new byte[]{(byte) 0x0a};
        BitOptions value = new BitOptions(1, new int[]{1, 3});
        BitOptions object = BitOptions.parseFrom(expected);
        Assert.assertEquals(value, object);
    }

    @Test
    public void testEquivalence() throws Exception {
        BitOptions expected = new BitOptions(1, new int[]{4, 5, 6, 7});
        byte[] source = expected.toByteArray();
        BitOptions value = BitOptions.parseFrom(source);
        Assert.assertEquals(expected, value);
    }

    @Test
    public void test2Equivalence() throws Exception {
        BitOptions expected = new BitOptions(2, new int[]{1, 3, 8, 10});
        byte[] source = expected.toByteArray();
        BitOptions value = BitOptions.parseFrom(source);
        Assert.assertEquals(expected, value);
    }

    @Test
    public void test8Equivalence() throws Exception {
        // Ten bytes hold bits 0 to 79, and bit 55 lands in byte index 3 (10 - 1 - 55 / 8) as that
        // byte's top bit.
        BitOptions expected = new BitOptions(10, new int[]{1, 2, 3, 5, 8, 13, 21, 34, 55});
        byte[] source = expected.toByteArray();
        BitOptions value = BitOptions.parseFrom(source);
        Assert.assertEquals(expected, value);
    }
}

/*
 * JUnit tests, run with FXRobolectricTestRunner, that check BinaryUtils conversions against
 * hand-written bytes. Every buffer here comes from ByteBuffer.wrap or allocate and so is
 * big-endian, which is why the expected arrays list the most significant byte first. Each put test
 * rewinds or reads the backing array before comparing.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

import junit.framework.Assert;

import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FXRobolectricTestRunner.class)
public class BinaryUtilsTest {

    @Test
    public void testOddBytesToHex() throws Exception {
        // bytesToHex's trim leaves nothing for an empty array, so the result is the empty string
        // rather than a space.
        String hex = BinaryUtils.bytesToHex(new byte[]{});
        Assert.assertEquals("", hex);
    }

    @Test
    public void testOddHexToBytes() throws Exception {
        // With length 0 the loop never runs, and a zero-length array comes back.
        byte[] bytes = BinaryUtils.hexToBytes("");
        Assert.assertTrue( Arrays.equals(bytes, new byte[]{}) );
    }

    @Test
    public void testEvenBytesToHex() throws Exception {
        String hex = BinaryUtils.bytesToHex(new byte[]{});
        Assert.assertEquals("", hex);
    }

    @Test
    public void testEvenHexToBytes() throws Exception {
        byte[] bytes = BinaryUtils.hexToBytes("");
        Assert.assertTrue(Arrays.equals(bytes, new byte[]{}));
    }

    @Test
    public void testToUnsigned() throws Exception {
        // -115 is 0x8D as a signed byte, so masking gives 141.
        int unsigned = BinaryUtils.toUnsignedByte(-115);
        Assert.assertEquals(141, unsigned);
    }

    @Test
    public void testGetBYTE() throws Exception {
        byte[] input = new byte[]{ (byte)0xA3 };
        ByteBuffer bb = ByteBuffer.wrap(input);
        // 0xA3 is -93 as a signed byte, so getBYTE must return 163.
        int unsigned = BinaryUtils.getBYTE(bb);
        Assert.assertEquals(0xA3, unsigned);
    }

    @Test
    public void testPutBYTE() throws Exception {
        ByteBuffer bb = ByteBuffer.allocate(1);
        BinaryUtils.putBYTE(bb, 0xA3);
        // put moved the position to 1, so without rewind the following get would throw
        // BufferUnderflowException.
        bb.rewind();
        byte[] value = new byte[1];
        bb.get(value);
        Assert.assertEquals((byte)0xA3, value[0]);
    }

    @Test
    public void testGetWORD() throws Exception {
        ByteBuffer bb = ByteBuffer.wrap(new byte[]{ (byte)0x8D, 0x0C });
        int unsigned = BinaryUtils.getWORD(bb);
        // In big-endian order the first byte 0x8D is the high byte, giving 36108 rather than a
        // negative short.
        Assert.assertEquals(0x8D0C, unsigned);
    }

    @Test
    public void testPutWORD() throws Exception {
        ByteBuffer bb = ByteBuffer.allocate(2);
        BinaryUtils.putWORD(bb, 0x8D0C);
        bb.rewind();
        byte[] value = new byte[2];
        bb.get(value);
        Assert.assertEquals((byte)0x8D, value[0]);
        Assert.assertEquals((byte)0x0C, value[1]);
    }

    @Test
    public void testGetINT() throws Exception {
        ByteBuffer bb = ByteBuffer.wrap(new byte[]{ (byte)0x8D, 0x0C, (byte)0xC9, 0x01 });
        int value = BinaryUtils.getINT(bb);
        // 0x8D0CC901 is a negative int literal (-1928541951) because its top bit is set, and
        // getINT returns the same bit pattern.
        Assert.assertEquals(0x8D0CC901, value);
    }

    @Test
    public void testPutINT() throws Exception {
        ByteBuffer bb = ByteBuffer.allocate(4);
        BinaryUtils.putINT(bb, 0x8D0CC901);
        bb.rewind();
        byte[] bytes = bb.array();
        Assert.assertEquals((byte)0x8D, bytes[0]);
        Assert.assertEquals((byte)0x0C, bytes[1]);
        Assert.assertEquals((byte)0xC9, bytes[2]);
        Assert.assertEquals((byte)0x01, bytes[3]);
    }

    @Test
    public void testGetUINT() throws Exception {
        ByteBuffer bb = ByteBuffer.wrap(new byte[]{ (byte)0x8D, 0x0C, (byte)0xC9, 0x01 });
        long value = BinaryUtils.getUINT(bb);
        // The same four bytes read as unsigned give 2366425345, the value of the L literal.
        Assert.assertEquals(0x8D0CC901L, value);
        Assert.assertEquals(0xFFFFFFFFL, BinaryUtils.toUnsignedInt(-1));
    }

    @Test
    public void testPutUINT() throws Exception {
        ByteBuffer bb = ByteBuffer.allocate(4);
        // The int literal widens to the long -1928541951, and putUINT's cast back to int restores
        // the same four bytes.
        BinaryUtils.putUINT(bb, 0x8D0CC901);
        bb.rewind();
        byte[] bytes = bb.array();
        Assert.assertEquals((byte)0x8D, bytes[0]);
        Assert.assertEquals((byte)0x0C, bytes[1]);
        Assert.assertEquals((byte)0xC9, bytes[2]);
        Assert.assertEquals((byte)0x01, bytes[3]);
    }

    @Test
    public void testGetINT64() throws Exception {
        ByteBuffer bb = ByteBuffer.wrap(new byte[]{ (byte)0x8D, 0x0C, (byte)0xC9, 0x01, (byte)0xF5, (byte)0xCA, (byte)0xFF, 0x05 });
        long value = BinaryUtils.getINT64(bb);
        // The leading 0x8D sets the sign bit, so the eight big-endian bytes form a negative long.
        Assert.assertEquals(-8283024604385313019L, value);
    }

    @Test
    public void testPutINT64() throws Exception {
        ByteBuffer bb = ByteBuffer.allocate(8);
        BinaryUtils.putINT64(bb, -8283024604385313019L);
        bb.rewind();
        byte[] bytes = bb.array();
        Assert.assertEquals((byte)0x8D, bytes[0]);
        Assert.assertEquals((byte)0x0C, bytes[1]);
        Assert.assertEquals((byte)0xC9, bytes[2]);
        Assert.assertEquals((byte)0x01, bytes[3]);
        Assert.assertEquals((byte)0xF5, bytes[4]);
        Assert.assertEquals((byte)0xCA, bytes[5]);
        Assert.assertEquals((byte)0xFF, bytes[6]);
        Assert.assertEquals((byte)0x05, bytes[7]);
    }

    /**
     * The size of a string matches the bytes its put writes, for non-ASCII text and big-endian
     * UCS2 (no byte-order mark) as well.
     */
    @Test
    public void testStringSizeMatchesPut() throws Exception {
        // é takes 2 UTF-8 bytes, so the buffer is 5 bytes long; remaining 0 shows put filled it
        // exactly, and one more byte would have thrown BufferOverflowException.
        ByteBuffer utf8 = ByteBuffer.allocate(BinaryUtils.sizeAsUTF8("\u00e9t\u00e9"));
        BinaryUtils.putUTF8(utf8, "\u00e9t\u00e9");
        Assert.assertEquals(0, utf8.remaining());
        ByteBuffer ucs2 = ByteBuffer.allocate(BinaryUtils.sizeAsUCS2("ab"));
        BinaryUtils.putUCS2(ucs2, "ab");
        // sizeAsUCS2("ab") is 4, and the big-endian buffer puts each zero high byte before its
        // letter.
        org.junit.Assert.assertArrayEquals(new byte[]{ 0, 'a', 0, 'b' }, ucs2.array());
    }

    @Test
    public void testReverse() throws Exception {
        // An odd length keeps its middle byte in place, and an even length swaps every pair around
        // the centre.
        org.junit.Assert.assertArrayEquals(new byte[]{ 0x03, 0x02, 0x01 }, BinaryUtils.reverse(new byte[]{ 0x01, 0x02, 0x03 }));
        org.junit.Assert.assertArrayEquals(new byte[]{ 0x04, 0x03, 0x02, 0x01 }, BinaryUtils.reverse(new byte[]{ 0x01, 0x02, 0x03, 0x04 }));
    }
}

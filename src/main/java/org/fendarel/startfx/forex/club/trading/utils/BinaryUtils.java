/*
 * Encodes and decodes wire fields on a ByteBuffer: fixed-width numbers, booleans, UTF-8 and UTF-16
 * strings, and BitOptions blocks. Each get or put moves the buffer position by the field's width,
 * and multi-byte numbers follow the buffer's own byte order. Unsigned types are widened into a
 * larger Java type, and the sizeOf and sizeAs methods give byte widths for allocating or skipping.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.BitSet;

import org.fendarel.startfx.forex.club.trading.classes.BitOptions;

public class BinaryUtils {

    /**
     * Produces uppercase output, two digits per byte, with single spaces between and the trailing
     * space removed by trim. {0x0A, (byte)0xFF} gives "0A FF".
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        StringBuilder sb = new StringBuilder();
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            sb.append(hexArray[v >>> 4]);
            sb.append(hexArray[v & 0x0F]);
            sb.append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Expects an even count of hex digits: "0AFF" gives {0x0A, (byte)0xFF}, while an odd length
     * throws StringIndexOutOfBoundsException on the last pair.
     */
    public static byte[] hexToBytes(String hex) {
        String clearedHex = hex.replaceAll("", "");
        int len = clearedHex.length();
        byte[] data = new byte[len/2];
        for (int i = 0; i < len; i+=2) {
            data[i/2] = (byte) ((Character.digit(clearedHex.charAt(i), 16) << 4) + Character.digit(clearedHex.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Masking keeps the low 8 bits as a non-negative int, so -115 becomes 141.
     */
    public static int toUnsignedByte(int signed) {
        return (signed & 0xFF);
    }

    public static int toUnsignedShort(int signed) {
        return (65535 & signed);
    }

    /**
     * The long mask stops sign extension, so -1 becomes 4294967295.
     */
    public static long toUnsignedInt(int signed) {
        return (0xFFFFFFFFL & signed);
    }

    public static short getBYTE(ByteBuffer bb){
        return ((short)(bb.get() & 0xFF));
    }

    public static void putBYTE(ByteBuffer bb, int value){
        bb.put((byte)value);
    }

    public static int sizeOfBYTE(){
        return Byte.SIZE/Byte.SIZE;
    }

    public static boolean getBOOL(ByteBuffer bb){
        // Any non-zero byte reads as true, not just 1.
        return getBYTE(bb) > 0;
    }

    public static void putBOOL(ByteBuffer bb, boolean value){
        bb.put(value ? (byte)1 : (byte)0);
    }

    public static int sizeOfBOOL(){
        return sizeOfBYTE();
    }

    public static int getWORD(ByteBuffer bb){
        // Reads two bytes in buffer order as a value from 0 to 65535, so big-endian 8D 0C reads as
        // 36108.
        return (65535 & bb.getShort());
    }

    public static void putWORD(ByteBuffer bb, int value){
        bb.putShort((short)value);
    }

    public static int sizeOfWORD(){
        return Short.SIZE/Byte.SIZE;
    }

    public static int getINT(ByteBuffer bb){
        return bb.getInt();
    }

    public static void putINT(ByteBuffer bb, int value){
        bb.putInt(value);
    }

    public static int sizeOfINT(){
        return Integer.SIZE/Byte.SIZE;
    }

    public static long getUINT(ByteBuffer bb){
        return (0xFFFFFFFFL & bb.getInt());
    }

    public static void putUINT(ByteBuffer bb, long value){
        // Only the low 32 bits are written, so values from 0 to 4294967295 round-trip with
        // getUINT.
        bb.putInt((int)value);
    }

    public static int sizeOfUINT(){
        return Integer.SIZE/Byte.SIZE;
    }

    public static long getINT64(ByteBuffer bb){
        return bb.getLong();
    }

    public static void putINT64(ByteBuffer bb, long value){
        bb.putLong(value);
    }

    public static int sizeOfINT64(){
        return Long.SIZE/Byte.SIZE;
    }

    public static double getDOUBLE(ByteBuffer bb){
        return bb.getDouble();
    }

    public static void putDOUBLE(ByteBuffer bb, double value){
        bb.putDouble(value);
    }

    public static int sizeOfDOUBLE(){
        return Double.SIZE/Byte.SIZE;
    }

    public static double getFLOAT(ByteBuffer bb){
        return bb.getFloat();
    }

    public static void putFLOAT(ByteBuffer bb, float value){
        bb.putFloat(value);
    }

    public static int sizeOfFLOAT(){
        return Float.SIZE/Byte.SIZE;
    }

    /**
     * length counts bytes, not characters. A little-endian buffer is decoded as UTF-16LE;
     * otherwise the UTF-16 decoder honours a leading byte-order mark and defaults to big-endian.
     * Buffer underflow comes back wrapped in RuntimeException.
     */
    public static String getUCS2(ByteBuffer bb, int length){
        try {
            byte[] bytes = new byte[length];
            bb.get(bytes);
            return bb.order() == ByteOrder.LITTLE_ENDIAN ? new String(bytes, "UTF-16LE") : new String(bytes, "UTF-16");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int sizeAsUCS2(String value){
        // This matches putUCS2 because length() counts UTF-16 code units and neither
        // explicit-endian encoding adds a byte-order mark; "ab" is 4 bytes.
        return value.length()*2;
    }

    public static void putUCS2(ByteBuffer bb, String value){
        try {
            // UTF-16BE is used rather than plain UTF-16, whose Java encoder prefixes a byte-order
            // mark that would make the output 2 bytes longer than sizeAsUCS2.
            if( bb.order() == ByteOrder.LITTLE_ENDIAN )
                bb.put(value.getBytes("UTF-16LE"));
            else
                bb.put(value.getBytes("UTF-16BE"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getUTF8(ByteBuffer bb, int length){
        try {
            byte[] bytes = new byte[length];
            bb.get(bytes);
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int sizeAsUTF8(String value){
        try {
            // Counts encoded bytes, which differ from length() beyond ASCII: "été" is 3 characters
            // but 5 bytes.
            return value.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static void putUTF8(ByteBuffer bb, String value){
        try {
            // Writes only the encoded bytes, with no length prefix or terminator, so the reader
            // has to supply the length to getUTF8.
            bb.put(value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static BitOptions getBitOptions(ByteBuffer bb, int size){
        byte[] bytes = new byte[size];
        bb.get(bytes);
        // BitOptions.parseFrom always receives the bytes in big-endian order, because a
        // little-endian buffer's bytes are reversed first; putBitOptions reverses the same way on
        // write.
        return ( bb.order() == ByteOrder.LITTLE_ENDIAN ) ? BitOptions.parseFrom(reverse(bytes)) :BitOptions.parseFrom(bytes);
    }

    public static void putBitOptions(ByteBuffer bb, BitOptions bitOptions){
        byte[] bytes = bitOptions.toByteArray();
        if( bb.order() == ByteOrder.LITTLE_ENDIAN ){
            bb.put(reverse(bytes));
        } else {
            bb.put(bytes);
        }
    }
    public static byte[] toByteArray(BitSet bits, int size) {
        // size must be at least ceil(length/8) bytes, where BitSet.length() is the highest set bit
        // plus one; a negative size always fails this check.
        if( size < Math.ceil(bits.length()/8.0d) ){
            throw new IllegalArgumentException(new StringBuilder("Illegal value for size parameter ").append(size).append(", becase BitSet has length ").append(bits.length()).append(", so size parameter should be >= ").append(Math.ceil(bits.length()/8.0d)).toString());

        }
        byte[] bytes = new byte[size];
        for (int i=0; i<bits.length(); i++) {
            if (bits.get(i)) {
                // Bit i goes into byte size-1-i/8 at position i%8, so bit 0 is the lowest bit of
                // the last byte. With size 2 and bits {0, 9}, the result is {0x02, 0x01}, and a
                // larger size leaves leading zero bytes.
                bytes[bytes.length-i/8-1] |= 1<<(i%8);
            }
        }
        return bytes;
    }

    public static byte[] reverse(byte[] data){
        byte[] reversed = new byte[data.length];
        for(int i = 0; i < data.length; i++){
            reversed[i] = data[data.length-1-i];
        }
        return reversed;
    }

}

/*
 * Keeps the last N bytes added, overwriting the oldest, and checks whether they match a given
 * sequence read oldest first.
 */
package org.fendarel.startfx.forex.club.trading.classes;

public class CircularByteBuffer {
    private int mNextAddPosition = 0;
    private byte[] mBuffer;

    public CircularByteBuffer(int length) {
        mBuffer = new byte[length];
    }

    public void add(byte b) {
        mBuffer[mNextAddPosition] = b;
        mNextAddPosition = ++mNextAddPosition % mBuffer.length;
    }

    public boolean isEqual(byte[] expected) {
        boolean result = true;
        for (int i = 0; i < mBuffer.length; i++) {
            // Starting at mNextAddPosition reads the oldest byte first. expected must hold at
            // least as many bytes as the buffer.
            int position = (mNextAddPosition + i) % mBuffer.length;
            if (expected[i] != mBuffer[position]) {
                result = false;
                break;
            }
        }
        return result;
    }



}

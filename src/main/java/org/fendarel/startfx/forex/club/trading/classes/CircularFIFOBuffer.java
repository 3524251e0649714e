/*
 * Fixed-capacity ring that keeps the most recent items and returns them by distance from the
 * newest. mNextAddPosition counts every add ever made. Each item's slot is that count modulo the
 * capacity, so older items are overwritten once the count wraps.
 */
package org.fendarel.startfx.forex.club.trading.classes;

import java.util.Collection;

public class CircularFIFOBuffer<T> {
    private int mNextAddPosition = 0;
    private T[] mBuffer;

    public CircularFIFOBuffer(int length) {
        mBuffer = (T[]) new Object[length];
    }

    public CircularFIFOBuffer(int length, T initialData) {
        mBuffer = (T[]) new Object[length];
        add(initialData);
    }

    public CircularFIFOBuffer(int length, Collection<T> initialData) {
        mBuffer = (T[]) new Object[length];
        for (T data : initialData) {
            add(data);
        }
    }

    public void add(T data) {
        // Capacity must be at least 1, since the count is taken modulo it.
        int position = mNextAddPosition % mBuffer.length;
        mBuffer[position] = data;
        mNextAddPosition++;
    }

    public T get() {
        return get(0);
    }

    public int getAddedCount() {
        return mNextAddPosition;
    }

    /**
     * Index 0 is the newest item. Example: with capacity 4, adding 0 to 5 gives count 6, and
     * get(1) reads slot (6 - 1 - 1) % 4 = 0, which holds 4.
     */
    public T get(int indexFromLast) {
        if (isEmpty()) {
            throw new IllegalStateException("cannot get from empty buffer");
        } else if (indexFromLast >= getAddedCount()) {
            throw new IllegalArgumentException("cannot get for index greater than current size");
        } else if (indexFromLast >= mBuffer.length) {
            throw new IllegalArgumentException("cannot get for index greater than buffer size");
        } else {
            int position = (mNextAddPosition - 1 - indexFromLast) % mBuffer.length;
            return mBuffer[position];
        }
    }

    public T[] toArray(T[] a) {
        // Holds at most capacity items, ordered from newest to oldest, in an array of a's type
        // (as Collection.toArray(T[])), so it can be assigned to that array type.
        T[] result = java.util.Arrays.copyOf(a, Math.min(getAddedCount(), mBuffer.length));
        // get(i) cannot throw here, because i stays below both the count and the capacity. An
        // empty buffer gives a zero-length array, so the loop does not run.
        for (int i = 0; i < result.length; i++) {
            result[i] = get(i);
        }
        return result;
    }

    public boolean isEmpty() {
        return mNextAddPosition == 0;
    }
}

package org.fendarel.startfx.forex.club.trading.classes;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

import org.fendarel.startfx.forex.club.trading.utils.BinaryUtils;

/**
 * Set of bit flags with a fixed byte width; bit 0 is the lowest bit of the last byte.
 * @param <T> names the set the bits belong to (e.g. NtInit.ClientBitOptions); not used at run time
 */
public class BitOptions<T> {
  private int mSize;
  private BitSet mOptions;

  /**
   * Конструктор. С яваскриптумо-подобной сигнатурой.
   * Первым параметром идет количество байт в коллекции.
   * @param params размер в байтах, затем номера установленных битов
   */
  public BitOptions(int... params) {
    // The first argument is the size in bytes, so calling with no arguments throws
    // ArrayIndexOutOfBoundsException.
    mSize = params[0];
    mOptions = new BitSet();
    for (int i = 1; i < params.length; i++) {
      mOptions.set(params[i]);
    }
  }


  public BitOptions(int size, int[] bits) {
    mSize = size;
    mOptions = new BitSet();
    for(int b : bits) {
      mOptions.set(b);
    }
  }

  public BitOptions(int size, Set<Integer> bits) {
    mSize = size;
    mOptions = new BitSet();
    for(final int b : bits) {
      mOptions.set(b);
    }
  }

  /**
   * Equality and the hash code look only at the set bits, not at mSize, so sizes 1 and 2 with the
   * same bits are equal.
   */
  @Override
  public boolean equals(Object o) {
    boolean result = false;
    if (o instanceof BitOptions) {
      BitOptions otherOpts = (BitOptions) o;
      result = mOptions.equals(otherOpts.mOptions);
    }
    return result;
  }

  @Override
  public int hashCode() {
    return mOptions.hashCode();
  }

  @Override
  public String toString() {
    return mOptions.toString();
  }

    /**
     * размер целого набора опшенов (не концентрация).
     * Т.е. размер в байтах.
     */
  public int getSize() {
    return mSize;
  }

  public boolean isSet(final int flag) {
    return mOptions.get(flag);
  }

  public boolean isNotSet(final int flag) {
    return !isSet(flag);
  }

  /**
   * Отдает массив байт
   * эквивалентный поданым байтам при создании.
   * @return массив байт
   */
  public byte[] toByteArray() {
    return BinaryUtils.toByteArray(mOptions, mSize);
  }

  public BitOptions set(int i) {
    mOptions.set(i);
    return this;
  }

  public BitOptions clear(int i) {
    mOptions.clear(i);
    return this;
  }

  /**
   * Big-endian bits: the last byte holds bits 0 to 7. For {0xff, 0x00}, bits 8 to 15 are set.
   */
  public static BitOptions parseFrom(byte[] bytes) {
    int size = bytes.length;
    Set<Integer> options = new HashSet<Integer>();
    for (int bi = 0; bi < bytes.length; bi++) {
      byte b = bytes[bi];
      for (int i = 0; i < 8; i++) {
        int bitNumber = i + (bytes.length - 1 - bi) * 8;
        // The test uses an int, so for bit 7 the value 0x80 is positive and sign extension of the
        // byte does no harm.
        if ((b & (1 << i)) > 0) {
          options.add(bitNumber);
        }
      }
    }
    return new BitOptions(size, options);
  }
}

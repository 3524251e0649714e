package org.fendarel.startfx.forex.club.trading.classes;

import java.util.Comparator;

/**
 * Comparator that reverses the result of the specified comparator.
 * @param <T> Class to compare.
 */
public class ReverseComparator<T> implements Comparator<T> {

	private Comparator<T> mDirectComparator;

	public ReverseComparator(Comparator<T> directComparator) {
		mDirectComparator = directComparator;
	}

	@Override
	public int compare(T object1, T object2) {
		// Negation flips the sign; a comparator returning Integer.MIN_VALUE stays negative because
		// negating it overflows.
		return -mDirectComparator.compare(object1, object2);
	}

}

/*
 * Orders Integer map entries by value, largest first, by reversing the compareTo operands; equal
 * values tie.
 */
package com.norrato.cribbage;

import java.util.Comparator;
import java.util.Map;

class ValueDescComparator implements Comparator<Map.Entry<Integer, Integer>> {
	@Override
	public int compare(final Map.Entry<Integer, Integer> first, final Map.Entry<Integer, Integer> second) {
		return second.getValue().compareTo(first.getValue());
	}

}

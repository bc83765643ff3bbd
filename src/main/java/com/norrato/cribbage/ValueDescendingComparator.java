/*
 * Orders map entries by their integer value, largest first, ignoring keys, so entries with equal
 * values compare as equal.
 */
package com.norrato.cribbage;

import java.util.Comparator;
import java.util.Map;

class ValueDescendingComparator implements Comparator<Map.Entry<Integer,Integer>> {

	@Override
	public int compare(Map.Entry<Integer, Integer> entry1,
			Map.Entry<Integer, Integer> entry2) {
	    Integer v1 = entry1.getValue();
	    Integer v2 = entry2.getValue();
	    return v2.compareTo(v1); //descending order	
	}
	
}

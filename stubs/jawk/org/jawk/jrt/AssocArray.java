/*
 * Stands in for org.jawk.jrt.AssocArray of the customised Jawk the collector was written against:
 * an AWK array handed to an extension, over the served interpreter's array (org.sentrysoftware:jawk).
 */
package org.jawk.jrt;

import java.util.LinkedHashMap;
import java.util.Map;

public class AssocArray {

	private final org.sentrysoftware.jawk.jrt.AssocArray array;

	public AssocArray(org.sentrysoftware.jawk.jrt.AssocArray array) {
		this.array = array;
	}

	/**
	 * A copy of the array's entries. Keys are Strings, or Longs for numeric subscripts; a
	 * multi-dimensional subscript is one String joined by SUBSEP.
	 */
	public Map<Object, Object> getMap() {
		Map<Object, Object> map = new LinkedHashMap<>();
		for (Object key : array.keySet()) {
			map.put(key, array.get(key));
		}
		return map;
	}
}

/*
 * Holds structured-data elements and prints them joined with no separator, or "-" when there are
 * none.
 */
package com.daldatix.syslog;

import java.util.ArrayList;
import java.util.List;

public class StructuredData {
	private List<SDElement> elements;

	public StructuredData() {
		elements = new ArrayList<SDElement>();
	}

	public void addElement(SDElement element) {
		elements.add(element);
	}

	@Override
	public String toString() {
		return SyslogUtils.getNilvalue(elements);
	}
}

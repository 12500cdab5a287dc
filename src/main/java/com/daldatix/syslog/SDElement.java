/*
 * Structured-data element printed as [sdid] or as [sdid p1 p2], with its parameters joined by
 * single spaces in the order they were added.
 */
package com.daldatix.syslog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SDElement {
	private String sdid;
	private List<SDParam> parameters;

	public SDElement(String sdid) {
		this.sdid = sdid;
		parameters = new ArrayList<SDParam>();
	}

	public void addSDParam(SDParam parameter) {
		parameters.add(parameter);
	}

	@Override
	public String toString() {
		if(parameters.isEmpty()) return '[' + sdid + ']';
		return '[' + sdid + ' ' + StringUtils.join(parameters, ' ') + ']';
	}
}

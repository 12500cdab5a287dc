/*
 * Checked exception with message and cause, constructible only within its package.
 */
package com.daldatix.profiling;

public class ProfilingException extends Exception {

	private static final long serialVersionUID = 4871171402471904266L;

	ProfilingException(String message, Exception e) {
		super(message, e);
	}

}

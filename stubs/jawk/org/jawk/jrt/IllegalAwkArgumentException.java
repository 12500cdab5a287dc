/*
 * Stands in for org.jawk.jrt.IllegalAwkArgumentException of the customised Jawk the collector was
 * written against: the served interpreter's (org.sentrysoftware:jawk) exception under the old name.
 */
package org.jawk.jrt;

public class IllegalAwkArgumentException extends org.sentrysoftware.jawk.jrt.IllegalAwkArgumentException {

	private static final long serialVersionUID = 1L;

	public IllegalAwkArgumentException(String message) {
		super(message);
	}
}

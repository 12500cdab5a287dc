/*
 * Stands in for org.jawk.jrt.JRT of the customised Jawk the collector was written against: the
 * runtime of one script run handed to extensions, over the served interpreter's runtime
 * (org.sentrysoftware:jawk). The collector's extensions take it without calling it.
 */
package org.jawk.jrt;

public class JRT {

	private final org.sentrysoftware.jawk.jrt.JRT jrt;

	public JRT(org.sentrysoftware.jawk.jrt.JRT jrt) {
		this.jrt = jrt;
	}
}

/*
 * Stands in for org.jawk.jrt.VariableManager of the customised Jawk the collector was written
 * against: the variables of one script run handed to extensions, over the served interpreter's
 * (org.sentrysoftware:jawk). The collector's extensions take it without calling it.
 */
package org.jawk.jrt;

public class VariableManager {

	private final org.sentrysoftware.jawk.jrt.VariableManager variables;

	public VariableManager(org.sentrysoftware.jawk.jrt.VariableManager variables) {
		this.variables = variables;
	}
}

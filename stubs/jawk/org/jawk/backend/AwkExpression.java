/*
 * Part of the org.jawk adapter (stands in for the customised Jawk the collector was written
 * against): the value JawkExtension.validateArguments sees for an argument that is not a literal.
 */
package org.jawk.backend;

public final class AwkExpression {

	private final String description;

	AwkExpression(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}
}

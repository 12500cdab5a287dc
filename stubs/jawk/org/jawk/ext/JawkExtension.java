/*
 * Stands in for org.jawk.ext.JawkExtension of the customised Jawk the collector was written
 * against (no registry serves it): an AWK extension whose calls are checked when a script is
 * compiled. The adapter in org.jawk.backend hands it to the served interpreter
 * (org.sentrysoftware:jawk).
 */
package org.jawk.ext;

import java.util.Arrays;

import org.jawk.jrt.IllegalAwkArgumentException;
import org.jawk.jrt.JRT;
import org.jawk.jrt.VariableManager;
import org.jawk.util.AwkSettings;

public abstract class JawkExtension {

	public abstract String getExtensionName();

	/** The AWK function names this extension serves. */
	public abstract String[] extensionKeywords();

	/** The zero-based argument positions that take an AWK array. */
	public abstract int[] getAssocArrayParameterPositions(String extensionKeyword, int numArgs);

	/**
	 * Checks one call site when the script is compiled. A literal argument is a String or a
	 * Double; any other argument is an {@link org.jawk.backend.AwkExpression}.
	 *
	 * @throws IllegalAwkArgumentException when the call is not valid
	 */
	public abstract void validateArguments(String keyword, Object[] args);

	/** Called before each invoke with the run the call belongs to. */
	public abstract void init(VariableManager vm, JRT jrt, AwkSettings settings);

	public abstract Object invoke(String keyword, Object[] args);

	/**
	 * @throws IllegalAwkArgumentException unless args holds one of the allowed numbers of arguments
	 */
	public static void checkNumArgs(String keyword, Object[] args, int... allowed) {
		for (int count : allowed) {
			if (args.length == count) {
				return;
			}
		}
		throw new IllegalAwkArgumentException(keyword + " expects " + Arrays.toString(allowed)
				+ " argument(s), got " + args.length);
	}
}

/*
 * Part of the org.jawk adapter (stands in for the customised Jawk the collector was written
 * against): one compiled script, run by the served interpreter (org.sentrysoftware:jawk).
 */
package org.jawk.backend;

import java.util.Map;

import org.jawk.ext.JawkExtension;
import org.jawk.util.AwkSettings;
import org.sentrysoftware.jawk.ExitException;
import org.sentrysoftware.jawk.backend.AVM;
import org.sentrysoftware.jawk.intermediate.AwkTuples;

/** The intermediate code is only read while running, so runs of one script may overlap. */
final class CompiledProgram {

	private final String name;
	private final AwkTuples tuples;
	private final Map<String, JawkExtension> extensions;

	CompiledProgram(String name, AwkTuples tuples, Map<String, JawkExtension> extensions) {
		this.name = name;
		this.tuples = tuples;
		this.extensions = extensions;
	}

	/**
	 * @throws ExitException when the script exits with a code other than 0
	 */
	void run(AwkSettings settings) throws Exception {
		AVM avm = new AVM(settings, ExtensionBridge.bridge(extensions));
		try {
			avm.interpret(tuples);
		} catch (ExitException e) {
			if (e.getCode() != ExitException.EXIT_CODE_OK) {
				throw new ExitException(e.getCode(), "AWK script " + name + " exited with code " + e.getCode(), e);
			}
		} finally {
			avm.waitForIO();
		}
		if (settings.getLogger() != null) {
			settings.getLogger().trace("AWK script {} ran", name);
		}
	}
}

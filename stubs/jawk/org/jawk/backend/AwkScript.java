/*
 * Part of the org.jawk adapter (stands in for the customised Jawk the collector was written
 * against): the base of every class AwkCompilerImpl defines.
 */
package org.jawk.backend;

import org.jawk.util.AwkSettings;

/** Each compiled script is a subclass in a class loader of its own, which holds the program. */
public abstract class AwkScript implements IAwkScript {

	protected AwkScript() {
	}

	@Override
	public final void ScriptMain(AwkSettings settings) throws Exception {
		((ScriptClassLoader) getClass().getClassLoader()).program.run(settings);
	}
}

/*
 * Stands in for org.jawk.backend.IAwkScript of the customised Jawk the collector was written
 * against: a compiled AWK script, built through its no-argument constructor and run once per
 * ScriptMain call.
 */
package org.jawk.backend;

import org.jawk.util.AwkSettings;

public interface IAwkScript {

	/** Runs the script on the input of the settings, writing to their output destination. */
	void ScriptMain(AwkSettings settings) throws Exception;
}

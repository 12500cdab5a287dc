/*
 * Stands in for org.jawk.util.AwkSettings of the customised Jawk the collector was written against
 * (no registry serves it). The settings of one script run, on top of the served interpreter's
 * settings (org.sentrysoftware:jawk); only the members the collector calls are added.
 */
package org.jawk.util;

import java.io.PrintStream;

import org.slf4j.Logger;

public class AwkSettings extends org.sentrysoftware.jawk.util.AwkSettings {

	private Logger logger;

	/**
	 * @param time the time of the run; the collector's own settings keep it, the interpreter does
	 *             not use it
	 */
	public AwkSettings(long time) {
		super();
	}

	/** Where print and printf write to. */
	public void setOutputDestination(PrintStream destination) {
		setOutputStream(destination);
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public Logger getLogger() {
		return logger;
	}
}

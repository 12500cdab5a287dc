/*
 * Checked failure that extends Exception directly; DaldatixSshClient rewraps it as an internal
 * error.
 */
package com.daldatix.ssh;

public class CommandExecutionException extends Exception {

    private static final long serialVersionUID = -345345345345897L;

	public CommandExecutionException(String message) {
		super(message);
		
	}

}

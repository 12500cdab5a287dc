package com.daldatix.ssh;

/**
 * Thrown when a command is longer than the PTY columns; the client stays connected.
 */
public class CommandTooLongException extends SshClientException {

	private static final long serialVersionUID = -2838417295013367113L;

	public CommandTooLongException(String message) {
		super(message);
	}
}

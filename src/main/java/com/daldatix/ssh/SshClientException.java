/*
 * Checked root of the SSH client exceptions. Its four constructors mirror those of Exception, so
 * callers can pass a message, a cause, both or neither.
 */
package com.daldatix.ssh;

/**
 * Checked base of the SSH client exceptions.
 */
public class SshClientException extends Exception {

	private static final long serialVersionUID = 6307816362384937412L;

	public SshClientException() {
		super();
	}

	public SshClientException(String message) {
		super(message);
	}

	public SshClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public SshClientException(Throwable cause) {
		super(cause);
	}
}

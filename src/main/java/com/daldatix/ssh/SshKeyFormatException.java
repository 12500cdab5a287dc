/*
 * Checked SSH error for a key in an unreadable format, with its cause.
 */
package com.daldatix.ssh;

public class SshKeyFormatException extends SshClientException {

	private static final long serialVersionUID = 43545645645635L;

	public SshKeyFormatException(String msg, Throwable cause) {
		super(msg,cause);
	}
	


}

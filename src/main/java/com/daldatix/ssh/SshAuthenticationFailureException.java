package com.daldatix.ssh;

/**
 * Thrown when it was not possible to authenticate with the given credentials.
 *
 */
public class SshAuthenticationFailureException extends SshClientException {

	private static final long serialVersionUID = 4553240483000014054L;

	/**
	 * The host name or IP
	 */
	public final String server;

	/**
	 * The username
	 */
	public final String username;

	/**
	 * Construct a new exception.
	 *
	 * @param server server host name or IP
	 * @param username username
	 */
	public SshAuthenticationFailureException(String server, String username) {
		this(server, username, null);
	}

	/**
	 * Construct a new exception.
	 *
	 * @param server server host name or IP
	 * @param username username
	 * @param e cause
	 */
	public SshAuthenticationFailureException(String server, String username, Throwable e) {
		// The cause may be null; the message tells the operator to check the SSH credentials.
		super("Authentication failed for " + username + "@" + server + ", check SSH credentials.", e);
		this.server = server;
		this.username = username;
	}

}

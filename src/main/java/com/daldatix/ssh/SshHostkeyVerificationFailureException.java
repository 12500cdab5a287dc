/*
 * Checked SSH error for a host key that the SSH server presented and that was not trusted; it
 * keeps the server, the user name and the key that was checked.
 */
package com.daldatix.ssh;

public class SshHostkeyVerificationFailureException extends SshClientException {

	private static final long serialVersionUID = 9154493284366332342L;

	private String server, username;

	String hostkeyChecked;

	public SshHostkeyVerificationFailureException(String server, String username, String hostkeyChecked) {
		super("The host key presented by the SSH server " + username + "@" + server + " is not trusted.");
		this.server = server;
		this.username = username;
		this.hostkeyChecked = hostkeyChecked;
	}

	public SshHostkeyVerificationFailureException(String server, String username, String msg, String hostkeyChecked, Throwable cause) {
		// Appends the login to the given text, e.g. msg "Key changed", user "admin", server "h1"
		// gives "Key changed. [admin@h1]".
		super(msg+". ["+username+"@"+server+"]");
		initCause(cause);
		this.hostkeyChecked = hostkeyChecked;
		this.server = server;
		this.username = username;
	}

	public String getHostkeyChecked() {
		return hostkeyChecked;
	}

	public String getUsername() {
		return username;
	}

	public String getServer() {
		return server;
	}
	


}

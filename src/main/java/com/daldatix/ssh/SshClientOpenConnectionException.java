/*
 * SshClientException subtype that records the server and port a connection attempt concerned,
 * along with a message and an optional cause.
 */
package com.daldatix.ssh;

public class SshClientOpenConnectionException extends SshClientException {
	
	
    /**
     * Kept as the given string, not as a resolved address.
     */
    private final String server;
    private final int port;
	
	public SshClientOpenConnectionException(String message, String server, int port, Throwable cause) {
		super(message, cause);
        this.server = server;
        this.port = port;
	}
	
	
	public SshClientOpenConnectionException(String message, String server, int port) {
		// Delegates to the full constructor with a null cause.
		this(message, server, port, null);
	}

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }
}

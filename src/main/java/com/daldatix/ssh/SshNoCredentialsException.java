/*
 * Checked SSH error raised when no credentials exist.
 */
package com.daldatix.ssh;

public class SshNoCredentialsException extends SshClientException {

    public SshNoCredentialsException() {
        super("No SSH credentials are defined");
    }
}

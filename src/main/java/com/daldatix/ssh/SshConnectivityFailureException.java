/*
 * IOException for failed access to an SSH server, as opposed to SshClientException; the first
 * constructor formats the target as host:port and keeps the cause.
 */
package com.daldatix.ssh;

import java.io.IOException;

public class SshConnectivityFailureException extends IOException {

    private static final long serialVersionUID = -6595100078362854430L;

    public SshConnectivityFailureException(String hostIp, int port, Throwable t) {
        super("Unknown error when attempting to access SSH server at " + hostIp + ":" + port + ".", t);
    }

    public SshConnectivityFailureException(String msg) {
        super(msg);
    }

}

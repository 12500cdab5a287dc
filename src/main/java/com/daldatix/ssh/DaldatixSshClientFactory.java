/*
 * Builds a new DaldatixSshClient for each call; the client opens no connection until connect() or
 * getServerVersion() runs.
 */
package com.daldatix.ssh;

import java.net.InetAddress;

/**
 * SshClientFactory that creates DaldatixSshClient instances
 */
public class DaldatixSshClientFactory implements SshClientFactory {
    @Override
    public SshClient makeClient(InetAddress hostAddress, int port, SshClientConfiguration sshClientConfiguration) {
        return new DaldatixSshClient(hostAddress, port, sshClientConfiguration);
    }
}

/*
 * Builds an SshClient for one address, port and configuration; PortConnectionManager calls it to
 * create pooled clients.
 */
package com.daldatix.ssh;

import java.net.InetAddress;

public interface SshClientFactory {

	SshClient makeClient(InetAddress hostAddress, int port, SshClientConfiguration clientConfiguration) throws SshClientException;

}

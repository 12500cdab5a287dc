package com.daldatix.ssh;

import com.daldatix.ssh.utils.Credentials;

import java.net.InetAddress;
import java.util.List;

public interface SshConfig {
	
	/**
	 * SSH Server's IP
	 */
    InetAddress getServerIp();

	/**
	 * Base SSH port of the server
	 */
	Integer getBaseSshPort();

	/**
	 * Connection timeout
	 */	
    long getConnectionTimeout();
    
    /**
     * Host keys accepted from the server during connection.
     */
    List<String> getAllowedHostKeys();

    List<Credentials> getCredentials();

	FileTransferProtocol getFileTransferProtocol();

}

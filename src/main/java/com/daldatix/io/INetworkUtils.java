package com.daldatix.io;

import com.daldatix.time.TimeSpan;

import java.net.InetAddress;
import java.net.SocketImpl;

/**
 * Network reachability checks for a host port, direct or through a proxy connection.
 */
public interface INetworkUtils {
	/**
	 * Checks if the given port is open on the destination.
	 * 
	 * @param hostAddress the address of the host
	 * @param timeout the timeout until a connection is established
	 * @param hostPort the port on the host
	 * @return true if the port is open, false if it is closed.
	 */
	public boolean isPortOpen(InetAddress hostAddress, TimeSpan timeout, int hostPort);
	
	/**
	 * Throws ProxyRelatedIssueException when the check fails for proxy reasons rather than
	 * reporting the port as closed.
	 */
	boolean isPortOpenViaProxy(String hostConnectionString, int hostPort, SocketImpl shellSocket) throws ProxyRelatedIssueException;
}

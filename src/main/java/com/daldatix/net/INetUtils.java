package com.daldatix.net;

import java.net.InetAddress;

/**
 * This interface allows operations such as checking if hosts are reachable for various types of IP addresses.
 *
 */
public interface INetUtils {
	/**
	 * Checks the state of a host, regardless of the IP type (v4 or v6)
	 * 
	 * @param address The address to check. Can be either IPv4 or IPv6 (although this is dependent on the underlying OS)
	 * @param timeoutMillis The number of milliseconds to try and reach the host before giving up. Must not be negative.
	 * @return A boolean representing whether the host can be reached using this logic
	 */
	public boolean isHostReachable(final String address, final long timeoutMillis);
	
	/**
	 * Checks the state of a host, regardless of the IP type (v4 or v6).
	 * 
	 * @param address The address to check. Can be either IPv4 or IPv6 (although this is dependent on the underlying OS)
	 * @param timeoutMillis The number of milliseconds to try and reach the host before giving up. Must not be negative.
	 * @return A boolean representing whether the host can be reached using this logic
	 */
	public boolean isHostReachable(final InetAddress address, final long timeoutMillis);
}

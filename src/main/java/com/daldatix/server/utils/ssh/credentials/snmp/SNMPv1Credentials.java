package com.daldatix.server.utils.ssh.credentials.snmp;

import com.daldatix.server.utils.ssh.credentials.SNMPCredentials;

/**
 * Defaults are 3 retries and a 500 ms timeout per request; both can be changed after construction.
 */
public class SNMPv1Credentials implements SNMPCredentials {

	/**
	 * The snmp version string
	 */
	public final static String VERSION = "1";

	/**
	 * The retries for snmp version 1
	 */
	private int retries = 3;

	/**
	 * The timeout in milliseconds of the snmp version 1 request
	 */
	private long timeout = 500;

	/**
	 * The read community
	 */
	private final String readCommunity;

	/**
	 * The write community
	 */
	private final String writeCommunity;

	/**
	 * Constructor for the {@link SNMPv1Credentials} class
	 * 
	 * @param readCommunity
	 *            The read community
	 * @param writeCommunity
	 *            The write community
	 */
	public SNMPv1Credentials(String readCommunity, String writeCommunity) {
		// Communities are stored as given, with no null or empty check.
		this.readCommunity = readCommunity;
		this.writeCommunity = writeCommunity;
	}

	/**
	 * In case there is no username field use the readCommunity here.
	 * 
	 * @return username
	 */
	public String getUsername() {
		// Returns the read community, so callers that need a username get the community string for
		// SNMPv1.
		return readCommunity;
	}

	/**
	 * Get the read community for the SNMPv1 connection
	 * 
	 * @return read community
	 */
	public String getReadCommunity() {
		return readCommunity;
	}

	/**
	 * Get the write community
	 * 
	 * @return write community
	 */
	public String getWriteCommunity() {
		return writeCommunity;
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	@Override
	public void setRetries(int retries) {
		this.retries = retries;
	}

	@Override
	public void setTimeOut(long timeout) {
		this.timeout = timeout;
	}

	@Override
	public int getRetries() {
		return retries;
	}

	@Override
	public long getTimeOut() {
		return timeout;
	}
}

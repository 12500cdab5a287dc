package com.daldatix.server.utils.ssh.credentials.snmp;

/**
 * Inherits communities, username, retries and timeout from SNMPv1Credentials; only the version
 * string differs.
 */
public class SNMPv2cCredentials extends SNMPv1Credentials {

	/**
	 * SNMP v2c version string
	 */
	public final static String VERSION = "2c";

	/**
	 * Constructor for the SNMPv2c credentials
	 * 
	 * @param readCommunity
	 *            read community
	 * @param writeCommunity
	 *            write community
	 */
	public SNMPv2cCredentials(String readCommunity, String writeCommunity) {
		super(readCommunity, writeCommunity);
	}

	/**
	 * Must be overridden because the VERSION field is static, and the inherited getVersion would
	 * still return "1".
	 */
	@Override
	public String getVersion() {
		return VERSION;
	}
}

package com.daldatix.server.utils.ssh.credentials;

/**
 * 
 *         The interface between SNMP version specific credentials
 * 
 */
public interface SNMPCredentials {

	/**
	 * Return the version, v1, v2c or v3
	 * 
	 * @return snmp version
	 */
	String getVersion();

	/**
	 * Set the retries count for the SNMP connection
	 * 
	 * @param retries
	 */
	void setRetries(int retries);

	/**
	 * Set the timeout for SNMP connection
	 * 
	 * @param timeout
	 */
	void setTimeOut(long timeout);

	/**
	 * Get the retries count
	 * 
	 * @return int retries count
	 */
	int getRetries();

	/**
	 * Get the timeout
	 * 
	 * @return long timeout
	 */
	long getTimeOut();
}

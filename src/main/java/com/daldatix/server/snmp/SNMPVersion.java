package com.daldatix.server.snmp;

/**
 * The SNMP protocol versions a session can be opened with.
 */
public enum SNMPVersion {
	
	/**
	 * SNMPv1 version
	 */
	VERSION_1,
	
	/**
	 * SNMPv2c version
	 */
	VERSION_2C,
	
	/**
	 * SNMPv3 version
	 */
	VERSION_3
}

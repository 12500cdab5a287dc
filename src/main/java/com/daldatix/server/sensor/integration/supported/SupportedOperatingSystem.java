/*
 * Enumerates operating systems, each with a display string and flags marking it as a workstation
 * system, a server system or both; SupportedOperatingSystemVersion filters its versions on these
 * flags.
 */
package com.daldatix.server.sensor.integration.supported;

public enum SupportedOperatingSystem {
	
	/**
	 * Only UNKNOWN sets both flags, so its versions appear in both filtered lists.
	 */
	UNKNOWN("Unknown", true, true),
	WINDOWS_XP("WindowsXP", true, false),
	WINDOWS_VISTA("WindowsVista", true, false),
	WINDOWS_7("Windows7", true, false),
	WINDOWS_SERVER_2003("WindowsServer2003", false, true), 
	WINDOWS_SERVER_2008("WindowsServer2008", false, true);
	
	String value;
	
	boolean forAWorkstation;
	boolean forAServer;
	
	SupportedOperatingSystem() {}
	
	SupportedOperatingSystem(String value, boolean forAWorkstation, boolean forAServer) {
		this.value = value;
		this.forAWorkstation = forAWorkstation;
		this.forAServer = forAServer;
	}

	public String getValue() {
		return value;
	}

	public boolean isForAWorkstation() {
		return forAWorkstation;
	}

	public boolean isForAServer() {
		return forAServer;
	}
	
}

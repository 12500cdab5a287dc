/*
 * Lists Windows versions down to service-pack level, each tied to a SupportedOperatingSystem, and
 * builds the workstation and server subsets of them on demand. Each getter walks values() in
 * declaration order and keeps the versions whose system has the matching flag. It caches the
 * resulting array in a static volatile field, so later calls return it without rebuilding.
 */
package com.daldatix.server.sensor.integration.supported;

import java.util.Vector;

public enum SupportedOperatingSystemVersion {
	
	/**
	 * UNKNOWN maps to the system flagged for both workstation and server, so it is the first entry
	 * in both filtered arrays.
	 */
	UNKNOWN("Unknown", SupportedOperatingSystem.UNKNOWN),
	WINDOWS_XP_SP0("Windows XP without a Service Pack", SupportedOperatingSystem.WINDOWS_XP),
	WINDOWS_XP_SP1("Windows XP with Service Pack 1", SupportedOperatingSystem.WINDOWS_XP),
	WINDOWS_XP_SP2("Windows XP with Service Pack 2", SupportedOperatingSystem.WINDOWS_XP),
	WINDOWS_XP_SP3("Windows XP with Service Pack 3", SupportedOperatingSystem.WINDOWS_XP),
	WINDOWS_VISTA_SP0("Windows Vista without a Service Pack", SupportedOperatingSystem.WINDOWS_VISTA),
	WINDOWS_VISTA_SP1("Windows Vista with Service Pack 1", SupportedOperatingSystem.WINDOWS_VISTA),
	WINDOWS_VISTA_SP2("Windows Vista with Service Pack 2", SupportedOperatingSystem.WINDOWS_VISTA),
	WINDOWS_7_SP0("Windows 7 without a Service Pack", SupportedOperatingSystem.WINDOWS_7),
	WINDOWS_SERVER_2003_SP0("Windows Server 2003 without a Service Pack", SupportedOperatingSystem.WINDOWS_SERVER_2003),
	WINDOWS_SERVER_2003_SP1("Windows Server 2003 with Service Pack 1", SupportedOperatingSystem.WINDOWS_SERVER_2003),
	WINDOWS_SERVER_2003_SP2("Windows Server 2003 with Service Pack 2", SupportedOperatingSystem.WINDOWS_SERVER_2003),
	WINDOWS_SERVER_2008_SP0("Windows Server 2008 without a Service Pack", SupportedOperatingSystem.WINDOWS_SERVER_2008),
	WINDOWS_SERVER_2008_SP1("Windows Server 2008 with Service Pack 1", SupportedOperatingSystem.WINDOWS_SERVER_2008),
	WINDOWS_SERVER_2008_SP2("Windows Server 2008 with Service Pack 2", SupportedOperatingSystem.WINDOWS_SERVER_2008);
	
	/**
	 * Null until the first call of the matching getter fills it.
	 */
	public static volatile SupportedOperatingSystemVersion[] workstationOsVersCache = null;
	public static volatile SupportedOperatingSystemVersion[] serverOsVersCache = null;
	
	String friendlyName;
	SupportedOperatingSystem system;
	
	SupportedOperatingSystemVersion() {}
	
	SupportedOperatingSystemVersion(String friendlyName, SupportedOperatingSystem system) {
		this.friendlyName = friendlyName;
		this.system = system;
	}
	
	/**
	 * Tracing the constants gives nine entries: UNKNOWN, four XP, three Vista and Windows 7 SP0.
	 * Callers receive the cached array itself, not a copy, so every caller shares one instance.
	 */
	public static SupportedOperatingSystemVersion[] getWorkstationOsVers() {
		// Threads arriving together before the cache is set may each build an array; all hold the
		// same constants in the same order, and the last write stays.
		if(null == workstationOsVersCache) {
			Vector<SupportedOperatingSystemVersion> responseVector = new Vector<SupportedOperatingSystemVersion>();
			for(SupportedOperatingSystemVersion osVer : SupportedOperatingSystemVersion.values()) {
				if(osVer.getSystem().isForAWorkstation()) {
					responseVector.add(osVer);
				}
			}
			// Sizing the array to the vector lets toArray fill it in place rather than allocate a
			// new one.
			SupportedOperatingSystemVersion[] versions = new SupportedOperatingSystemVersion[responseVector.size()];
			responseVector.toArray(versions);
			// Published only once filled, so another caller never sees an array still holding nulls.
			workstationOsVersCache = versions;
		}
		return workstationOsVersCache;
	}
	
	/**
	 * Yields seven entries: UNKNOWN and the three service-pack levels each of Server 2003 and
	 * Server 2008.
	 */
	public static SupportedOperatingSystemVersion[] getServerOsVers() {
		if(null == serverOsVersCache) {
			Vector<SupportedOperatingSystemVersion> responseVector = new Vector<SupportedOperatingSystemVersion>();
			for(SupportedOperatingSystemVersion osVer : SupportedOperatingSystemVersion.values()) {
				if(osVer.getSystem().isForAServer()) {
					responseVector.add(osVer);
				}
			}
			SupportedOperatingSystemVersion[] versions = new SupportedOperatingSystemVersion[responseVector.size()];
			responseVector.toArray(versions);
			// Published only once filled, so another caller never sees an array still holding nulls.
			serverOsVersCache = versions;
		}
		return serverOsVersCache;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public SupportedOperatingSystem getSystem() {
		return system;
	}
	
}

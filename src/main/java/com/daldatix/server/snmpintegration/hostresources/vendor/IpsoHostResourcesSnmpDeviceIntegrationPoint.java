/*
 * Overrides only the CPU reading with one integer value from a fixed address. Storage, memory and
 * the date come from the parent.
 */
package com.daldatix.server.snmpintegration.hostresources.vendor;

import com.daldatix.server.snmp.SNMPCredentials;
import com.daldatix.server.snmp.SNMPException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpsoHostResourcesSnmpDeviceIntegrationPoint extends DefaultHostResourcesSnmpDeviceIntegrationPoint {

	private static final Logger logger = LoggerFactory.getLogger(IpsoHostResourcesSnmpDeviceIntegrationPoint.class);

	public IpsoHostResourcesSnmpDeviceIntegrationPoint(String hostAddress, int snmpPort, SNMPCredentials credentials) throws SNMPException {
		super(hostAddress, snmpPort, credentials);
	}

	final String CpuOid = "1.3.6.1.2.1.25.3.3.1.2.1.0"; // Ipso

	@Override
	public Integer getCpuUsage() {
		Integer measurement = null;
		try {
			// A single getInteger call; unlike the parent, there is no retry as a long and no
			// other addresses are tried.
			measurement = session.getInteger(CpuOid);
		} catch (SNMPException e) {
		}
		return measurement;
	}
}

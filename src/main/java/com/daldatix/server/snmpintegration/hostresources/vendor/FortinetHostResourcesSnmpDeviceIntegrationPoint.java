/*
 * Reads CPU and memory from fixed vendor scalar values rather than the parent's probe list and
 * storage table. Each override catches SNMPException and returns null, so a caller cannot tell a
 * failed read from a missing value. The system date and storage units still come from the parent.
 */
package com.daldatix.server.snmpintegration.hostresources.vendor;

import com.daldatix.server.snmp.SNMPCredentials;
import com.daldatix.server.snmp.SNMPException;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FortinetHostResourcesSnmpDeviceIntegrationPoint extends DefaultHostResourcesSnmpDeviceIntegrationPoint {

	private static final Logger logger = LoggerFactory.getLogger(FortinetHostResourcesSnmpDeviceIntegrationPoint.class);

	public FortinetHostResourcesSnmpDeviceIntegrationPoint(String hostAddress, int snmpPort, SNMPCredentials credentials) throws SNMPException {
		super(hostAddress, snmpPort, credentials);
	}

	final String CpuOid = "1.3.6.1.4.1.12356.101.4.1.3.0"; // "fgSysCpuUsage"
	final String MemInUse1to100 = "1.3.6.1.4.1.12356.101.4.1.4.0"; // fgSysMemUsage
	final String MemCpacity = "1.3.6.1.4.1.12356.101.4.1.5.0";// fgSysMemCapacity

	@Override
	public Integer getCpuUsage() {

		Integer measurement = null;
		try {
			// The long reading is narrowed to int. Unlike the parent's method, there is no
			// fallback to other values.
			measurement = session.getLong(CpuOid).intValue();
		} catch (SNMPException e) {
		}
		return measurement;
	}

	@Override
	public BigInteger getOsMemoryTotal() {

		BigInteger measurement = null;
		try {
			// The capacity is narrowed to int before it is wrapped in a BigInteger.
			measurement = BigInteger.valueOf(session.getLong(MemCpacity).intValue());
		} catch (SNMPException e) {
		}
		return measurement;
	}

	@Override
	public BigInteger getOsMemoryInUse() { // memory capacity times usage percentage

		// Both values are read inside the same try block, so a failure on either one leaves the
		// result null.
		BigInteger measurement = null;
		try {
			// Multiplied before dividing by 100 to keep precision: capacity 2000 at 45 percent
			// gives 2000 * 45 / 100 = 900. The product is a long, so large capacities do not overflow.
			measurement = BigInteger.valueOf( (session.getLong(MemCpacity) * session.getLong(MemInUse1to100))/100);

		} catch (SNMPException e) {
		}
		return measurement;
	}

}

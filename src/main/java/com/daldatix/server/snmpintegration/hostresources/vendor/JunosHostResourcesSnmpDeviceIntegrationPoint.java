package com.daldatix.server.snmpintegration.hostresources.vendor;

import com.daldatix.server.snmp.SNMPCredentials;
import com.daldatix.server.snmp.SNMPException;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @See {@link DefaultHostResourcesSnmpDeviceIntegrationPoint}
 *
 */
public class JunosHostResourcesSnmpDeviceIntegrationPoint extends DefaultHostResourcesSnmpDeviceIntegrationPoint {

	private final static Logger logger = LoggerFactory.getLogger(JunosHostResourcesSnmpDeviceIntegrationPoint.class);

	/**
	 * Constructor for the {@link JunosHostResourcesSnmpDeviceIntegrationPoint}
	 */
	public JunosHostResourcesSnmpDeviceIntegrationPoint(String hostAddress, int snmpPort, SNMPCredentials credentials) throws SNMPException {
		super(hostAddress, snmpPort, credentials);
	}

	// juniper specific oids:
	final String masterCpuOid = "1.3.6.1.4.1.2636.3.1.13.1.8.9.1.0.0";
	/**
	 * The slave OIDs differ from the master ones only in the index before the trailing "0.0"; each
	 * getter tries the master first and falls back to the slave.
	 */
	final String slaveCpuOid = "1.3.6.1.4.1.2636.3.1.13.1.8.9.2.0.0";

	final String masterMemInUse = "1.3.6.1.4.1.2636.3.1.13.1.11.9.1.0.0";
	final String slaveMemInUse = "1.3.6.1.4.1.2636.3.1.13.1.11.9.2.0.0";

	final String masterMemory = "1.3.6.1.4.1.2636.3.1.13.1.15.9.1.0.0";
	final String slaveMemory = "1.3.6.1.4.1.2636.3.1.13.1.15.9.2.0.0";

	/**
	 * Handle the junos specific cpu oids
	 */
	@Override
	public Integer getCpuUsage() {

		// check the specific oid
		Integer measurement = null;

		try {
			measurement = session.getLong(masterCpuOid).intValue();
			return measurement;
		} catch (SNMPException e) {

			try {
				// Reached only when the master read throws; if the slave read also throws, null is
				// returned and no error is logged.
				measurement = session.getLong(slaveCpuOid).intValue();
				return measurement;
			} catch (SNMPException e1) {

			}
		}

		return measurement;
	}

	/**
	 * Handle the junos specific mem total oids
	 */
	@Override
	public BigInteger getOsMemoryTotal() {

		// check the specific oid
		BigInteger measurement = null;

		try {
			// Read with getInteger, while CPU and memory in use are read with getLong.
			measurement = BigInteger.valueOf(session.getInteger(masterMemory).intValue());
			return measurement;
		} catch (SNMPException e) {

			try {
				measurement = BigInteger.valueOf(session.getInteger(slaveMemory).intValue());
				return measurement;
			} catch (SNMPException e1) {

			}
		}

		return measurement;
	}

	/**
	 * Handle the junos specific mem in use oids
	 */
	@Override
	public BigInteger getOsMemoryInUse() {

		// check the specific oid
		BigInteger measurement = null;

		try {
			// jnxOperatingBuffer is a utilization %, so it is applied to the memory size (MB) of
			// the same routing engine, giving MB in use like getOsMemoryTotal.
			measurement = BigInteger.valueOf(session.getInteger(masterMemory) * session.getLong(masterMemInUse) / 100);
			return measurement;
		} catch (SNMPException e) {

			try {
				measurement = BigInteger.valueOf(session.getInteger(slaveMemory) * session.getLong(slaveMemInUse) / 100);
				return measurement;
			} catch (SNMPException e1) {

			}
		}

		return measurement;
	}

}

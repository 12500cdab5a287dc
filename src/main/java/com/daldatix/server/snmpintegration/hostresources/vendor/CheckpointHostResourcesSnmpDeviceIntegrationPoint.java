/*
 * Computes CPU usage as the average of per-processor usage rows from a vendor multi-processor
 * table, instead of the parent's list of single-value probes. Storage, memory and system date come
 * unchanged from the parent class.
 */
package com.daldatix.server.snmpintegration.hostresources.vendor;

import com.daldatix.server.snmp.SNMPCredentials;
import com.daldatix.server.snmp.SNMPException;
import com.daldatix.server.snmp.SNMPTable;
import com.daldatix.server.snmp.SNMPValue;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckpointHostResourcesSnmpDeviceIntegrationPoint extends DefaultHostResourcesSnmpDeviceIntegrationPoint {

	private static final Logger logger = LoggerFactory.getLogger(CheckpointHostResourcesSnmpDeviceIntegrationPoint.class);

	public static final String MULTI_PROC_USAGE = "5";
	public final static String MULTI_PROC_INDEX = "1";

	public CheckpointHostResourcesSnmpDeviceIntegrationPoint(String hostAddress, int snmpPort, SNMPCredentials credentials) throws SNMPException {
		super(hostAddress, snmpPort, credentials);
	}

	final String CpuOid = "1.3.6.1.4.1.2620.1.6.7.5.1"; // multiProcEntry: on CP appliances, grab an array of cpu-usage, and calculate avg usage

	@Override
	public Integer getCpuUsage() {
		// Starts as an empty table so that table.size() below stays valid when getTable throws and
		// no result is assigned.
		SNMPTable table = new SNMPTable();
		int cpuUsageSum = 0;

		try {
			table = session.getTable(CpuOid, new String[] { MULTI_PROC_INDEX, MULTI_PROC_USAGE });
			for (Map<String, SNMPValue> row : table.getRows()) {
				cpuUsageSum += row.get(MULTI_PROC_USAGE).toInteger();
			}

		} catch (SNMPException ex) {
			// no CPU table available
		}
		// Returns null both when the table has no rows and when the read failed.
		if (table.size() == 0) {
			return null;
		}
		// Integer division truncates: rows of 10, 20 and 25 sum to 55, and 55 / 3 gives 18.
		return cpuUsageSum / table.size(); // avg
	}
}

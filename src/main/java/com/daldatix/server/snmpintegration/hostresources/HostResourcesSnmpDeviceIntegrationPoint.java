package com.daldatix.server.snmpintegration.hostresources;

import com.daldatix.server.snmpintegration.StorageUnit;

import java.math.BigInteger;

import org.joda.time.DateTime;

/**
 * Reads clock, storage, CPU and memory figures from a device; null return values are used to mean
 * the figure was not available.
 */
public interface HostResourcesSnmpDeviceIntegrationPoint {

	public DateTime getSystemDate();

	/**
	 * Get the storage units of the device.
	 * 
	 * @return storage units
	 */
	public abstract StorageUnit[] getStorageUnits();

	/**
	 * Get CPU usage
	 * 
	 * @return CPU usage %
	 */
	public abstract Integer getCpuUsage();

	/**
	 * This method takes the object returned by getStorageUnits() and counts only the storage-units that have type = ram.
	 * 
	 * @return total memory from only memory units
	 */
	public abstract BigInteger getOsMemoryTotal();

	/**
	 * This method takes the object returned by getStorageUnits() and counts only the storage-units that have type = ram.
	 * 
	 * @return used memory from only memory units
	 */
	public abstract BigInteger getOsMemoryInUse();

}

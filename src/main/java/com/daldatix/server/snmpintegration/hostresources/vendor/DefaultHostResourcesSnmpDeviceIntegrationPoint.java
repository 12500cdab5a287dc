package com.daldatix.server.snmpintegration.hostresources.vendor;

import com.daldatix.server.snmp.SNMPCredentials;
import com.daldatix.server.snmp.SNMPException;
import com.daldatix.server.snmp.SNMPTable;
import com.daldatix.server.snmp.SNMPValue;
import com.daldatix.server.snmpintegration.GlobalSnmpDeviceIntegrationPoint;
import com.daldatix.server.snmpintegration.StorageUnit;
import com.daldatix.server.snmpintegration.StorageUnit.StorageType;
import com.daldatix.server.snmpintegration.hostresources.HostResourcesSnmpDeviceIntegrationPoint;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default host-resources reader; vendor subclasses override only the figures their devices report
 * differently.
 */
public class DefaultHostResourcesSnmpDeviceIntegrationPoint extends GlobalSnmpDeviceIntegrationPoint implements HostResourcesSnmpDeviceIntegrationPoint {

	private static final Logger logger = LoggerFactory.getLogger(DefaultHostResourcesSnmpDeviceIntegrationPoint.class);

	private static final String HR_STORAGE_INDEX = "1";
	private static final String HR_STORAGE_TYPE = "2";
	private static final String HR_STORAGE_DESCR = "3";
	private static final String HR_STORAGE_SIZE = "5";
	private static final String HR_STORAGE_USED = "6";
	private static final String UCD_CPU_IDLE = "1.3.6.1.4.1.2021.11.11.0";

	public DefaultHostResourcesSnmpDeviceIntegrationPoint(String hostAddress, int snmpPort, SNMPCredentials credentials) throws SNMPException {
		super(hostAddress, snmpPort, credentials);
	}

	@Override
	public DateTime getSystemDate() {
		try {
			SNMPValue value = session.getSingleValue("1.3.6.1.2.1.25.1.2.0");
			if (value != null) {
				String s = value.toString();
				// A value without a colon is taken as not holding a date and is rejected.
				if (!s.contains(":")) {
					throw new SNMPException("Failed reading date from device");
				}
			} else {
				throw new SNMPException("Failed reading date from device");
			}
			byte[] bytes = value.getBytes();
			// A DateAndTime: DateAndTime = OCTET STRING
			// DateAndTime ::= TEXTUAL-CONVENTION
			// DISPLAY-HINT "2d-1d-1d,1d:1d:1d.1d,1a1d
			// STATUS current
			// DESCRIPTION
			// "A date-time specification.
			// field octets contents range
			// ----- ------ -------- -----
			// 1 1-2 year* 0..65536
			// 2 3 month 1..12
			// 3 4 day 1..31
			// 4 5 hour 0..23
			// 5 6 minutes 0..59
			// 6 7 seconds 0..60
			// (use 60 for leap-second)
			// 7 8 deci-seconds 0..9
			// 8 9 direction from UTC '+' / '-'
			// 9 10 hours from UTC* 0..13
			// 10 11 minutes from UTC 0..59
			// *Notes:
			// - the value of year is in network-byte order
			// - daylight saving time in New Zealand is +13

			// For example, Tuesday May 26, 1992 at 1:30:15 PM EDT would be
			// displayed as:
			// 1992-5-26,13:30:15.0,-4:0
			//
			// Note that if only local time is known, then timezone
			// information (fields 8-10) is not present.
			if (bytes.length < 8) {
				String msg = "OctetString is not in DateAndTime syntax";
				logError(msg);
				throw new SNMPException(msg);
			}
			// The year is two bytes in network order: bytes 0x07 and 0xC8 give 7 * 256 + 200 =
			// 2000.
			int year = (bytes[0] & 0xff) * 256 + (bytes[1] & 0xff);
			int month = bytes[2] & 0xff;
			int day = bytes[3] & 0xff;
			int hour = bytes[4] & 0xff;
			int minutes = bytes[5] & 0xff;
			int seconds = bytes[6] & 0xff;
			int deciseconds = bytes[7] & 0xff;

			// Bytes 8 to 10 hold the time zone; an 8-byte value has none and is taken as local time.
			DateTimeZone dateTimeZone = DateTimeZone.getDefault();
			if (bytes.length >= 11) {
				char direction = (char) bytes[8];
				int utcOffset = bytes[9] & 0xff;
				int utcOffsetMinutes = bytes[10] & 0xff;

				// A '-' offset of 4 hours gives -4; the minutes are passed unsigned.
				int hourOffset = direction == '+' ? utcOffset : -utcOffset;
				dateTimeZone = DateTimeZone.forOffsetHoursMinutes(hourOffset, utcOffsetMinutes);
			}

			// Deci-seconds are turned into milliseconds: 7 becomes 700.
			return new DateTime(year, month, day, hour, minutes, seconds, deciseconds * 100, dateTimeZone);
		} catch (SNMPException e) {
			// SNMP failures leave as an unchecked exception here, unlike the other getters, which
			// return null.
			throw new RuntimeException("Error in retrieving hr system date.", e);
		}
	}

	@Override
	public StorageUnit[] getStorageUnits() {
		try {
			SNMPTable result = session.getTable("1.3.6.1.2.1.25.2.3.1", new String[] { HR_STORAGE_INDEX, HR_STORAGE_TYPE, HR_STORAGE_DESCR, HR_STORAGE_SIZE, HR_STORAGE_USED });

			List<StorageUnit> storageUnits = new ArrayList<StorageUnit>();

			for (Map<String, SNMPValue> map : result.getRows()) {
				String storageDesc = map.get(HR_STORAGE_DESCR).toString();
				String storageSize = map.get(HR_STORAGE_SIZE).toString();
				String storageUsed = map.get(HR_STORAGE_USED).toString();
				String storageTypeStr = map.get(HR_STORAGE_TYPE).toString();

				// Type OIDs not listed below stay Other, so CompactDisc and RamDisk are never
				// assigned here.
				StorageType storageType = StorageType.Other;

				switch (storageTypeStr) {
				case "1.3.6.1.2.1.25.2.1.1":
					storageType = StorageType.Other;
					break;
				case "1.3.6.1.2.1.25.2.1.2":
					storageType = StorageType.Ram;
					break;
				case "1.3.6.1.2.1.25.2.1.3":
					storageType = StorageType.VirtualMemory;
					break;
				case "1.3.6.1.2.1.25.2.1.4":
					storageType = StorageType.FixedDisk;
					break;
				case "1.3.6.1.2.1.25.2.1.5":
					storageType = StorageType.RemovableDisk;
					break;
				case "1.3.6.1.2.1.25.2.1.6":
					storageType = StorageType.FloppyDisk;
					break;
				}

				// Size and used values must be plain decimal text, or the BigInteger constructor
				// throws NumberFormatException.
				StorageUnit storageUnit = new StorageUnit(storageDesc, new BigInteger(storageSize), new BigInteger(storageUsed), storageType);
				storageUnits.add(storageUnit);
			}

			return storageUnits.toArray(new StorageUnit[storageUnits.size()]);
		} catch (SNMPException e) {
			logError(e, "Error in retrieving storage unit values.");
		}

		// Reached only after an SNMP failure; an empty table gives an empty array, not null.
		return null;
	}

	@Override
	public Integer getCpuUsage() {
		Integer measurement = null;

		// Tried in order and the first readable value wins, so the order sets priority between
		// vendors.
		String[] knownCpuOids = new String[] {

				"1.3.6.1.4.1.9.2.1.57.0", // Cisco
				"1.3.6.1.4.1.12356.101.4.1.3.0", // Fortigate
				"1.3.6.1.4.1.2636.3.39.1.17.18.1.1.1.1.3", // Juniper
				"1.3.6.1.2.1.25.3.3.1.2.768",
				"1.3.6.1.2.1.25.3.3.1.2.1",
				"1.3.6.1.2.1.25.3.3.1.2", // host-resources mib
				"1.3.6.1.4.1.2334.2.1.5.28",
				"1.3.6.1.4.1.8741.1.3.1.3.0",
				UCD_CPU_IDLE, // ucd-snmp ssCpuIdle: the idle %, turned into usage below
				"1.3.6.1.4.1.10734.3.3.2.5.4.1.0",
				"1.3.6.1.4.1.89.35.1.112.0"
		};

		for (String possibleCpuOid : knownCpuOids) {
			try {
				measurement = session.getInteger(possibleCpuOid);
				if (measurement != null) {
					measurement = UCD_CPU_IDLE.equals(possibleCpuOid) ? 100 - measurement : measurement;
					break;
				}
			} catch (SNMPException ex) {
				// not readable as an integer, will try as a long below.
			}

			try {
				// A null from getLong would throw NullPointerException here, not SNMPException,
				// and end the search.
				measurement = session.getLong(possibleCpuOid).intValue();
				measurement = UCD_CPU_IDLE.equals(possibleCpuOid) ? 100 - measurement : measurement;
				// Any value read as a long ends the search, even one that is not a usage
				// percentage.
				break;
			} catch (SNMPException ex) {
				// continue to next OID
			}
		}

		return measurement;
	}

	/**
	 * Sums the sizes of the RAM storage units; falls back to hrMemorySize when none are found.
	 * 
	 * Oid: 1.3.6.1.2.1.25.2.2.0
	 * 
	 * @return Real memory total size
	 */
	@Override
	public BigInteger getOsMemoryTotal() {
		try {
			StorageUnit[] storage = getStorageUnits();
			BigInteger totalRam = BigInteger.ZERO;
			if (null != storage) {
				for (StorageUnit unit : storage) {
					if (unit.getStorageType() == StorageType.Ram) {
						totalRam = totalRam.add(unit.getHrStorageSize());
					}
				}
			}
			// fall-back to hrMemorySize when no RAM storage units were found
			if (!totalRam.equals(BigInteger.ZERO)) {
				return totalRam;
			} else {
				Integer totalMem = session.getInteger("1.3.6.1.2.1.25.2.2.0");
				// getInteger never gives null: a missing hrMemorySize throws SNMPException, and null
				// is returned below.
				return BigInteger.valueOf(totalMem.intValue());
			}
		} catch (SNMPException e) {
			logError(e, "Error in retrieving total real memory value.");
			return null;
		}
	}

	/**
	 * Sums the used amounts of the RAM storage units; falls back to the sum of the per-process memory
	 * (Oid: 1.3.6.1.2.1.25.5.1.1.2) when none are found.
	 * 
	 * @return Real memory in use
	 */
	@Override
	public BigInteger getOsMemoryInUse() {
		try {
			StorageUnit[] storage = getStorageUnits();
			BigInteger usedRam = BigInteger.ZERO;
			if (null != storage) {
				for (StorageUnit unit : storage) {
					if (unit.getStorageType() == StorageType.Ram) {
						usedRam = usedRam.add(unit.getHrStorageUsed());
					}
				}
			}

			if (!usedRam.equals(BigInteger.ZERO)) {
				return usedRam;
			} else {
				SNMPTable processTable = session.getTable("1.3.6.1.2.1.25.5.1.1", new String[] { "2" });
				// Summed as an int, so a large total can overflow before it is turned into a
				// BigInteger.
				Integer total = 0;
				for (Map<String, SNMPValue> map : processTable.getRows()) {
					total += map.get("2").toInteger();
				}

				return BigInteger.valueOf(total);
			}
		} catch (SNMPException e) {
			logError(e, "Error in retrieving in-use real memory value.");
			return null;
		}
	}

	protected void logError(Throwable ex, String format, Object... args) {
		logger.error(prepareLogMessage(format, args), ex);
	}

	protected void logError(String format, Object... args) {
		logger.error(prepareLogMessage(format, args));
	}

	protected void logError(Throwable ex) {
		// Logs the exception with just the host prefix and an empty message.
		logger.error(prepareLogMessage(""), ex);
	}
}

/*
 * Holds one storage entry as a mutable value: its description, total size, used amount and type.
 * The default host-resources class builds one per row of the storage table, and its memory methods
 * add up the size or used amount of entries whose type is Ram.
 */
package com.daldatix.server.snmpintegration;

import java.math.BigInteger;

public class StorageUnit {	 	
	/**
	 * The default mapping sets the first six constants from the type value. CompactDisc and
	 * RamDisk are never assigned there, so those rows fall to Other.
	 */
	public enum StorageType {	 	
		Other,	 	
		Ram,	 	
		VirtualMemory,	 	
		FixedDisk,	 	
		RemovableDisk,	 	
		FloppyDisk,	 	
		CompactDisc,	 	
		RamDisk
	}
	 	
	/**
	 * Values are stored as given, with no null or range checks. Sizes are BigInteger because they
	 * are parsed from the table's text values.
	 */
	public StorageUnit(String storageDescription, BigInteger hrStorageSize, BigInteger hrStorageUsed, StorageType storageType) {	 	
		this.storageDescription = storageDescription;	 	
		this.hrStorageSize = hrStorageSize;	 	
		this.hrStorageUsed = hrStorageUsed;	 	
		this.storageType = storageType;	 	
	}	 	
	private String storageDescription;	 	
		
	public String getStorageDescription() {	 	
		return storageDescription;	 	
	}	 	
	public void setStorageDescription(String storageDescription) {	 	
		this.storageDescription = storageDescription;	 	
	}	 	
	private BigInteger hrStorageSize;	 	
		
	public BigInteger getHrStorageSize() {	 	
		return hrStorageSize;	 	
	}	 	
	public void setHrStorageSize(BigInteger hrStorageSize) {	 	
		this.hrStorageSize = hrStorageSize;	 	
	}	 	
	private BigInteger hrStorageUsed;	 	
		
	public BigInteger getHrStorageUsed() {	 	
		return hrStorageUsed;	 	
	}	 	
	public void setHrStorageUsed(BigInteger hrStorageUsed) {	 	
		this.hrStorageUsed = hrStorageUsed;	 	
	}	 	
	private StorageType storageType;	 	
		
	public StorageType getStorageType() {	 	
		return storageType;	 	
	}	 	
	public void setStorageType(StorageType type) {	 	
		storageType = type;	 	
	}	 	
}

package com.daldatix.uIds;

/**
 * This structure is designed to hold the metadata of a minimized daldatix UID.
 * It doesn't copy the data provided to it.
 *
 */
public class UIDInfo {
	/**
	 * Only uid may be reassigned after construction.
	 */
	public final String name;
	public String uid;
	
	public UIDInfo(String name, String uid) {
		this.name = name;
		this.uid = uid;
	}
}

package com.daldatix.server.models;

/**
 * Marks an entity as having a name and an id.
 * 
 * 
 */
public interface Named<K> extends Identity<K> {
	
	/**
	 * Short name. getCompleteName gives the fully qualified display form.
	 */
	String getName();
	void setName(String name);

	/**
	 * Get the fully qualified entity name to be used as the display name.
	 */
	String getCompleteName();
}

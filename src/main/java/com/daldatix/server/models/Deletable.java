package com.daldatix.server.models;

/**
 * Marks an entity as deletable
 */
public interface Deletable {

	/**
	 * Whether the entity may currently be deleted.
	 */
	boolean isDeletable();

	/**
	 * Mark whether the entity is marked as deletable.
	 */
	void setIsDeletable(boolean isDeletable);
}

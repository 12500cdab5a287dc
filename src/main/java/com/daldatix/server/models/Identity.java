package com.daldatix.server.models;

import java.io.Serializable;

/**
 * Defines the interface for having an identifier value for the entity.
 * 
 */
public interface Identity<T> extends Serializable {

	/**
	 * Gets or sets the id of the entity.
	 */
	T getId();

	/**
	 * Sets the identifier that getId returns.
	 */
	void setId(T id);
}

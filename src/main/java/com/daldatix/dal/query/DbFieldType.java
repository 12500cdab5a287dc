/*
 * Column kinds a field reports through Field.getType(), UNKNOWN included.
 */
package com.daldatix.dal.query;

public enum DbFieldType
{
	UNKNOWN,
	TEXT,
	BOOLEAN,
	NUMBER,
	DATE_NO_TIMEZONE,
	UUID
}

package com.daldatix.dal.query;

/**
 * How a field is compared with a value; IN and NOT_IN take a collection of values.
 */
public enum Comparator
{
	EQUALS,
	NOT_EQUALS,
	LESS,
	LESS_OR_EQUAL,
	GREATER,
	GREATER_OR_EQUAL,
	IN,
	NOT_IN,
	IS_NULL
}

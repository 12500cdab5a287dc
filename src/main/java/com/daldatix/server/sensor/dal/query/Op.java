package com.daldatix.server.sensor.dal.query;

/**
 * Comparison operators a query applies between a field and the given value or values.
 */
public enum Op {
    /** the value of the field identified is either equal to the value provided */
	EQ,
	/* the value of the field identified is either not equal to the value provided */
	NE,
	/* the value of the field identified is either greater then the value provided */
	GT,
	/* the value of the field identified is either less then the value provided */
	LT,
	/* the value of the field identified is either greater or equal to the value provided */
	GTE,
	/* the value of the field identified is either less or equal to the value provided */
	LTE,
	/* the value of the field identified is contained with the values provided */
	IN
}

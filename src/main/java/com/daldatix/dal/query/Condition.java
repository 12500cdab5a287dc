/*
 * Contract for query conditions; each combinator returns a Condition built from the receiver and
 * its argument.
 */
package com.daldatix.dal.query;

public interface Condition
{
	Condition and( Condition other );

	Condition and( Field< Boolean > other );

	Condition andNot( Condition other );

	Condition andNot( Field< Boolean > other );

	Condition or( Condition other );

	Condition or( Field< Boolean > other );

	Condition not();
}

/*
 * Typed column handle that names a field, reports its type and builds comparison, membership and
 * null-test conditions; two-letter methods sit beside the spelled-out ones, and in accepts a
 * collection or varargs.
 */
package com.daldatix.dal.query;

import java.util.Collection;

public interface Field< T >
{
	String getName();

	DbFieldType getType();

	Condition equal( T value );

	Condition eq( T value );

	Condition notEqual( T value );

	Condition ne( T value );

	Condition lessThan( T value );

	Condition lt( T value );

	Condition lessOrEqual( T value );

	Condition le( T value );

	Condition greaterThan( T value );

	Condition gt( T value );

	Condition greaterOrEqual( T value );

	Condition ge( T value );

	Condition compare( Comparator comparator, T value );

	Condition in( Collection< ? > values );

	Condition in( T... values );

	Condition notIn( T... values );

	Condition isNull();
}

/*
 * Field implementation whose comparison methods each funnel into a new CompareCondition holding
 * this field, the value and a Comparator; isNull instead makes an IsNullCondition. Fields are
 * identified by name alone, so two fields with the same name but different types are equal.
 */
package com.daldatix.dal.query;

import java.util.Arrays;
import java.util.Collection;

public final class SimpleField< T > implements Field< T >
{
	private final String name;
	/**
	 * Not final, unlike name, but nothing here reassigns it after construction.
	 */
	private DbFieldType dbFieldType;

	public SimpleField( String name, DbFieldType dbFieldType )
	{
		this.name = name;
		this.dbFieldType = dbFieldType;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public DbFieldType getType()
	{
		return dbFieldType;
	}

	@Override
	public Condition equal( T value )
	{
		return compare( Comparator.EQUALS, value );
	}

	@Override
	public Condition eq( T value )
	{
		return equal( value );
	}

	@Override
	public Condition notEqual( T value )
	{
		return compare( Comparator.NOT_EQUALS, value );
	}

	@Override
	public Condition ne( T value )
	{
		return notEqual( value );
	}

	@Override
	public Condition lessThan( T value )
	{
		return compare( Comparator.LESS, value );
	}

	@Override
	public Condition lt( T value )
	{
		return lessThan( value );
	}

	@Override
	public Condition lessOrEqual( T value )
	{
		return compare( Comparator.LESS_OR_EQUAL, value );
	}

	@Override
	public Condition le( T value )
	{
		return lessOrEqual( value );
	}

	@Override
	public Condition greaterThan( T value )
	{
		return compare( Comparator.GREATER, value );
	}

	@Override
	public Condition gt( T value )
	{
		return greaterThan( value );
	}

	@Override
	public Condition greaterOrEqual( T value )
	{
		return compare( Comparator.GREATER_OR_EQUAL, value );
	}

	@Override
	public Condition ge( T value )
	{
		return greaterOrEqual( value );
	}

    @Override
    public Condition isNull() {
        return new IsNullCondition(this, Comparator.IS_NULL);
    }

	/**
	 * All six comparison pairs route here; the value is stored as given, null included.
	 */
	@Override
	public final Condition compare( Comparator comparator, T value )
	{
		return new CompareCondition<>( this, value, comparator );
	}

	@Override
	public Condition in( Collection< ? > values )
	{
		// The collection itself becomes the condition value with comparator IN.
		return new CompareCondition<>( this, values, Comparator.IN );
	}

	@Override
	public Condition in( T... values )
	{
		// Arrays.asList gives a fixed-size list backed by the varargs array; in(1, 2) stores the
		// list [1, 2] with IN.
		return new CompareCondition<>( this, Arrays.asList( values ), Comparator.IN );
	}

	@Override
	public Condition notIn( T[] values )
	{
		return new CompareCondition<>( this, Arrays.asList( values ), Comparator.NOT_IN );
	}

	@Override
	public String toString()
	{
		return "SimpleField{" + "name='" + name + '\'' + ", dbFieldType=" + dbFieldType + '}';
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o )
			return true;
		// Exact class check; since the class is final this behaves like instanceof apart from
		// null.
		if( o == null || getClass() != o.getClass() )
			return false;

		SimpleField< ? > that = ( SimpleField< ? > )o;

		// Only the name is compared; dbFieldType is ignored here and in hashCode, keeping the two
		// consistent.
		return name != null ? name.equals( that.name ) : that.name == null;

	}

	@Override
	public int hashCode()
	{
		return name != null ? name.hashCode() : 0;
	}
}

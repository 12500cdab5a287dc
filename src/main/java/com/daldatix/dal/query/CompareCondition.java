/*
 * Immutable record of one comparison: a field, a value and a comparator, plus an optional escape
 * character. SimpleField builds one for each comparison, and for IN or NOT_IN the value is a
 * collection.
 */
package com.daldatix.dal.query;

import com.google.common.base.Objects;

public final class CompareCondition< T > extends AbstractCondition
{
	private final Field< ? > field;
	private final T value;
	private final Comparator comparator;
	/**
	 * Null when the three-argument constructor is used; equals and hashCode still include it.
	 */
	private final Character escape;

	public CompareCondition( Field< ? > field, T value, Comparator comparator )
	{
		this( field, value, comparator, null );
	}

	public CompareCondition( Field< ? > field, T value, Comparator comparator, Character escape )
	{
		this.field = field;
		this.value = value;
		this.comparator = comparator;
		this.escape = escape;
	}

	public Field< ? > getField()
	{
		return field;
	}

	public Comparator getComparator()
	{
		return comparator;
	}

	public Character getEscape()
	{
		return escape;
	}

	public T getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return "CompareCondition{" + "field=" + field + ", value=" + value + ", comparator=" + comparator + ", escape=" + escape + "} ";
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o )
			return true;
		// Any CompareCondition qualifies whatever its type argument, since only the four fields
		// decide equality.
		if( o == null || ( !( o instanceof CompareCondition ) ) )
			return false;

		CompareCondition that = ( CompareCondition )o;

		// Objects.equal treats two nulls as equal, so conditions with null values or no escape can
		// still match; field equality follows the field's own equals, which for SimpleField is the
		// name alone.
		return Objects.equal( field, that.field ) && Objects.equal( value, that.value )
				&& Objects.equal( comparator, that.comparator )
				&& Objects.equal( escape, that.escape );
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode( field, value, comparator, escape );
	}
}

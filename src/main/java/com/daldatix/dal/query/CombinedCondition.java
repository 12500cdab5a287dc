/*
 * Holds one operator and the conditions it joins as a value. The conditions are copied into a new
 * list, and equality and hashing cover the operator and that list in order.
 */
package com.daldatix.dal.query;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Conditions joined by one operator, in the given order.
 */
public final class CombinedCondition extends AbstractCondition
{
	private final QueryOperator operator;
	private final Collection< Condition > conditions;

	public CombinedCondition( QueryOperator operator, Collection< ? extends Condition > conditions )
	{
		this.operator = operator;
		// The copy keeps later changes to the caller's collection out of this object. A null
		// collection throws NullPointerException here, and [a, b] is not equal to [b, a].
		this.conditions = new ArrayList<>( conditions );
	}

	public QueryOperator operator()
	{
		return operator;
	}

	public Collection< Condition > conditions()
	{
		return conditions;
	}

	@Override
	public String toString()
	{
		return "CombinedCondition{" + "operator=" + operator + ", conditions=" + conditions + "} ";
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o )
			return true;
		if( !( o instanceof CombinedCondition ) )
			return false;

		CombinedCondition that = ( CombinedCondition )o;
		return operator == that.operator && Objects.equal( conditions, that.conditions );
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode( operator, conditions );
	}
}

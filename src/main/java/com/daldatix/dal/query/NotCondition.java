/*
 * Wraps one condition as its negation. Two negations are equal when their inner conditions are
 * equal, and two null inner conditions count as equal.
 */
package com.daldatix.dal.query;

import com.google.common.base.Objects;

/**
 * Negation of one condition.
 */
public final class NotCondition extends AbstractCondition
{
	private final Condition condition;

	public NotCondition( Condition condition )
	{
		this.condition = condition;
	}

	public Condition getCondition()
	{
		return condition;
	}

	@Override
	public String toString()
	{
		return "NotCondition{" + condition + "} ";
	}

	@Override
	public boolean equals( Object o )
	{
		return this == o || ( o instanceof NotCondition && Objects.equal( condition, ( ( NotCondition )o ).condition ) );
	}

	@Override
	public int hashCode()
	{
		// For a null condition the hash is 31 + 31 = 62, because Guava's hash of one null element
		// is 31.
		return 31 + Objects.hashCode( condition );
	}
}

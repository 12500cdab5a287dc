/*
 * Condition with no state; all instances are equal and share one hash code.
 */
package com.daldatix.dal.query;

public class EmptyCondition extends AbstractCondition
{
	@Override
	public int hashCode()
	{
		return 1;
	}

	@Override
	public boolean equals( Object obj )
	{
		return obj instanceof EmptyCondition;
	}
}

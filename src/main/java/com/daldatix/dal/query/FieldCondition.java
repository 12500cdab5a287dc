/*
 * Wraps a boolean field so it can be combined through and/or like any other condition.
 */
package com.daldatix.dal.query;

public class FieldCondition extends AbstractCondition
{
	private final Field <Boolean> field;

	public FieldCondition(Field <Boolean> field)
	{
		this.field = field;
	}

	public Field <Boolean> getField()
	{
		return field;
	}
}

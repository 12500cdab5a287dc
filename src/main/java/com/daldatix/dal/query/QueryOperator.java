/*
 * Logical operators for combining conditions, each carrying its SQL keyword.
 */
package com.daldatix.dal.query;

public enum QueryOperator
{
	AND( "and" ),
	OR( "or" );

	private final String sql;

	private QueryOperator( String sql )
	{
		this.sql = sql;
	}

	public String toSQL()
	{
		return sql;
	}
}

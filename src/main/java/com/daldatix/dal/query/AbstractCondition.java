/*
 * Gives every condition the same combinators. Each and/or overload ends in a QueryDSL call that
 * wraps this condition and the other one in a combined condition. The Field<Boolean> overloads
 * first turn the field into a condition, and andNot negates the other side before combining.
 */
package com.daldatix.dal.query;

abstract class AbstractCondition implements Condition
{
    @Override
    public Condition and( Condition other )
    {
        return QueryDSL.and( this, other );
    }

    @Override
    public Condition and( Field< Boolean > other )
    {
        return and( QueryDSL.condition( other ) );
    }

    @Override
    public Condition andNot( Condition other )
    {
        return and( other.not() );
    }

    @Override
    public Condition andNot( Field< Boolean > other )
    {
        return andNot( QueryDSL.condition( other ) );
    }

    @Override
    public Condition or( Condition other )
    {
        return QueryDSL.or( this, other );
    }

    @Override
    public Condition or( Field< Boolean > other )
    {
        return or( QueryDSL.condition( other ) );
    }

    @Override
    public Condition not()
    {
        return new NotCondition( this );
    }
}

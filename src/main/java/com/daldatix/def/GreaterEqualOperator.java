/*
 * Greater-or-equal at priority 4, the first level ExpressionOperand evaluates, so it binds tighter
 * than equality and AND; the result is 1 or 0.
 */
package com.daldatix.def;

/**
	* @brief greater-or-equal-operator
 */
class GreaterEqualOperator extends Operator
{
    static final GreaterEqualOperator INSTANCE = new GreaterEqualOperator();

    private GreaterEqualOperator()
    {
        super( 4 );
    }

    @Override
    Operand execute( Operand operand1, Operand operand2 ) throws DefException
    {
        return new ConstantOperand( operand1.getValue() >= operand2.getValue() ? 1 : 0 );
    }
}

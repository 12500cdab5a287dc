/*
 * Inequality at priority 3, the same level as EqualOperator, so a chain like a == b != c is
 * evaluated left to right within that level.
 */
package com.daldatix.def;

/**
	* @brief Not-equal operator
 */
class NotEqualOperator extends Operator
{
    static final NotEqualOperator INSTANCE = new NotEqualOperator();

    private NotEqualOperator()
    {
        super( 3 );
    }

    @Override
    Operand execute( Operand operand1, Operand operand2 ) throws DefException
    {
        return new ConstantOperand( operand1.getValue() != operand2.getValue() ? 1 : 0 );
    }
}

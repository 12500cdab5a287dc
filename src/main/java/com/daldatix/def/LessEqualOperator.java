/*
 * Less-or-equal at priority 4, returning a ConstantOperand of 1 or 0; for example 3 <= 3 gives 1
 * while 4 <= 3 gives 0.
 */
package com.daldatix.def;

/**
	* @brief less-or-equal-operator
 */
class LessEqualOperator extends Operator
{
    static final LessEqualOperator INSTANCE = new LessEqualOperator();

    private LessEqualOperator()
    {
        super( 4 );
    }

    @Override
    Operand execute( Operand operand1, Operand operand2 ) throws DefException
    {
        return new ConstantOperand( operand1.getValue() <= operand2.getValue() ? 1 : 0 );
    }
}

/*
 * Strict less-than at priority 4 with a single shared INSTANCE; 2 < 3 gives 1, while 3 < 3 gives
 * 0.
 */
package com.daldatix.def;

/**
	* @brief less-operator
 */
class LessOperator extends Operator
{
    static final LessOperator INSTANCE = new LessOperator();

    private LessOperator()
    {
        super( 4 );
    }

    @Override
    Operand execute( Operand operand1, Operand operand2 ) throws DefException
    {
        return new ConstantOperand( operand1.getValue() < operand2.getValue() ? 1 : 0 );
    }
}

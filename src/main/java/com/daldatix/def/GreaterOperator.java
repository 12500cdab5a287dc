/*
 * Strict greater-than at priority 4: 5 > 3 gives 1 and 3 > 3 gives 0, as a new ConstantOperand.
 */
package com.daldatix.def;

/**
	* @brief greater-operator
 */
class GreaterOperator extends Operator
{
    static final GreaterOperator INSTANCE = new GreaterOperator();

    private GreaterOperator()
    {
        super( 4 );
    }

    @Override
    Operand execute( Operand operand1, Operand operand2 ) throws DefException
    {
        return new ConstantOperand( operand1.getValue() > operand2.getValue() ? 1 : 0 );
    }
}

/*
 * Equality at priority 3, evaluated after the relational operators at 4 and before AND at 2;
 * yields 1 or 0.
 */
package com.daldatix.def;

/**
  * @brief Equal-operator
 */
class EqualOperator extends Operator {
    static final EqualOperator INSTANCE = new EqualOperator();

    private EqualOperator() {
        super(3);
    }

    @Override
    Operand execute(Operand operand1, Operand operand2) throws DefException {
        return new ConstantOperand(operand1.getValue() == operand2.getValue() ? 1 : 0);
    }
}

/*
 * Logical AND at priority 2, yielding 1 when both operand values are non-zero, otherwise 0.
 */
package com.daldatix.def;

/**
  * @brief &&-Operator
 */
class AndOperator extends Operator {
    static final AndOperator INSTANCE = new AndOperator();

    private AndOperator() {
        super(2);
    }

    @Override
    Operand execute(Operand operand1, Operand operand2) throws DefException {
        // The && short-circuits, so the second operand is not evaluated when the first is 0.
        return new ConstantOperand(operand1.getValue() != 0 && operand2.getValue() != 0 ? 1 : 0);
    }
}

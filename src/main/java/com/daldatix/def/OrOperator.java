package com.daldatix.def;

/**
  * @brief ||-Operator
 */
class OrOperator extends Operator {
    static final OrOperator INSTANCE = new OrOperator();

    private OrOperator() {
        // Priority 1: evaluated last.
        super(1);
    }

    @Override
    Operand execute(Operand operand1, Operand operand2) throws DefException {
        // Both operands are evaluated; the result is 1 or 0.
        return new ConstantOperand(operand1.getValue() != 0 || operand2.getValue() != 0 ? 1 : 0);
    }
}

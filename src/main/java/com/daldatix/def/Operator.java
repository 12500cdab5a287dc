package com.daldatix.def;

/**
  * @brief Binary operator of an #if expression
 
  * The priority picks the evaluation order in ExpressionOperand: 4 relational, 3 equality,
  * 2 &&, 1 ||; higher levels are evaluated first.
 */
abstract class Operator {
    private int priority;

    Operator(int priority) {
        this.priority = priority;
    }

    int getPriority() {
        return priority;
    }

    abstract Operand execute(Operand operand1, Operand operand2) throws DefException;
}

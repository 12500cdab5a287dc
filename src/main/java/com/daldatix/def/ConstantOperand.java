package com.daldatix.def;

/**
  * @brief Integer value for an operand
 */
class ConstantOperand extends Operand {
    /**
     * Literal operand, also used for every operator's result.
     */
    private int value;

    /**
      * @brief Constructs a ConstantOperand from an integer value
      * @param value value for operand
     */
    ConstantOperand(int value) {
        this.value = value;
    }

    @Override
    int getValue() {
        return value;
    }
}

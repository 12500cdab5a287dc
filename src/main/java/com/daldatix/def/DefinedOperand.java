package com.daldatix.def;

/**
  * @brief Operand for "defined" keyword
 */
class DefinedOperand extends Operand {
    /**
     * Evaluated once, at construction, against the map at that moment.
     */
    private boolean result;

    /**
      * @brief Constructs defined-operand
      * @param macros table of macroses
      * @param name of macro which should be checked
     */
    DefinedOperand(MacrosMap macros, String name) {
        result = macros.contains(name);
    }

    @Override
    int getValue() {
        return result ? 1 : 0;
    }
}

package com.daldatix.def;

/**
	* @brief Not-operator
 */
class NotOperand extends Operand
{
	private Operand condition;

	/**
	  * @brief Constructs a NotOperand
	  * @param condition operand to negate
 	  * @see Operand
	 */
	NotOperand( Operand condition )
	{
		this.condition = condition;
	}

	@Override
	int getValue() throws DefException
	{
		// Logical not: 0 becomes 1 and any nonzero value becomes 0.
		return condition.getValue() == 0 ? 1 : 0;
	}
}

package com.daldatix.def;

/**
	* @brief Operand class for macro parser
 */
abstract class Operand
{
//get value of a operand
	abstract int getValue() throws DefException; //throws exception if there is an error in def-file
}

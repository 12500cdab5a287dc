package com.daldatix.def;

/**
	* @brief Operand for macro symbol
 */
class MacroOperand extends Operand
{
	private Object value;
	private String name;

	/**
	  * @brief Constructs a MacroOperand
	  * @param macros this object comprises a list of all overhead macroses
	  * @param name macro symbol
	  * @see MacrosMap
	  * @throws DefException
	 */
	MacroOperand( MacrosMap macros, String name ) throws DefException
	{
		this.name = name;
		// Looked up once, at construction. The include filter is for what the parse returns, so
		// it is not applied here, as for defined().
		value = macros.get( name, null, new String[ 0 ] ); //get value from map of macroses
	}

	@Override
	int getValue() throws DefException
	{
		// Unknown names that parse as int are literals, so "12" gives 12. Any other unknown name
		// is 0, matching the C preprocessor.
		if( value == null )
			try
			{
			// check if name it a number
				return Integer.parseInt( name );
			} catch( NumberFormatException nfe )
			{
				return 0; //value by default
			}
		else if( value instanceof Integer )
		{
			return( Integer )value;
		} else
		{
			// Defined STRING macros cannot take part in arithmetic.
			throw new DefException( "Macro " + name + " has non-integer value" );
		}
	}
}

package com.daldatix.def;

/**
  * @brief Types of macros
	\code
		MacroType type= MacroType.INTEGER
 	\endcode
  * or
	\code
		MacroType= MacroType.STRING
 	\endcode
 */
public enum MacroType
{
//integer number
	INTEGER
	{
		@Override
		Object getValue( String from )
		{
			// Throws NumberFormatException if the substituted text is not an int.
			return Integer.parseInt( from );
		}
	},
//string
	STRING
	{
		@Override
		Object getValue( String from )
		{
			return from;
		}
	};

	abstract Object getValue( String from ); //return replaced parameters of definition
}

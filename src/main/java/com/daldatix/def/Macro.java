package com.daldatix.def;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Formatter;
import java.util.List;

/**
  * @brief A macro, consisting of name, definition, type, number of parameters
  
  * Up to now, the most important characteristic of a macro is its name accessible by using getName()-method.
  * Macros could be integer and string.
 
  * The definition in fact is a string, in which percent signs are replaced with appropriate parameters by using the function formatting.
  * If there are no parameters, there is no need of replacing. Originally definition, number of parameters
  * and type are set to blank string, zero and string type respectively.
 */
public class Macro
{
	private String name;
	private String definition;
	private MacroType type;
	private int parameters;

	public Macro()
	{
		// Default name is the empty string: an unnamed STRING macro with no parameters.
		this( "" );
	}

	/**
	  * @brief Constructs a macro
	  * @param name of macro
	 */
	public Macro( String name )
	{
		this( name, "", MacroType.STRING, 0 );
	}

	/**
	  * @brief Constructs a macro
	  * @param name of macro
	  * @param definition definition of macro
	  * @param type type of macro
 	  * @param parameters number of parameters for macro
	 */
	public Macro( String name, String definition, MacroType type, int parameters )
	{
		this.name = name;
		this.definition = definition;
		this.type = type;
		this.parameters = parameters;
	}

	/**
	  * @brief Setting a name of macro
	  * @param name
	 */
	void setName( String name )
	{
		this.name = name;
	}

	/**
	  * @brief Getting an actual name of macro
	  * @return name of macro
	 */
	public String getName()
	{
		return name;
	}

	/**
	  * @brief Setting a definition of macro
	  * @param definition definition
	 */
	public void setDefinition( String definition )
	{
		this.definition = definition;
	}

	/**
	  * @brief Getting a definition of macro
	  * @return definition with format placeholders for the parameters
	 */
	public String getDefinition()
	{
		return definition;
	}

	/**
	  * @brief Setting a type of macro
	  * @param type type
	 */
	public void setType( MacroType type )
	{
		this.type = type;
	}

	/**
	  * @brief Setting the number of parameters for macro
	  * @param parameters number of parameters
	 */
	public void setParameters( int parameters )
	{
		this.parameters = parameters;
	}

	/**
	  * @brief Getting the number of parameters
	  * @return number of parameters
	 */
	public int getParameters()
	{
		return parameters;
	}

	Object getValue( String... pars ) throws DefException
	{
		// Argument count must match exactly; a parameterless macro takes none.
		if( pars.length != parameters )
			throw new DefException( "Wrong number of parameters for macro " + name );
		// The definition is a Formatter pattern in which parameters arrive as strings. Literal
		// percent signs in a definition would therefore be read as format specifiers.
		String value = new Formatter().format( definition, ( Object[] ) pars ).out().toString();
		// INTEGER macros are parsed from the formatted text, so a substitution that isn't numeric
		// throws NumberFormatException.
		return type.getValue( value );
	}

	/**
	  * @brief Parses a macro of a #define directive
	  * @param macros a map of macros
	  * @param stream stream to parse
	  * @param file path to file
	  * @return a macro which was found by a parser
	  * @throws IOException
	  * @throws DefException
	 */
	static Macro parse( MacrosMap macros, StreamTokenizer stream, String file ) throws IOException, DefException
	{
		Macro result = new Macro();
		ParseUtils.skipWhitespaces( stream );
		if( stream.nextToken() != StreamTokenizer.TT_WORD )
			throw ParseUtils.error( "#define was used without macro name", stream, file );
		result.setName( stream.sval );
		// The parameter names are passed to the definition reader, which can turn their uses into
		// format placeholders.
		List< String > parameters = ParseUtils.readParameters( stream, file );
		result.setParameters( parameters.size() );
		String definition = ParseUtils.replaceByMacros( macros, parameters, stream, file, false );
		result.setDefinition( definition );
		try
		{
			// Type is decided once on the raw definition. Any parseable int, such as "42" or "-3",
			// makes the macro INTEGER; everything else, including values beyond int range, is
			// STRING.
			Integer.parseInt( definition );
			result.setType( MacroType.INTEGER );
		} catch( NumberFormatException nfe )
		{
			result.setType( MacroType.STRING );
		}
		return result;
	}
}

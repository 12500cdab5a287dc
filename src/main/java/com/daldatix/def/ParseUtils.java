package com.daldatix.def;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;

/**
  * @brief Token level helpers for DefParser and Macro
 
  * They work on the StreamTokenizer set up in DefParser.parse: blanks arrive as single ordinary
  * tokens, line ends as TT_EOL, names and numbers as TT_WORD, quoted text as '"' or '\'' tokens.
 */
class ParseUtils
{
	/**
	 * Stands for the i-th argument while a macro with parameters is expanded; it contains no '%'.
	 */
	private static final char MARK = '\u0001';

	private ParseUtils()
	{
	}

	private static boolean isWhitespace( int token )
	{
		return token >= 0 && token <= ' ' && token != StreamTokenizer.TT_EOL;
	}

	/**
	  * @brief Skips blanks; the first other token stays in the stream
	 */
	static void skipWhitespaces( StreamTokenizer stream ) throws IOException
	{
		while( isWhitespace( stream.nextToken() ) )
			;
		stream.pushBack();
	}

	/**
	  * @brief Skips everything up to and including the end of the line
	 */
	static void skipToEol( StreamTokenizer stream, String file ) throws IOException
	{
		int token;
		do
			token = stream.nextToken();
		while( token != StreamTokenizer.TT_EOL && token != StreamTokenizer.TT_EOF );
	}

	static DefException error( String what, StreamTokenizer stream, String file )
	{
		// At a line end the tokenizer already counts the next line.
		return new DefException( what + " in file " + file + ", line " + ( stream.lineno() - ( stream.ttype == StreamTokenizer.TT_EOL ? 1 : 0 ) ) );
	}

	/**
	  * @brief Reads the macro name after #undef, #ifdef or #ifndef
	 */
	static String getMacroName( StreamTokenizer stream, String file ) throws IOException, DefException
	{
		skipWhitespaces( stream );
		if( stream.nextToken() != StreamTokenizer.TT_WORD )
			throw error( "Macro name was expected", stream, file );
		return stream.sval;
	}

	/**
	  * @brief Reads the file name of #include, written as "name" or &lt;name&gt;
	 */
	static String getString( StreamTokenizer stream, String file ) throws IOException, DefException
	{
		skipWhitespaces( stream );
		int token = stream.nextToken();
		if( token == '"' )
			return stream.sval;
		if( token != '<' )
			throw error( "File name was expected", stream, file );
		StringBuilder name = new StringBuilder();
		while( ( token = stream.nextToken() ) != '>' )
		{
			if( token == StreamTokenizer.TT_EOL || token == StreamTokenizer.TT_EOF )
				throw error( "> was expected", stream, file );
			name.append( text( stream ) );
		}
		return name.toString();
	}

	/**
	  * @brief Reads the parameter names "(a, b)" that follow a macro name directly
	  * @return the names, or an empty list when no '(' follows
	 */
	static List< String > readParameters( StreamTokenizer stream, String file ) throws IOException, DefException
	{
		List< String > result = new ArrayList< String >();
		if( stream.nextToken() != '(' )
		{
			stream.pushBack();
			return result;
		}
		skipWhitespaces( stream );
		if( stream.nextToken() == ')' )
			return result;
		stream.pushBack();
		for( ;; )
		{
			skipWhitespaces( stream );
			if( stream.nextToken() != StreamTokenizer.TT_WORD )
				throw error( "Parameter name was expected", stream, file );
			result.add( stream.sval );
			skipWhitespaces( stream );
			int token = stream.nextToken();
			if( token == ')' )
				return result;
			if( token != ',' )
				throw error( ", or ) was expected", stream, file );
		}
	}

	/**
	 * The text of the current token; quotes of a quoted string are dropped.
	 */
	private static String text( StreamTokenizer stream )
	{
		if( stream.ttype == StreamTokenizer.TT_WORD || stream.ttype == '"' || stream.ttype == '\'' )
			return stream.sval;
		return String.valueOf( ( char )stream.ttype );
	}

	/**
	  * @brief Reads a macro body, or one argument of a macro call in argument mode
	 
	  * The result is a java.util.Formatter pattern: parameter names become %1$s, %2$s, ...,
	  * literal percent signs are doubled, and defined macros are replaced by their values. The
	  * body ends at the end of the line (left in the stream); an argument ends at a ',' or ')'
	  * outside parentheses (left in the stream).
	  * @return trimmed text
	 */
	static String replaceByMacros( MacrosMap macros, List< String > params, StreamTokenizer stream, String file, boolean argumentMode ) throws IOException, DefException
	{
		StringBuilder result = new StringBuilder();
		int depth = 0;
		for( ;; )
		{
			int token = stream.nextToken();
			if( token == StreamTokenizer.TT_EOL || token == StreamTokenizer.TT_EOF )
			{
				if( argumentMode )
					throw error( ") was expected", stream, file );
				stream.pushBack();
				break;
			}
			if( argumentMode && depth == 0 && ( token == ',' || token == ')' ) )
			{
				stream.pushBack();
				break;
			}
			if( token == '(' )
				depth++;
			else if( token == ')' )
				depth--;
			if( token == '\\' )
			{
				// a backslash at the end of a line continues the body on the next line
				if( stream.nextToken() != StreamTokenizer.TT_EOL )
				{
					stream.pushBack();
					result.append( '\\' );
				}
				continue;
			}
			if( token != StreamTokenizer.TT_WORD )
				result.append( text( stream ).replace( "%", "%%" ) );
			else if( params.contains( stream.sval ) )
				result.append( '%' ).append( params.indexOf( stream.sval ) + 1 ).append( "$s" );
			else if( macros.contains( stream.sval ) )
				result.append( expand( macros, stream.sval, readArguments( macros, params, stream, file ) ) );
			else
				result.append( stream.sval );
		}
		return result.toString().trim();
	}

	/**
	 * Arguments "(x, y)" right after a macro name in the stream; none when no '(' follows.
	 */
	private static List< String > readArguments( MacrosMap macros, List< String > params, StreamTokenizer stream, String file ) throws IOException, DefException
	{
		List< String > args = new ArrayList< String >();
		if( stream.nextToken() != '(' )
		{
			stream.pushBack();
			return args;
		}
		do
			args.add( replaceByMacros( macros, params, stream, file, true ) );
		while( stream.nextToken() == ',' );
		// "F()" calls a macro without parameters
		if( args.size() == 1 && args.get( 0 ).isEmpty() )
			args.clear();
		return args;
	}

	/**
	 * The value of a defined macro as a Formatter pattern, the arguments being patterns already.
	 */
	private static String expand( MacrosMap macros, String name, List< String > args ) throws DefException
	{
		String[] marks = new String[ args.size() ];
		for( int i = 0; i < marks.length; i++ )
			marks[ i ] = MARK + Integer.toString( i ) + MARK;
		String value = String.valueOf( macros.get( name, null, marks ) ).replace( "%", "%%" );
		for( int i = 0; i < marks.length; i++ )
			value = value.replace( marks[ i ], args.get( i ) );
		return value;
	}

	/**
	  * @brief Parses an #if expression up to the end of the line (left in the stream)
	  * @param inParens the expression ends at a ')', which is consumed
	  * @param single only one operand is read, as the argument of '!'
	 */
	static Operand parseExpression( MacrosMap macros, StreamTokenizer stream, String file, boolean inParens, boolean single ) throws IOException, DefException
	{
		ExpressionOperand expression = new ExpressionOperand();
		for( ;; )
		{
			skipWhitespaces( stream );
			int token = stream.nextToken();
			if( token == StreamTokenizer.TT_EOL || token == StreamTokenizer.TT_EOF )
			{
				if( inParens || single )
					throw error( "Incomplete expression", stream, file );
				stream.pushBack();
				break;
			}
			if( token == ')' && inParens && !single )
				break;

			Operand operand = null;
			Operator operator = null;
			switch( token )
			{
				case '(':
					operand = parseExpression( macros, stream, file, true, false );
					break;
				case '!':
					if( next( stream, '=' ) )
						operator = NotEqualOperator.INSTANCE;
					else
						operand = new NotOperand( parseExpression( macros, stream, file, false, true ) );
					break;
				case '<':
					operator = next( stream, '=' ) ? LessEqualOperator.INSTANCE : LessOperator.INSTANCE;
					break;
				case '>':
					operator = next( stream, '=' ) ? GreaterEqualOperator.INSTANCE : GreaterOperator.INSTANCE;
					break;
				case '=':
					if( next( stream, '=' ) )
						operator = EqualOperator.INSTANCE;
					break;
				case '&':
					if( next( stream, '&' ) )
						operator = AndOperator.INSTANCE;
					break;
				case '|':
					if( next( stream, '|' ) )
						operator = OrOperator.INSTANCE;
					break;
				case StreamTokenizer.TT_WORD:
					operand = parseWord( macros, stream, file );
					break;
				default:
			}
			if( operand == null && operator == null )
				throw error( "Unexpected " + text( stream ) + " in expression", stream, file );
			if( operand != null ? !expression.addOperand( operand ) : !expression.addOperator( operator ) )
				throw error( "Wrong expression", stream, file );
			if( single )
				return operand;
		}
		if( !expression.isValid() )
			throw error( "Wrong expression", stream, file );
		return expression;
	}

	/**
	 * Whether the next token is the given character; if not, it stays in the stream.
	 */
	private static boolean next( StreamTokenizer stream, char c ) throws IOException
	{
		if( stream.nextToken() == c )
			return true;
		stream.pushBack();
		return false;
	}

	/**
	 * A name in an expression: defined(NAME), a macro call NAME(args), a macro or a number.
	 */
	private static Operand parseWord( MacrosMap macros, StreamTokenizer stream, String file ) throws IOException, DefException
	{
		String name = stream.sval;
		if( "defined".equals( name ) )
		{
			skipWhitespaces( stream );
			boolean parens = next( stream, '(' );
			name = getMacroName( stream, file );
			skipWhitespaces( stream );
			if( parens && !next( stream, ')' ) )
				throw error( ") was expected", stream, file );
			return new DefinedOperand( macros, name );
		}
		if( stream.nextToken() != '(' )
		{
			stream.pushBack();
			return new MacroOperand( macros, name );
		}
		stream.pushBack();
		List< String > args = readArguments( macros, new ArrayList< String >(), stream, file );
		String[] values = new String[ args.size() ];
		for( int i = 0; i < values.length; i++ )
			values[ i ] = args.get( i ).replace( "%%", "%" );
		Object value = macros.get( name, null, values );
		try
		{
			return new ConstantOperand( Integer.parseInt( String.valueOf( value ) ) );
		} catch( NumberFormatException nfe )
		{
			throw error( "Macro " + name + " has no integer value", stream, file );
		}
	}
}

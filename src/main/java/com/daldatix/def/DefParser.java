package com.daldatix.def;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Set;

/**
  * @brief DefParser is a parser for c-def-files
 
  * This class gives support for "include", "define", "undef" and  if - clauses in c-def-files.
  * "define" adds the symbol to a symbol table with possible parameters and value.
  * It can be used together with DefProvider.
  * Example of use:
	\code
 	  DefParser parser = new DefParser( defProvider, null );
 	  parser.parse( defFileEntryPath );
 	  MacrosMap map = parser.getMacrosMap();
  	\endcode
  * aMacrosMap object map contains all symbols found in #define directives and #include directives
 
  * Space symbols, new line symbols, symbols /* and the beginning of correspondingly comments are considered
  * as delimiters.
  * Also, inline and multiline comments starting with // and /* accordingly are supported.
 */
public class DefParser
{
	// contains imported macro objects and accessible from different class files
	private MacrosMap macrosMap;
	/**
	 * Opens every file, including each #include target, by name.
	 */
	private DefProvider provider;

	/**
	  * @brief Constructs a DefParser
	  * @param provider provider for this parser
	 */
	public DefParser( DefProvider provider )
	{
		// The cast picks the Set overload; a bare null would match both private and public
		// constructors.
		this( provider, ( Set< String > )null );
	}

	/**
	  * @brief Constructs a DefParser
	  * @param provider provider for this parser
	  * @param only names of macros that are visible through the map, or null for all
	  * @see DefProvider
	 */
	public DefParser( DefProvider provider, Set< String > only )
	{
		this( provider, new MacrosMap( only ) );
	}

	private DefParser( DefProvider provider, MacrosMap macrosMap )
	{
		this.provider = provider;
		this.macrosMap = macrosMap;
	}

	/**
	  * @brief Parses a c-def-file for a given path
	  * @param file path to the given file
	  * @throws IOException
	  * @throws DefException
	 */
	public void parse( String file ) throws IOException, DefException
	{
		// The reader is closed in the finally below even when parsing throws; nested includes open
		// their own readers.
		Reader reader = new InputStreamReader( provider.getInputStream( file ), provider.getCharset( file ) );
		StreamTokenizer stream = new StreamTokenizer( reader );

//initialize stream: it works as a lexical analyzer
		stream.wordChars( '_', '_' ); //the symbol _ belongs to a word
		// Digits are first removed from the number syntax, so the tokenizer won't parse them as
		// doubles, then added back as word characters below. "123" thus arrives as a TT_WORD
		// string.
		stream.ordinaryChars( 0x30, 0x39 ); //the symbols from 0 to 9 are ordinary

		stream.ordinaryChar( '-' ); //the symbol - is an ordinary symbol
		stream.ordinaryChar( '.' ); //the symbol . is an ordinary symbol
		// Slash is made ordinary to clear its default comment role; the comment settings below
		// then re-enable both comment styles.
		stream.ordinaryChar( 0x2F ); //(slash) is an ordinary symbol

		stream.wordChars( 0x30, 0x39 ); // a number could consist from symbols from 0 to 9
		// Line ends must come through as tokens, because a directive only counts when '#' starts a
		// line.
		stream.eolIsSignificant( true ); //an end of line is a separate token
		// Whitespace is made ordinary so each space or tab arrives as its own token; ParseUtils
		// skips them explicitly.
		stream.ordinaryChars( 0, 9 ); //control characters 0..9 (including tab) are ordinary, their tokens are equal themselves' values
		stream.ordinaryChars( 0x0B, 0x0C ); //characters vertical tab and form feed are ordinary, tokens are equal themselves' values when met
		stream.ordinaryChars( 0x0E, 0x20 ); //character space is ordinary, its tokens are equal to 0x20
		stream.slashSlashComments( true ); //comments starting with // are supported
		stream.slashStarComments( true ); //comments starting with /* are supported, for example, /* 1df */

		try
		{
			parse( stream, file, false, false, false );
		} finally
		{
			reader.close();
		}
	}

	/**
	 * One call handles one block. inIf is true inside a conditional, inElse inside its #else part,
	 * and skip means directives are read but have no effect. The call returns at #endif or #else,
	 * or at end of file when not inside an #if.
	 */
	private void parse( StreamTokenizer stream, String file, boolean inIf, boolean inElse, boolean skip ) throws IOException, DefException
	{
		boolean start = true;
		// Result of the most recent #if, #ifdef or #ifndef at this level, read when a nested block
		// returns with #else. Skipped blocks set it so their #else is skipped too.
		boolean lastIf = false;
//When parsing reaches the end of file, method finishes poll
		for( ;; )
		{
//get the next stream token
			int token = stream.nextToken();

//try to dispatch it
			switch( token )
			{
				case StreamTokenizer.TT_EOF: //the end of file is reached
					if( inIf )
						throw new DefException( "#endif was expected, but end of file is found in file " + file + ", line " + stream.lineno() );
					return;

				case StreamTokenizer.TT_EOL: // end of line
					start = true;
					break;

                case '#': // token "#" is encountered; this token implies a c-directive of parser
						// #else and nested macros are considered
					if( "#else".equals( stream.sval ) ) // marker pushed back by a nested block that met #else
					{
						parse( stream, file, true, true, skip || lastIf ); // recursive call of the parse-method for the else branch
						start = true;
						break;
					}

					// A '#' after other tokens on the line is ignored.
					if( start ) //there should not be anyhting before #,
					{
						ParseUtils.skipWhitespaces( stream ); // skip whitespaces after #
						if( stream.nextToken() != StreamTokenizer.TT_WORD )
							throw ParseUtils.error( "Unknown def directive", stream, file );

						if( "define".equals( stream.sval ) )
						{
							Macro macro = Macro.parse( macrosMap, stream, file );
							start = true;
							// The define is parsed even when skipped, so the stream moves past its
							// whole line.
							if( !skip )
								macrosMap.add( macro );
						} else if( "undef".equals( stream.sval ) )
						{
							String name = ParseUtils.getMacroName( stream, file );
							if( !skip )
								macrosMap.remove( name );
							start = true;
						} else if( "ifdef".equals( stream.sval ) )
						{
							String name = ParseUtils.getMacroName( stream, file );
							lastIf = macrosMap.contains( name );
							// After this returns, at #endif or #else, the loop continues in the
							// enclosing block.
							parse( stream, file, true, false, skip || !lastIf );
							start = true;
						} else if( "ifndef".equals( stream.sval ) )
						{
							String name = ParseUtils.getMacroName( stream, file );
							lastIf = !macrosMap.contains( name );
							parse( stream, file, true, false, skip || !lastIf );
							start = true;
						} else if( "else".equals( stream.sval ) )
						{
							// Only the if part of a conditional can meet #else, and it hands
							// control back to the parent through the pushed-back marker.
							if( inIf && !inElse )
							{
								ParseUtils.skipToEol( stream, file );
								stream.sval = "#else";
								stream.ttype = '#';
								stream.pushBack();
								return;
							} else
								throw new DefException( "Found #else in file " + file + ", line " + stream.lineno() + ", but there were no previous #ifdef or #ifndef" );
						} else if( "if".equals( stream.sval ) )
						{
							Operand expression = ParseUtils.parseExpression( macrosMap, stream, file, false, false );
							// In a skipped region the expression is parsed but not evaluated.
							// Setting lastIf to true keeps the matching #else inactive too.
							if( skip )
								lastIf = true;
							else
								lastIf = expression.getValue() != 0;
							parse( stream, file, true, false, skip || !lastIf );
							start = true;
						} else if( "endif".equals( stream.sval ) )
						{
							if( inIf )
								ParseUtils.skipToEol( stream, file );
							else
								throw new DefException( "Found #endif in file " + file + ", line " + stream.lineno() + ", but there were no previous #ifdef or #ifndef" );
							// #endif ends a conditional, or a conditional's else part; the
							// else-branch return then also ends the parent's handling of that
							// block.
							return;
						} else if( "include".equals( stream.sval ) )
						{
							String name = ParseUtils.getString( stream, file );
							start = true;
							if( !skip )
								parse( name );
						} else
							throw new DefException( "Unknown def directive in file " + file + ", line " + stream.lineno() );
					}
					break;

				default:
					// Any other token than a blank means '#' no longer starts this line.
					if( token < 0 || token > ' ' )
						start = false;
			}
		}
	}

	/**
	  * @brief Getting respective map of macros
	  * @return MacrosMap object
	  * @see MacrosMap
	 */
	public MacrosMap getMacrosMap()
	{
		return macrosMap;
	}
}

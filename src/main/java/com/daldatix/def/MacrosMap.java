package com.daldatix.def;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
  * @brief Map of macroses
  * Representation of different symbols in a memory
  * The simplest way to get a macro by a given name:
  	\code
	MacrosMap macros;
	Macro macro= macros.getMacro("SOMETHING");
	if (macro!=null) // something...;
 	\endcode
 */
public class MacrosMap
{
	/**
	 * Optional visibility filter: null exposes all names. It limits lookups only, while contains,
	 * add and remove see every macro.
	 */
	private Set< String > include;
	private Map< String, Macro > macros;

	MacrosMap( Set< String > include )
	{
		this.include = include;
		macros = new HashMap< String, Macro >();
	}


	/**
	  * @brief Getting a value of macro with possible parameters
	  * @return value of macro
	 */
	public Object get( String name, String... parameters ) throws DefException
	{
		return get( name, include, parameters );
	}

	/**
	  * @brief Getting an introduced macro
	  * @return macro object
	 */
	public Macro getMacro( String name ) throws DefException
	{
		// Hidden names return null just as undefined ones do.
		if( include != null && !include.contains( name ) )
			return null;

		return macros.get( name );
	}

	/**
	  * @brief Adding a macro to the map
	  * @param macro macro object
	  * @see Macro
	 */
	public void addMacro( Macro macro )
	{
		macros.put( macro.getName(), macro );
	}

	/**
	  * @brief Removing a macro from the map
	  * @param name name of macro
	 */
	public void removeMacro( String name )
	{
		macros.remove( name );
	}

	/**
	  * @brief Getting a list of macro names
	  * @return list of names
	 */
	public List< String > getMacroNames()
	{
		// Result is filtered by the include set and sorted alphabetically.
		List< String > result = new ArrayList< String >( macros.keySet() );
		if( include != null )
			result.retainAll( include );
		Collections.sort( result );
		return result;
	}

	Object get( String name, Set< String > include, String... parameters ) throws DefException
	{
		// Returns null for hidden or undefined macros; a wrong parameter count throws DefException
		// from Macro.getValue.
		if( include != null && !include.contains( name ) )
			return null;

		Macro macro = macros.get( name );
		if( macro == null )
			return null;
		return macro.getValue( parameters );
	}

	boolean contains( String name )
	{
		// Ignores the include filter, so #ifdef sees macros hidden from callers.
		return macros.containsKey( name );
	}

	void add( Macro macro )
	{
		// A later #define with the same name replaces the earlier one.
		macros.put( macro.getName(), macro );
	}

	void remove( String name )
	{
		macros.remove( name );
	}
}

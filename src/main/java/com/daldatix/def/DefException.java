package com.daldatix.def;

/**
  * @brief DefException stores exception on parsing def-file
 
  * Each time an error is found during an analyze of a def-file or when trying to get a value of macro,
  * a DefException is thrown.
 */
public class DefException extends Exception
{
	/**
	 * Fixed serial version, so serialized instances stay compatible as long as the fields stay
	 * unchanged.
	 */
	private static final long serialVersionUID = 5067791417108749753L;

	/**
	  * @brief Constructs a DefException
	  * @param message message of an exception
	 */
	DefException( String message )
	{
		// The constructor is package-private, so only parser classes throw this exception.
		super( message );
	}
}

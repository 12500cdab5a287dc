package com.daldatix.def;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
  * @brief It gives DefParser necessary information about creation of a reader
 */
public interface DefProvider
{
	/**
	  * @brief Absolute or relative path where to get or create reader
	  * @param file path
	  * @return InputStream wrapped by the reader
	 */
	InputStream getInputStream( String file ) throws IOException;

	/**
	  * @brief Character set of reader
	  * @param file path
	  * @return a character set
	 */
	Charset getCharset( String file );

}

/*
 * Exception carrying an optional message and cause, both defaulting to null.
 */
package com.daldatix.data

class DataException(message: String = null, cause: Throwable = null) extends Exception(message, cause)

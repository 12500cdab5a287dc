package com.daldatix.server.snmpintegration;

/**
 * This exception class is thrown in the case of an SNMP operation failure.
 *
 */
public class ExceptionInfo extends RuntimeException {
	private static final long serialVersionUID = 6792034771965427117L;

	/** SNMP operation success status */
	public static final int SUCCESS = 0;
	
	/** SNMP operation failure status */
	public static final int FAILURE = -1;

	/**
	 * Code and message are kept apart from the superclass message, so getMessage and
	 * getLocalizedMessage return the same text.
	 */
	int _code;
	String _msg;

	/**
	 * Constructor
	 * 
	 * @param err_code
	 *            the exception code
	 * @param err_msg
	 *            the exception information
	 */
	public ExceptionInfo(int err_code, String err_msg) {
		_code = err_code;
		_msg = err_msg;
	}

	/**
	 * Get error code
	 * 
	 * @return error code
	 *
	 */
	public int getErrorCode() {
		return _code;
	}

	/**
	 * Get error message
	 * 
	 * @return error message
	 *
	 */
	public String getErrorMsg() {
		return _msg;
	}

	@Override
	public String getLocalizedMessage() {
		// Returns only the stored message, so a null message gives null here even though a code
		// was set.
		return _msg;
	}
}

package com.daldatix.work;

/**
 * General exception for the work-scheduling, work handling service.
 * all exceptions thrown by the service must be thrown as this class or as sub-class.
 *
 */
@SuppressWarnings("serial")
public class WorkException extends RuntimeException {

	/**
	 * Package-private, so only classes in this package can create it.
	 */
	WorkException(String err) {
		super(err);
	}
}

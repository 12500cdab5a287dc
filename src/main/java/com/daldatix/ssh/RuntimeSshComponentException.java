/*
 * Unchecked exception that wraps an underlying cause.
 */
package com.daldatix.ssh;

public class RuntimeSshComponentException extends RuntimeException {
	
	
	private static final long serialVersionUID = 245645736578678133L;
	
	public RuntimeSshComponentException(final Throwable cause) {
        // Reuses the cause's message, so the cause must be non-null; initCause then links the
        // cause itself.
        super(cause.getMessage());
        initCause(cause);
    }
	
	public RuntimeSshComponentException(final String message, final Throwable cause){
        super(message, cause);
    }

}

/*
 * Unchecked exception for internal SSH errors; because it is a RuntimeException, callers throw it
 * without declaring it.
 */
package com.daldatix.ssh;

public class SshInternalErrorException extends RuntimeException {

    private static final long serialVersionUID = 4695688463856461507L;

    public SshInternalErrorException(String message) {
        super(message);
    }

    public SshInternalErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public SshInternalErrorException(Throwable cause) {
        super(cause);
    }

    /**
     * Lets subclasses turn off suppression or the stack trace.
     */
    protected SshInternalErrorException(String message, Throwable cause,
                                        boolean enableSuppression,
                                        boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}

/*
 * Unchecked exception for a failed search, so methods need not declare it. Its four constructors
 * pass message and cause straight to RuntimeException.
 */
package com.daldatix.server.sensor.models.managementprocess;

public class FailedToSearchException extends RuntimeException {
    private static final long serialVersionUID = 8886862336546675930L;

    public FailedToSearchException() {
    }

    public FailedToSearchException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public FailedToSearchException(final String message) {
        super(message);
    }

    public FailedToSearchException(final Throwable cause) {
        super(cause);
    }
}

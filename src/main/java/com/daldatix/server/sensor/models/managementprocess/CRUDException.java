package com.daldatix.server.sensor.models.managementprocess;

/**
 * Checked failure to create, update or delete an entity.
 */
public class CRUDException extends Exception {
    private static final long serialVersionUID = 1L;

    public CRUDException(final String message) {
        super(message);
    }

    public CRUDException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public CRUDException(final Throwable cause) {
        super(cause);
    }
}

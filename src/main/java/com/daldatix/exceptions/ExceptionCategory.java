package com.daldatix.exceptions;

/**
 * Broad categories used to classify exceptions.
 */
public enum ExceptionCategory {
    AUTHENTICATION,
    COMMAND_FAILURE,
    CONFIGURATION,
    CONNECTION,
    INTERROGATION,
    SERVER_ERROR,
    REMOTE_DEVICE_ERROR,
    /**
     * Fallback category for exceptions that fit no other kind.
     */
    UNKNOWN
}

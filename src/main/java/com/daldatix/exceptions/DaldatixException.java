/*
 * Unchecked base exception that implements BaseException by walking its cause chain with
 * commons-lang ExceptionUtils.
 */
package com.daldatix.exceptions;

import org.apache.commons.lang.exception.ExceptionUtils;

public abstract class DaldatixException extends RuntimeException implements BaseException{

    public DaldatixException() {
        super();
    }

    public DaldatixException(String message) {
        super(message);
    }

    public DaldatixException(String message, Throwable cause) {
        super(message, cause);
    }

    public DaldatixException(Throwable cause) {
        super(cause);
    }

    @Override
    public boolean contains(Class exType) {
        // indexOfType also matches subclasses of exType, and this exception itself is index 0, so
        // any matching Daldatix subtype returns true.
        return ExceptionUtils.indexOfType(this, exType) != -1;
    }

    @Override
    public Throwable getRootException() {
        Throwable rootCause = ExceptionUtils.getRootCause(this);
        // With no cause, getRootCause returns null, so the exception reports itself as the root.
        return rootCause != null ? rootCause : this;
    }
}

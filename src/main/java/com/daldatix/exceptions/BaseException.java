/*
 * Serializable contract for exposing an exception's root cause and testing its cause chain for a
 * type.
 */
package com.daldatix.exceptions;

import java.io.Serializable;

public interface BaseException extends Serializable {
    Throwable getRootException();
    boolean contains(Class exType);
}

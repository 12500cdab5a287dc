package com.daldatix;

import com.daldatix.common.logging.LoggerMessageFormat;

/***
 * Wrapper class for exceptions within Daldatix to make handling of log messages more uniform.
 */
public class DaldatixException extends com.daldatix.exceptions.DaldatixException {
    public DaldatixException(Throwable cause) {
        super(cause);
    }

    /**
     * The message is formatted with the arguments through LoggerMessageFormat before it is stored.
     */
    public DaldatixException(String msg, Object... args) {
        super(LoggerMessageFormat.format(msg, args));
    }

    /**
     * The cause comes before the varargs, so a Throwable passed here is kept as the cause rather
     * than used as a format argument.
     */
    public DaldatixException(String msg, Throwable cause, Object... args) {
        super(LoggerMessageFormat.format(msg, args), cause);
    }

    /**
     * Returns a detailed message about this exception.
     * If this exception has a cause the detailed message will
     * contain this exception message and the detailed message
     * of the cause up to the root cause.
     *
     * @return detailed exception message
     */
    public String getDetailedMessage() {
        final Throwable cause = getCause();
        // With no cause this is the same as toString, the class name plus the message.
        if (cause != null) {
            final StringBuilder sb = new StringBuilder();
            sb.append(this.toString()).append("; ");
            // Nested DaldatixException causes are expanded recursively, while any other cause ends
            // the chain with its own toString.
            if (cause instanceof DaldatixException) {
                sb.append(((DaldatixException) cause).getDetailedMessage());
            } else {
                sb.append(cause);
            }
            return sb.toString();
        } else {
            return super.toString();
        }
    }

    /**
     * Returns the root cause of this exception. If this exception was not
     * caused by another exception, this exception is the root cause.
     *
     * @return root cause
     */
    public Throwable getRootCause() {
        Throwable root = this;
        Throwable cause = this.getCause();
        // The check against root stops the walk when a throwable returns itself as its cause, so
        // that case cannot loop forever.
        while (cause != null && cause != root) {
            root = cause;
            cause = cause.getCause();
        }
        return root;
    }
}

/*
 * Failure while readying the shell for a command; doCommand disconnects and rethrows it as an
 * internal error carrying this message.
 */
package com.daldatix.ssh;

public class CommandPreparationException extends SshClientException{
    public CommandPreparationException() {
        super();
    }

    public CommandPreparationException(String message)
    {
        super(message);
    }

    public CommandPreparationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public CommandPreparationException(Throwable cause)
    {
        super(cause);
    }
}

/*
 * Carries an IOException as an SshClientException, which doCommand answers by reconnecting and
 * retrying.
 */
package com.daldatix.ssh;

import java.io.IOException;

public class CommandExecutionIOException extends SshClientException{

    private static final long serialVersionUID = 353468216794587L;

    public CommandExecutionIOException(IOException e) {
        super(e);
    }
}

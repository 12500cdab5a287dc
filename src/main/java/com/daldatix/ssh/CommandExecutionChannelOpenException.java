/*
 * Wraps the cause of a failed SSH channel open under a fixed message; DaldatixSshClient.doCommand
 * reconnects and retries on it.
 */
package com.daldatix.ssh;

public class CommandExecutionChannelOpenException extends SshClientException{
    
    private static final long serialVersionUID = -134423761287055432L;

    public CommandExecutionChannelOpenException(Throwable e){
        super("Failed to open SSH channel, this may be a result of the connection being closed by the server.", e);
    }

}

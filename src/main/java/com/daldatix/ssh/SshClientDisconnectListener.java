package com.daldatix.ssh;

/**
 * Interface to be implemented for listening to sshclient disconnect events
 */
public interface SshClientDisconnectListener {
        /**
         * Receives the client that was disconnected.
         */
        public void onClientDisconnect(SshClient client);
}

package com.daldatix.ssh.io;

/**
 * Handler of a single response line returned by process execution on a remote machine.
 */
public interface LineHandler {

    /**
     * Method is called each time new line is read from remote process' output.
     *
     * @param line input line from process' output
     */
    void handleLine(String line);

    /**
     * Tells whether the handled response is empty.
     *
     * @return true if the response is empty
     */
    public boolean isResponseEmpty();
}

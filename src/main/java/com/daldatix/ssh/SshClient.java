package com.daldatix.ssh;

import com.daldatix.ssh.shell.ExpectExpression;

import java.io.IOException;
import java.util.List;

public interface SshClient {
	
	/**
	 * If available, get the SSH version that is being used.
	 * 
	 * @return the SSH Version string, or null, if no such information is available
	 */
	public String getServerVersion();

	/**
	 * The variants without Prepare skip the preparation step run before each command; expected
	 * expressions answer interactive prompts.
	 */
	public SshCommandResponse doCommand(String command, Long inactivityTimeout) throws SshClientException;

	public SshCommandResponse doCommand(String command, Long inactivityTimeout, InteractiveSshCommandResponseGenerator inputFetcher) throws SshClientException;

	public SshCommandResponse doCommand(String command, Long inactivityTimeout, List<ExpectExpression> expectedExpressions) throws SshClientException;

	public SshCommandResponse doCommand(String command, Long inactivityTimeout, List<ExpectExpression> expectedExpressions, InteractiveSshCommandResponseGenerator inputFetcher) throws SshClientException;

	public SshCommandResponse doCommandWithoutPrepare(String command, Long inactivityTimeout) throws SshClientException;

	public SshCommandResponse doCommandWithoutPrepare(String command, Long inactivityTimeout, InteractiveSshCommandResponseGenerator inputFetcher) throws SshClientException;

	public SshCommandResponse doCommandWithoutPrepare(String command, Long inactivityTimeout, List<ExpectExpression> expectedExpressions) throws SshClientException;

	public SshCommandResponse doCommandWithoutPrepare(String command, Long inactivityTimeout, List<ExpectExpression> expectedExpressions, InteractiveSshCommandResponseGenerator inputFetcher) throws SshClientException;

	public void doTerminateCommands(String[] exitCommands, Long inactivityTimeout) throws SshClientException;

	public void copyFilesToServer(List<String> files, String directory, FileAttributes attributes) throws IOException;

	public void fetchFiles(final String localDirectory, final List<String> filePaths) throws IOException;

	/**
	 * Connects using the configured credentials and transport.
	 *
	 * @throws SshClientException
	 */
	public void connect()  throws SshClientException;

	/**
	 * Tells if this should be considered operational
	 */
	public boolean isConnected();

	/**
	 * Closes the connection
	 */
	public void disconnect();

    /**
     * Registers a listener that is told when this client is disconnected.
     */
    public void addDisconnectListener(SshClientDisconnectListener disconnectListener);

	/**
	 * Current Connection parameters
	 */
	public SshClientConfiguration getConfiguration();

	/**
	 * The command currently being executed by this client, if any
	 */
	public String getCurrentlyExecutedCommand();

	public String getLastSeenPrompt();

	public RemoteChannel getRemoteChannel(String remoteIp, int port);

    /**
     * Reported by PortConnectionManager.checkConnectivity as the result of a connectivity check.
     */
    String getDeviceSshHostKey();
}

package com.daldatix.ssh;

import com.daldatix.server.utils.ssh.SshPtyConfiguration;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshConnectionManager {

	private static final Logger logger = LoggerFactory.getLogger(SshConnectionManager.class);

	/**
	 * The actual pool to get/return connections from
	 */
	private final PortConnectionManager portConnectionManager;

	/**
	 * The parameters that were used to setup this connection
	 */
	private SshConfig owner;

	/**
	 * how commands are executed on the remote side
	 */
	private CommandExecutionMethod commandExecutionMethod;

	/**
	 * how many max connections do we allow
	 */
	private int maxConcurrentSessions;

	/**
	 * holds the parameters of a potential ssh socks5 proxy
	 */
	private final ProxyParameters proxyParameters;

	/**
	 * is the connection manager running, or have we performed a shutdown and will not return connections, but destroy them
	 */
	private boolean running;

	/**
	 * how many times do we attempt a new connection, before giving up
	 */
	private long numberOfConnectionRetries;

	/**
	 * How much time do we wait before we attempt a new connection in case one fails to succeed in the first attempt
	 */
	private long sleepBetweenConnectRetries;

	/**
	 * A list of PTY lines configured
	 */
	private List<SshPtyConfiguration> ptyLinesConfigurations;

	/**
	 * This enum defines different actions to be taken on an SSH connection
	 *
	 */
	public enum SshAction {FILE_TRANSFER, EXECUTE_COMMAND, CHECK_CONNECTION, GET_PROXY_SOCKET};

	public SshConnectionManager(SshConfig owner, int maxConcurrentSessions, long maxOpenTime, long graceOpenTime,
								long numberOfConnectionRetries, long sleepBetweenConnectRetries, ProxyParameters proxyParameters,
								CommandExecutionMethod commandExecutionMethod, List<SshPtyConfiguration> ptyLinesConfigurations) {
		DaldatixSshClientFactory sshClientFactory = new DaldatixSshClientFactory();
		this.maxConcurrentSessions = maxConcurrentSessions;
		this.portConnectionManager = new PortConnectionManager(owner.getServerIp(), owner.getBaseSshPort(), maxConcurrentSessions, sshClientFactory, maxOpenTime, graceOpenTime);
		this.proxyParameters = proxyParameters;
		this.owner = owner;
		this.running = true;
		this.numberOfConnectionRetries = numberOfConnectionRetries;
		this.sleepBetweenConnectRetries = sleepBetweenConnectRetries;
		this.commandExecutionMethod = commandExecutionMethod;
		this.ptyLinesConfigurations = ptyLinesConfigurations;
	}

	/**
	 * Returns the configuration of client instances needed to create them
	 * @return - the client configuration object
	 */
	public SshClientConfiguration getClientConfiguration() {
		return new SshClientConfiguration(owner.getCredentials(), commandExecutionMethod, owner.getFileTransferProtocol(),
				owner.getConnectionTimeout(), proxyParameters, owner.getAllowedHostKeys(),
				numberOfConnectionRetries, sleepBetweenConnectRetries, ptyLinesConfigurations);
	}

	private String getManagerAndVerifyConnectivity() throws SshClientException {
		PortConnectionManager manager = getPortConnectionManager();
		if (manager == null) {
			// not ready ?
			throw new SshInternalErrorException("connection manager is not ready!");
		}

		return manager.checkConnectivity(getClientConfiguration());
	}

	/**
	 * Using the configured manager, checks whether a client can connect
	 *
	 * @return - the connectivity check result reported by the port manager
	 * @throws SshClientException - if there is an error creating the client
	 */
	public String checkConnectivity() throws SshClientException {

		return getManagerAndVerifyConnectivity();
	}

	/**
	 * Fetches the client for given action.
	 * If the fetched client is not connected, it is returned to the pool
	 * and an error is thrown.
	 * @param action - the action we wish to perform for error printing
	 * @return - the connected client
	 * @throws SshClientException - ssh client exception
	 */
	public SshClient getClient(SshAction action) throws SshClientException {
		PortConnectionManager manager = getPortConnectionManager();

		if (manager == null) {
			// not ready ?
			throw new SshInternalErrorException("could not setup new port manager");
		}

		SshClient client = getClient(manager, getClientConfiguration());
		// If the client is not connected we must return it to the pool
		if (client != null && !client.isConnected()) {
			manager.returnClient(client);
			throw new SshInternalErrorException("could not get ssh client to to connect for " + action.toString());
		}
		return client;

	}

	/**
	 * Return the used connection back into the pool
	 *
	 * @param client - the client to return
	 */
	public void returnClient(SshClient client) {
		if (running) {
			PortConnectionManager manager = getPortConnectionManager();
			if (manager == null) {
				throw new SshInternalErrorException("Port manager is not ready! for " + owner.getServerIp().getHostAddress());
			}
			boolean result = manager.returnClient(client);
			if (!result) {
				throw new SshInternalErrorException("error returning client");
			}
		}
		else {
			cleanup();
		}
	}

	public boolean isHostKeyOkay() throws SshClientException {
		SshClient determineClient = null;
		try {
			determineClient = getClient(SshAction.CHECK_CONNECTION);
		} catch (SshHostkeyVerificationFailureException hkVerEx) {
			return false;
		} finally {
			returnClient(determineClient);
		}
		return true;
	}
	/**
	 * For given connection manager and client configuration data set, try and get client.
	 *
	 * @param manager - the port connection manager to take the client from
	 * @param clientConfiguration - the configuration for the client
	 * @return - the client provided by the manager
	 * @throws SshClientException - if the client could not be obtained
	 */
	private SshClient getClient(PortConnectionManager manager, SshClientConfiguration clientConfiguration) throws SshClientException {

		return manager.getClient(clientConfiguration);
	}

	/**
	 * Checks if the given SSH config is the same as the one of this manager
	 * @param other - other SSH config
	 * @return - as clear
	 */
	public boolean isSameConfig(SshConfig other) {
		return owner.equals(other);
	}

	/**
	 * allow runtime adjustment of maximum session counts. the method returns
	 * a bool indicating if the this action caused any port connections to be
	 * closed
	 * @param newMaxActive - the new max active connections allowed
	 * @return - if this cause closing of any connections  - that is if we reduced the allowed connection count
	 */
	public boolean updateMaxConnectionCount(int newMaxActive) {
		boolean reducedConnections = newMaxActive < maxConcurrentSessions;
		maxConcurrentSessions = newMaxActive;
		portConnectionManager.setMaxConcurrentSessions(newMaxActive);

		if (reducedConnections) {
			resetConnections();
		}
		return reducedConnections;
	}

	/**
	 * Clear the pool of all connections, so that new connections would be
	 * attempted
	 * WARNING: this method makes open connection illegal, and effectively
	 * returning a connection to the connection pool will mean it will be 
	 * closed.
	 */
	public void resetConnections() {
		portConnectionManager.resetConnections();
	}

	/**
	 * Clear the pool of all connections, used for shutdown
	 * WARNING: this method makes open connection illegal, and effectively
	 * returning a connection to the connection pool will mean it will be
	 * closed.
	 */
	public void cleanup() {
		portConnectionManager.resetConnections();
		running = false;
	}

	private PortConnectionManager getPortConnectionManager() {
		if (running) {
			return portConnectionManager;
		}
		else {
			throw new SshInternalErrorException("server " + owner.getServerIp().getHostAddress() + " is set not to be monitored. (cleaning up?)");
		}
	}

	public SshConfig getOwner() {
		return owner;
	}

	public void setOwner(SshConfig owner) {
		this.owner = owner;
	}
}

package com.daldatix.ssh;

import com.daldatix.server.utils.ssh.SshPtyConfiguration;
import com.daldatix.ssh.utils.Credentials;

import java.util.List;

/**
 * Used as the key for reusing pooled clients: a leased client is reused only when its
 * configuration is equal to the requested one.
 */
public class SshClientConfiguration {
	
	// Credentials for login to remote host
	final private List<Credentials> credentials;
	// Method for executing commands on ssh
	final private CommandExecutionMethod commandExecutionMethod;
	// Method for transferring files over ssh
	final private FileTransferProtocol fileTransferProtocol;
	// Connection timeout
	final private Long connectionTimeout;
	// Parameters for proxy that should be used if necessary
	final private ProxyParameters proxyParameters;
	// Collection of allowed host keys
	final private List<String> hostKeys;
	// Defining the number of connection retries configured for the device
	final private long numberOfConnectionRetries;
	// Defining the time that the system should wait between consequent connection retries
	final private long sleepBetweenConnectRetries;
	// Defining optional PTY Configurations to be used in negotiating SSH/SSH-Proxy attempt to communicate with the device
	final private List<SshPtyConfiguration> ptyConfigurations;
	// Note:   Make sure to keep implementation of equals & hashCode updated - those are used as part of maintaining/finding connection in the pool
	//			Only semantically distinct configurations should be distinguished!

	public SshClientConfiguration(List<Credentials> credentials, CommandExecutionMethod commandExecutionMethod, FileTransferProtocol fileTransferProtocol, Long connectionTimeout, ProxyParameters proxyParameters, List<String> hostKeys, long numberOfConnectionRetries, long sleepBetweenConnectRetries, List<SshPtyConfiguration> ptyConfigurations) {
		this.credentials = credentials;
		this.commandExecutionMethod = commandExecutionMethod;
		this.fileTransferProtocol = fileTransferProtocol;
		this.connectionTimeout = connectionTimeout;
		this.proxyParameters = proxyParameters;
		this.hostKeys = hostKeys;
		this.numberOfConnectionRetries = numberOfConnectionRetries;
		this.sleepBetweenConnectRetries = sleepBetweenConnectRetries;
		this.ptyConfigurations = ptyConfigurations;
	}

	public List<Credentials> getCredentials() {
		return credentials;
	}

	public CommandExecutionMethod getCommandExecutionMethod() {
		return commandExecutionMethod;
	}

	public List<String> getHostKeys() {
		return hostKeys;
	}

	public ProxyParameters getProxyParameters() {
		return proxyParameters;
	}

	public Long getConnectionTimeout() {
		return connectionTimeout;
	}

	public FileTransferProtocol getFileTransferProtocol() {
		return fileTransferProtocol;
	}

	public long getNumberOfConnectionRetries() {
		return numberOfConnectionRetries;
	}

	public long getSleepBetweenConnectRetries() {
		return sleepBetweenConnectRetries;
	}

	public List<SshPtyConfiguration> getPtyConfigurations() {
		return ptyConfigurations;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SshClientConfiguration that = (SshClientConfiguration) o;

		// numberOfConnectionRetries and sleepBetweenConnectRetries are left out on purpose, so
		// configurations that differ only in retry policy still share pooled connections.
		if (commandExecutionMethod != null ? !commandExecutionMethod.equals(that.commandExecutionMethod) : that.commandExecutionMethod != null) return false;
		if (connectionTimeout != null ? !connectionTimeout.equals(that.connectionTimeout) : that.connectionTimeout != null) return false;
		if (credentials != null ? !credentials.equals(that.credentials) : that.credentials != null) return false;
		// Compared by reference, which fits an enum type.
		if (fileTransferProtocol != that.fileTransferProtocol) return false;
		if (hostKeys != null ? !hostKeys.equals(that.hostKeys) : that.hostKeys != null) return false;
		if (proxyParameters != null ? !proxyParameters.equals(that.proxyParameters) : that.proxyParameters != null) return false;
		if (ptyConfigurations != null ? !ptyConfigurations.equals(that.ptyConfigurations) : that.ptyConfigurations != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal configurations always produce equal hashes.
		int result = credentials != null ? credentials.hashCode() : 0;
		result = 31 * result + (commandExecutionMethod != null ? commandExecutionMethod.hashCode() : 0);
		result = 31 * result + (fileTransferProtocol != null ? fileTransferProtocol.hashCode() : 0);
		result = 31 * result + (connectionTimeout != null ? connectionTimeout.hashCode() : 0);
		result = 31 * result + (proxyParameters != null ? proxyParameters.hashCode() : 0);
		result = 31 * result + (hostKeys != null ? hostKeys.hashCode() : 0);
		result = 31 * result + (ptyConfigurations != null ? ptyConfigurations.hashCode() : 0);
		return result;
	}
}

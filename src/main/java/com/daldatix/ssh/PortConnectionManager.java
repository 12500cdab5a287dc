package com.daldatix.ssh;

import java.net.InetAddress;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection manager for a single host and port. It creates SSHClient's and maintains them in a pool for reuse.
 * It keeps a max on amount of connections allowed for this host and port specifically
 * It is responsible for closing down inactive connections
 */
public class PortConnectionManager {

	/**
	 * Debug for expected login failures (host key, authentication) and error with stack trace for
	 * the rest, as logErrorMessage shows.
	 */
	private static final Logger logger = LoggerFactory.getLogger(PortConnectionManager.class);

	/**
	 * timeout randomization factor 5%
	 */
	private static final double TIMEOUT_RANDOM_FACTOR = 0.05d;

	/**
	 * Host and port are fixed for the life of this manager; every pooled client is made for this
	 * pair.
	 */
	private final InetAddress hostAddress;
	private final int port;
	/**
	 * Caps the pool size, counting used and unused entries alike. Changing it later does not close
	 * clients that are already open.
	 */
	private int maxConcurrentSessions;
	/**
	 * Base lifetime in milliseconds for each client, measured from when it is created rather than
	 * from its last use.
	 */
	private long maxOpenTime;
	/**
	 * Extra milliseconds a client still in use at expiry is given before it is closed by force.
	 */
	private long graceOpenTime;
	private SshClientFactory sshClientFactory;

	private static enum ClientUsage {
		USED,
		UNUSED
	}

	/**
	 * SshClientState is used to keep connectionManager specific information (such as expire Token)
	 * independent from a SshClient (which shouldn't be aware of any multiplexing / pooling
	 */
	private static class SshClientState {
		/**
		 * USED while leased out through getClient and UNUSED once returned; only UNUSED clients
		 * are handed out again.
		 */
		ClientUsage clientUsage;
		/**
		 * Handle of the pending expiry task. It is replaced when the grace task is scheduled and
		 * cancelled whenever the client is disconnected.
		 */
		TimeoutService.TimeoutToken expireToken;
		/**
		 * Absolute expiry time in epoch milliseconds, checked directly so an expired client is
		 * caught even before its timeout task has run.
		 */
		long expireTime;
		/**
		 * Number of leases so far, used to spread reuse evenly across pooled clients.
		 */
		long leasedTimes;

		private SshClientState(final ClientUsage clientUsage, final TimeoutService.TimeoutToken expireToken, final long expireTime) {
			super();
			this.clientUsage = clientUsage;
			this.expireToken = expireToken;
			this.expireTime = expireTime;
			this.leasedTimes = 0;
		}

		private boolean hasExpired() {
			return (expireTime <= System.currentTimeMillis());
		}
	}

	/**
	 * Identity map, so clients are keyed by reference and a client's own equals or hashCode cannot
	 * merge two entries. This map is also the lock that guards all pool state.
	 */
	private final Map<SshClient, SshClientState> sshClientsMap = new IdentityHashMap<>();

	public PortConnectionManager(final InetAddress hostAddress, final int port, final int maxConcurrentSessions, final SshClientFactory sshClientFactory, final long maxOpenTime,
															 final long graceOpenTime) {
		this.hostAddress = hostAddress;
		this.port = port;
		this.maxConcurrentSessions = maxConcurrentSessions;
		this.sshClientFactory = sshClientFactory;
		this.maxOpenTime = maxOpenTime;
		this.graceOpenTime = graceOpenTime;
	}

	/**
	 * Checks if it is possible to connect to the host with the specified configuration.
	 * If possible and returns the host key. Note: If there are currently open connections to the host no further
	 * checking is done unless they are not good in which case further checking might be done
	 *
	 * @param clientConfiguration configuration for the server to be used for connection
	 * @return host key as returned by the server
	 * @throws SshClientException if connection is not possible with the specified configuration
	 */
	public String checkConnectivity(final SshClientConfiguration clientConfiguration) throws SshClientException {

		// The whole check runs under the pool lock, so it blocks other lease and return calls for
		// as long as a connect takes.
		synchronized (sshClientsMap) {
			// Iterate over all cached connections and try to find some that is connected and use it
			for (Iterator<Map.Entry<SshClient, SshClientState>> iterator = sshClientsMap.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<SshClient , SshClientState> entry = iterator.next();
				SshClient client = entry.getKey();
				SshClientState sshClientState = entry.getValue();
				// A connected client that is leased already proves the host is reachable, so its
				// host key is reported without opening a new connection.
				if (sshClientState.clientUsage == ClientUsage.USED && client.isConnected()) {
					return client.getDeviceSshHostKey();
				}
			}

			// If we got here, we didn't find a connected client..., let's get one and try and get it operational
			SshClient client = null;
			try {
				// May return null when the pool is full and no unused client matches, which is
				// turned into an error below.
				client = getClient(clientConfiguration);
				if (client == null) {
					throw new SshInternalErrorException("Ssh connectivity error: Unable to get an operational client");
				}
				if (client.isConnected()) {
					return client.getDeviceSshHostKey();
				} else {
					throw new SshInternalErrorException("Ssh connectivity error: Unable to connect to host");
				}
			} finally {
				// Always returns the leased client, even after a throw; returnClient ignores null.
				returnClient(client);
			}
		}
	}

	/**
	 * Looks for a SSH client that isn't currently used and hasn't expired.
	 * If there aren't any, and the number of connections didn't reach the max,
	 * create a new client and then connect it.
	 *
	 * @return A connected SSH client object, or null if no client is free.
	 * @throws SshClientException In case we can't connect a SSH client.
	 */
	public SshClient getClient(final SshClientConfiguration clientConfiguration) throws SshClientException {

		SshClient client = null;

		synchronized (sshClientsMap) {

			// Take the client with min leased times
			long minLeasedTimes = 0;
			// Find an unused usable non-expired client
			for (Map.Entry<SshClient, SshClientState> entry : sshClientsMap.entrySet()) {
				// unused && non-expired client
				if (entry.getValue().clientUsage == ClientUsage.UNUSED && !entry.getValue().hasExpired()) {
					long leasedTimes = entry.getValue().leasedTimes;
					// Picks the least leased candidate. On a tie the first one met wins, and
					// IdentityHashMap gives no fixed iteration order.
					if (client == null || leasedTimes < minLeasedTimes) {
						client = entry.getKey();
						minLeasedTimes = leasedTimes;
					}
				}
			}

			// Client is there, but for different configuration -> invalidate
			if (client != null && !client.getConfiguration().equals(clientConfiguration)) {
				// Only the single least leased candidate is compared. On a mismatch it is closed,
				// which frees a slot, and a new client is made rather than trying other unused
				// clients.
				disconnect(client);
				client = null;
			}

			// Expired unused clients still count toward the size limit until their timeout task
			// runs, so they are purged here first.
			if (client == null) {
				// Remove expired clients from the map ourselves, to make sure we aren't past maxConcurrentSessions
				//  in case service didn't yet execute call to expire
				for (Iterator<Map.Entry<SshClient, SshClientState>> iterator = sshClientsMap.entrySet().iterator(); iterator.hasNext(); ) {
					Map.Entry<SshClient, SshClientState> entry = iterator.next();
					SshClientState sshClientState = entry.getValue();
					if (sshClientState.clientUsage == ClientUsage.UNUSED && sshClientState.hasExpired()) {
						SshClient ssh = entry.getKey();
						logger.debug("Disconnecting expired client to free resources in the pool: " + ssh);
						TimeoutService.cancelTimeoutHandler(sshClientState.expireToken);
						ssh.disconnect();
						iterator.remove();
					}
				}
			}

			// If didn't get one and didn't reach max connections...
			if (client == null && sshClientsMap.size() < maxConcurrentSessions) {
				// ...go ahead and create a new connection.
				client = sshClientFactory.makeClient(hostAddress, port, clientConfiguration);
				// Adds up to 5% to the lifetime: with maxOpenTime 600000 the expiry falls between
				// 600000 and 630000 ms, so clients created together do not all close together.
				long randomAddedExpiry = (long) (Math.random() * TIMEOUT_RANDOM_FACTOR * maxOpenTime); // Spread expiry so clients don't all expire at the same time
				long connectionExpiry = maxOpenTime + randomAddedExpiry;
				logger.debug("Created new client: " + client + " expires in " + connectionExpiry + "ms");
				long expireTime = connectionExpiry + System.currentTimeMillis();
				TimeoutService.TimeoutToken expireToken = TimeoutService.addTimeoutHandler(expireTime, new ExpireRunnable(client));
				// The client is added as UNUSED and marked USED just below, so one code path
				// handles both new and reused clients.
				sshClientsMap.put(client, new SshClientState(ClientUsage.UNUSED, expireToken, expireTime));
			}

			if (client != null) {
				SshClientState sshClientState = sshClientsMap.get(client);
				sshClientState.clientUsage = ClientUsage.USED;
				sshClientState.leasedTimes++;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("No free client found for: " + " " + hostAddress.getHostName() + " , currently leased clients are executing: " + makeSshClientUsage());
				}
			}

			// The client was made by the factory without connecting, or a reused one may have
			// dropped its connection, so connecting happens here, still under the lock.
			if (client != null && !client.isConnected()) {
				try {
					client.connect();
				} catch (final Exception e) {
					// Problem connecting, disconnect client to release resources
					disconnect(client);
					// The failed client has already been removed from the pool and its timeout
					// cancelled, so the slot is free again before the exception reaches the
					// caller.
					throw e;
				}
			}
			return client;
		}

	}

	private void logErrorMessage(final Exception e) {
		if ( e instanceof SshHostkeyVerificationFailureException || e instanceof SshAuthenticationFailureException) {
			logger.debug(e.getMessage());
		} else {
			logger.error("Error connecting to SSH server",e);
		}
	}

	/**
	 * Explicitly closes an existing connection if it is still connected.
	 */
	public void invalidateClient(SshClient ssh) {
		synchronized (sshClientsMap) {
			// A client that is no longer connected stays in the pool and is removed only by expiry
			// or reset.
			if (ssh.isConnected()) {
				// disconnect will remove from map
				disconnect(ssh);
			}
		}
	}

	/**
	 * Returns false if the client is not in the pool, for example after it expired, was
	 * invalidated or was reset. Null counts as success.
	 */
	public boolean returnClient(SshClient ssh) {
		if (ssh == null) {
			return true;
		}
		synchronized (sshClientsMap) {
			SshClientState sshClientState = sshClientsMap.get(ssh);
			if (sshClientState != null) {
				// A client that expired while leased is closed here rather than being offered
				// again.
				if (sshClientState.hasExpired()) {
					// Expired while in use, disconnect it now
					logger.debug("client disconnected since it expired: " + ssh);
					disconnect(ssh);
				} else {
					sshClientState.clientUsage = ClientUsage.UNUSED;
				}
				return true;
			} else {
				return false;
			}
		}
	}

	public int getPort() {
		return port;
	}

	/* Close all currently connected sessions */
	public void resetConnections() {
		synchronized (sshClientsMap) {
			// Copies the keys first, since disconnect removes entries from the map while the loop
			// runs.
			disconnect(sshClientsMap.keySet().toArray(new SshClient[sshClientsMap.size()]));
		}
	}

	public InetAddress getHostAddress() {
		return hostAddress;
	}

	public void setMaxConcurrentSessions(int maxConcurrentSessions) {
		this.maxConcurrentSessions = maxConcurrentSessions;
	}

	/**
	 * Disconnects each client, drops it from the pool and cancels its pending timeout. Harmless
	 * for clients that are no longer in the map.
	 */
	private void disconnect(SshClient... clients) {
		for (SshClient client : clients) {
			synchronized (sshClientsMap) {
				client.disconnect();
				SshClientState sshClientState = sshClientsMap.remove(client);
				if (sshClientState != null) {
					TimeoutService.cancelTimeoutHandler(sshClientState.expireToken);
				}
			}
		}
	}

	private class ExpireRunnable implements Runnable {
		private final SshClient client;

		public ExpireRunnable(SshClient client){
			this.client = client;
		}

		/**
		 * Runs when maxOpenTime expires. Unused clients are closed at once; leased ones get
		 * graceOpenTime more before a forced close.
		 */
		public void run() {
			synchronized (sshClientsMap) {
				SshClientState state = sshClientsMap.get(client);
				if (state != null) {
					switch (state.clientUsage) {
						case USED:
							// Give it some grace time to go back so we wouldn't kill it in the middle of used
							state.expireToken = TimeoutService.addTimeoutHandler(graceOpenTime + System.currentTimeMillis(), new ForceExpireRunnable(client));
							logger.warn("Client still used, allowing it " + graceOpenTime + " ms to finish: " + client);
							break;
						case UNUSED:
							logger.debug("Client closed gracefully: " + client);
							disconnect(client);
							break;
					}
				} else {
					// Already disconnected
					logger.warn("client already disconnected: " + client);
				}
			}
		}

		private class ForceExpireRunnable implements Runnable {
			private final SshClient client;

			public ForceExpireRunnable(SshClient client){
				this.client = client;
			}

			/**
			 * Closes the client whatever its usage, so a lease that runs past maxOpenTime plus
			 * graceOpenTime loses its connection in the middle of use.
			 */
			public void run() {
				synchronized (sshClientsMap) {
					SshClientState state = sshClientsMap.get(client);
					if (state != null) {
						switch (state.clientUsage) {
							case USED:
								logger.warn("Client forced closed after: " + (maxOpenTime + graceOpenTime) + " ms, while it was in use: " + client);
								break;
							case UNUSED:
								logger.debug("Client closed gracefully: " + client);
								break;
						}
						disconnect(client);
					} else {
						// Already disconnected
						logger.warn("client already disconnected: " + client);
					}
				}
			}
		}
	}

	/**
	 * Called only while the pool lock is held, in getClient. Lists each leased client's current
	 * command, or "idle", separated by blank lines.
	 */
	private String makeSshClientUsage(){
		StringBuilder executingCommands = new StringBuilder();
		boolean first = true;

		for (Map.Entry<SshClient, SshClientState> it : sshClientsMap.entrySet()) {
			SshClient sshClient = it.getKey();
			String currentlyExecutedCommand = sshClient.getCurrentlyExecutedCommand();
			if (it.getValue().clientUsage == ClientUsage.USED){
				if (!first){
					executingCommands.append("\n\n");
				}
				executingCommands.append(currentlyExecutedCommand != null ? currentlyExecutedCommand : "idle");
				first = false;
			}
		}

		return executingCommands.toString();
	}

}

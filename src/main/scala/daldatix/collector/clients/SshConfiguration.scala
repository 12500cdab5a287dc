package daldatix.collector.clients

import com.daldatix.server.utils.ssh.SshPtyConfiguration

import scala.concurrent.duration.FiniteDuration

/**
 * Settings of a device's SSH client.
 *
 * @param defaultConnectionTimeout how long (ms) a command may go without output before it times out
 * @param connectionTimeout        how long (ms) connecting and logging in may take
 * @param concurrencyLevel         the most sessions open at once to the device
 * @param maxOpenRequests          how long a pooled session is kept before it is closed
 * @param gracePeriod              up to this much is added at random to a session's open time
 * @param retryCount               connection attempts before giving up
 * @param retryPause               pause between connection attempts
 * @param tryConnectTimeout        timeout of a TCP probe
 * @param ptyConfigurations        terminal settings per SSH server version
 */
case class SshConfiguration(defaultConnectionTimeout: Long,
                            connectionTimeout: Long,
                            port: Int,
                            concurrencyLevel: Int,
                            maxOpenRequests: FiniteDuration,
                            gracePeriod: FiniteDuration,
                            retryCount: Long,
                            retryPause: FiniteDuration,
                            tryConnectTimeout: FiniteDuration,
                            ptyConfigurations: Seq[SshPtyConfiguration])

/**
 * Device parameter names and configuration paths of the SSH client.
 */
object SshConfig {
  /** Device parameter: the SSH port. */
  val SSH_PORT = "SSH_Port"
  /** Device parameter: the connection timeout (a duration). */
  val SSH_CONNECTION_TIMEOUT = "SSH_Connection_Timeout"
  val DEFAULT_SSH_PORT = 22
  /** Configuration path: how long a command may go without output. */
  val DEFAULT_SSH_CLIENT_CONNECTION_TIMEOUT = "collector.clients.ssh.command-inactivity-timeout"
  /** Configuration path: the connection timeout of devices that set none. */
  val DEFAULT_SSH_CONNECTION_TIMEOUT = "collector.clients.ssh.connection-timeout"
}

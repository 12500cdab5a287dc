package daldatix.collector.env

import java.net.InetAddress

import com.daldatix.boot.Environment

/**
 * The collector's own settings, read from the environment's configuration.
 *
 * @param env the environment of the running application.
 */
case class CollectorConfiguration(env: Environment) {
  private val config = env.config

  val collectorId: String = config.getString(CollectorConfiguration.ID)

  /**
   * The address the collector reports itself with; this host's address when not set.
   */
  val primaryIpAddress: String = config.getOptional[String](CollectorConfiguration.PRIMARY_IP).filter(_.nonEmpty)
    .getOrElse(InetAddress.getLocalHost.getHostAddress)

  /**
   * The knowledge-base directory; a relative path is taken under the application's home.
   */
  val knowledgeBasePath: String = config.getString(CollectorConfiguration.KNOWLEDGE_BASE_PATH)

  val serverAddress: String = config.getString(CollectorConfiguration.SERVER_ADDRESS)

  val serverPort: Int = config.getInt(CollectorConfiguration.SERVER_PORT)

  /**
   * How long a request to the server may take, in milliseconds.
   */
  val serverConnectionTimeout: Long = config.getMillis(CollectorConfiguration.SERVER_CONNECTION_TIMEOUT)
}

object CollectorConfiguration {
  val ID = "collector.id"
  val PRIMARY_IP = "collector.primary-ip"
  val KNOWLEDGE_BASE_PATH = "collector.knowledge-base.path"
  val SERVER_ADDRESS = "collector.server.address"
  val SERVER_PORT = "collector.server.port"
  val SERVER_CONNECTION_TIMEOUT = "collector.server.connection-timeout"
}

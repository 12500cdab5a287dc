package daldatix.collector.clients

import scala.concurrent.duration.FiniteDuration

/**
 * Settings of a device's HTTP(S) client.
 *
 * @param concurrencyLevel   collector.clients.http.concurrency-level
 * @param tcpTimeout         timeout of a TCP probe of a port
 * @param portsToTry         the ports probed, in order, for the first one that answers
 * @param lowCreditThreshold collector.clients.http.low-credit-threshold
 */
case class HttpConfiguration(concurrencyLevel: Int, tcpTimeout: FiniteDuration, portsToTry: Seq[Int], lowCreditThreshold: Int)

/**
 * Device parameter names and default ports of the HTTP client.
 */
object HttpConfig {
  val HTTP_PORT = "HTTP_Port"
  val HTTPS_PORT = "HTTPS_Port"
  val DEFAULT_HTTP_PORT = 80
  val DEFAULT_HTTPS_PORT = 443
}

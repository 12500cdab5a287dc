package daldatix.collector.api

import java.security.KeyStore

import akka.http.scaladsl.{ConnectionContext, HttpsConnectionContext}
import com.daldatix.boot.config.Configuration
import com.daldatix.filesystem.FileUtils
import javax.net.ssl.{SSLContext, TrustManagerFactory}

/**
 * Builds the TLS context of the client towards the server.
 */
object ConnectionContextBuilder {
  val TRUST_STORE_PATH = "collector.server.trust-store.path"
  val TRUST_STORE_PASSWORD = "collector.server.trust-store.password"
  val TRUST_STORE_TYPE = "collector.server.trust-store.type"

  /**
   * Trusts the certificates of the configured trust store (a class path resource or a file); with
   * no trust store set, the JVM's default trusted certificates.
   */
  def httpsContext(config: Configuration): HttpsConnectionContext = {
    val sslContext = config.getOptional[String](TRUST_STORE_PATH).filter(_.nonEmpty) match {
      case Some(path) =>
        val password = config.getOptional[String](TRUST_STORE_PASSWORD).getOrElse("").toCharArray
        val trustStore = KeyStore.getInstance(config.getOptional[String](TRUST_STORE_TYPE).getOrElse("PKCS12"))
        trustStore.load(new java.io.ByteArrayInputStream(FileUtils.readAllBytes(path).get), password)
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
        trustManagers.init(trustStore)
        val context = SSLContext.getInstance("TLS")
        context.init(null, trustManagers.getTrustManagers, null)
        context
      case None => SSLContext.getDefault
    }
    ConnectionContext.httpsClient(sslContext)
  }
}

package daldatix.collector.clients

import java.security.cert.X509Certificate

import akka.actor.ActorSystem
import akka.http.scaladsl.model.{HttpRequest, HttpResponse}
import akka.http.scaladsl.{ConnectionContext, Http, HttpsConnectionContext}
import akka.stream.ActorMaterializer
import javax.net.ssl.{SSLContext, TrustManager, X509TrustManager}

import scala.concurrent.Future
import scala.concurrent.duration._

/**
 * Sends requests to devices. Devices mostly serve HTTPS with a self-signed certificate issued to
 * some other name than their address, so any certificate is accepted and host names are not
 * checked.
 */
trait HttpClientHandler {

  /**
   * The response comes with its whole body read.
   */
  def sendRequest(request: HttpRequest, materializer: ActorMaterializer)(implicit system: ActorSystem): Future[HttpResponse] = {
    import system.dispatcher
    Http().singleRequest(request, HttpClientHandler.deviceConnectionContext)
      .flatMap(_.toStrict(HttpClientHandler.BodyTimeout)(system.dispatcher, materializer))
  }
}

object HttpClientHandler {
  val BodyTimeout: FiniteDuration = 1.minute

  lazy val deviceConnectionContext: HttpsConnectionContext = {
    val trustAll = new X509TrustManager {
      override def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
      override def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
      override def getAcceptedIssuers: Array[X509Certificate] = Array.empty
    }
    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(null, Array[TrustManager](trustAll), null)
    ConnectionContext.httpsClient { (host, port) =>
      val engine = sslContext.createSSLEngine(host, port)
      engine.setUseClientMode(true)
      engine
    }
  }
}

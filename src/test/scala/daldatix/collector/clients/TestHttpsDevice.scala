/*
 * Starts an HTTPS test server the first time the object is used, in the order its statements run.
 * keytool makes a key store in a temporary directory, the server binds, an SSL context is built
 * from that key store, one handler is registered for every path, and the server starts. Tests read
 * `port` to reach it.
 */
package daldatix.collector.clients

import java.io.FileInputStream
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.security.KeyStore
import java.util.Base64

import com.sun.net.httpserver.{HttpsConfigurator, HttpsServer}
import javax.net.ssl.{KeyManagerFactory, SSLContext}

import scala.sys.process._

/**
 * An HTTPS device on a free port of 127.0.0.1 with a self-signed certificate made at start: `/`
 * answers anyone; other paths answer "cpu 42" to basic authentication admin/secret or to a query
 * holding key=K123, and 401 to anything else.
 */
object TestHttpsDevice {
  private val keystore = Files.createTempDirectory("https").resolve("device.jks")
  // `require` makes the object's first use fail if keytool exits with a non-zero status, instead
  // of starting a server with no key.
  require(Seq("keytool", "-genkeypair", "-keyalg", "EC", "-alias", "device", "-dname", "CN=device", "-validity", "2",
    "-keystore", keystore.toString, "-storepass", "changeit", "-keypass", "changeit").! == 0)

  /**
   * Port 0 lets the operating system choose a free port, and a backlog of 0 leaves the system
   * default.
   */
  private val server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  /**
   * The port can be read here because `create` with an address already binds the server.
   */
  val port: Int = server.getAddress.getPort

  private val ssl = {
    val ks = KeyStore.getInstance("JKS")
    ks.load(new FileInputStream(keystore.toFile), "changeit".toCharArray)
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(ks, "changeit".toCharArray)
    val context = SSLContext.getInstance("TLS")
    // Null trust managers and a null random source select the JSSE defaults, and no key for
    // clients is set up.
    context.init(kmf.getKeyManagers, null, null)
    context
  }
  server.setHttpsConfigurator(new HttpsConfigurator(ssl))
  server.createContext("/", exchange => {
    val basic = "Basic " + Base64.getEncoder.encodeToString("admin:secret".getBytes(UTF_8))
    val allowed = exchange.getRequestURI.getPath == "/" || basic == exchange.getRequestHeaders.getFirst("Authorization") ||
      Option(exchange.getRequestURI.getQuery).exists(_.contains("key=K123"))
    val body = (if (allowed) "cpu 42\n" else "denied\n").getBytes(UTF_8)
    // The body length is sent as the content length, so both "cpu 42" and "denied" arrive in full.
    exchange.sendResponseHeaders(if (allowed) 200 else 401, body.length)
    exchange.getResponseBody.write(body)
    exchange.close()
  })
  server.start()
}

/*
 * Runs the full-command command line against the local HTTPS test device, using a temporary
 * monitoring command whose HTTP request is given by each test. Output containing the expected load
 * metric line counts as success. The tests cover basic authentication, an API key placed into the
 * request, going on to the next credentials after a refusal, and the failure when all credentials
 * are refused.
 */
package daldatix.collector.clients

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import daldatix.collector.commandrunner.CommandRunnerTest.run
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class HttpsFullCommandTest {
  /**
   * Inside the interpolated string, $$ yields a single $, so awk gets $1 and $2 while the request
   * is spliced in.
   */
  private def command(request: String) = Files.write(Files.createTempFile("https", ".ind"),
    s"""meta:
       |  name: device-load
       |  type: monitoring
       |  description: Load over HTTPS
       |steps:
       |  - remote: {http: "$request"}
       |    parse:
       |      awk: |
       |        { t["what"] = $$1; writeDoubleMetric("load", t, "gauge", 60, $$2) }
       |""".stripMargin.getBytes(UTF_8)).toString

  private val port = TestHttpsDevice.port.toString
  private val loadMetric = "Metric Name: load ||| Tags: what = cpu ||| Value:           42.00"

  @Test def commandRunsWithTheDevicesHttpCredentials(): Unit = {
    // Ports of other protocols are accepted too.
    assertTrue(run("full-command", command("GET /api/load"), "127.0.0.1", "--https-port", port, "--basic-authentication", "admin,secret",
      "--http-port", "1", "--snmp-port", "1161").contains(loadMetric))
    // The request is a plain string, so the placeholder reaches the command as written and K123 is
    // given for it.
    assertTrue(run("full-command", command("/api/load?key=${credentials.api-key}"), "127.0.0.1", "--https-port", port, "--api-key", "K123").contains(loadMetric))
    // Refused (or not applicable) credentials are followed by the next ones.
    assertTrue(run("full-command", command("GET /api/load"), "127.0.0.1", "--https-port", port, "--api-key", "K999", "--basic-authentication", "admin,secret").contains(loadMetric))
  }

  @Test def refusedCredentialsAreAnAuthenticationFailure(): Unit = {
    // Neither the wrong password nor the wrong key is accepted, so the output must report an
    // authentication failure with the device's 401 answer.
    val out = run("full-command", command("GET /api/load"), "127.0.0.1", "--https-port", port, "--basic-authentication", "admin,wrong", "--api-key", "K999")
    assertTrue(out.contains("AuthenticationFailure") && out.contains("answered 401 Unauthorized"), out)
  }
}

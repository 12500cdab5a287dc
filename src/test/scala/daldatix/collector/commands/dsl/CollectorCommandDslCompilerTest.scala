/*
 * Compiles command definitions written in the YAML and awk DSL with the full compiler, then runs
 * the compiled parsers on sample text. The tests check the metadata, requirements and remote
 * operations that come out of compiling. They also check the dynamic variables, tags and double or
 * complex metrics that the awk built-ins produce, and that compile errors name the failing
 * command.
 */
package daldatix.collector.commands.dsl

import com.daldatix.metrics.{ComplexMetric, DoubleMetric}
import daldatix.collector.commands._
import daldatix.collector.commands.parsing.{InterrogationParserResult, MonitoringParserResult}
import daldatix.collector.commands.remote.SshOperation
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

import scala.concurrent.duration._

class CollectorCommandDslCompilerTest {
  private val compiler = CollectorCommandDslCompilerFactory.createFullCompiler()

  /**
   * Casts the step's parser to a String parser, passes 1000L as the second argument together with
   * the variables, and unwraps the result with `.get`, so a parse failure throws.
   */
  private def parse(step: CollectorCommandStep[_], input: String, vars: Map[String, String] = Map()) =
    step.parser.asInstanceOf[daldatix.collector.commands.parsing.CollectorParser[String]].parse(input, 1000L, vars).get

  @Test def compilesAndRunsTwoStepMonitoringCommand(): Unit = {
    val command = compiler.compile(
      """meta:
        |  name: linux-interfaces
        |  type: monitoring
        |  description: Interface counters
        |  interval: 5 minutes
        |  requires:
        |    and:
        |      - equals: {os.name: linux}
        |      - not-exists: container
        |steps:
        |  - remote: {ssh: "ls /sys/class/net"}
        |    parse:
        |      awk: '{ writeDynamicVariable("iface", $1) }'
        |  - remote: {ssh: "cat /sys/class/net/${iface}/statistics/rx_bytes"}
        |    parse:
        |      awk: |
        |        { t["iface"] = dynamic("iface"); writeDoubleMetric("rx-bytes", t, "counter", 60, $1)
        |          writeDoubleMetricWithLiveConfig("rx", t, "counter", 60, $1, "Received")
        |          a["eth0","speed"] = "1000"; a["eth0","name"] = "eth0"; writeComplexMetricObjectArray("links", t, a)
        |          writeComplexMetricStringWithLiveConfig("state", t, "up ", "State") }
        |""".stripMargin).get
    val meta = command.meta.asInstanceOf[CollectorMonitoringCommandMetadata]
    // `not-exists` compiles to ExistsRequirement with false, and the `5 minutes` interval becomes
    // Some(5.minutes).
    assertEquals(CollectorMonitoringCommandMetadata("linux-interfaces", "Interface counters",
      AndRequirement(Seq(EqualsRequirement("os.name", "linux"), ExistsRequirement("container", false))), Some(5.minutes), false), meta)
    // The `${iface}` placeholder stays in the compiled SSH operation and is not expanded at
    // compile time.
    assertEquals(SshOperation("cat /sys/class/net/${iface}/statistics/rx_bytes"), command.steps(1).remote)

    val first = parse(command.steps.head, "eth0\nlo\n").asInstanceOf[MonitoringParserResult]
    // Each input line writes the same variable name, and the values are gathered into one set:
    // "eth0\nlo\n" gives {eth0, lo}.
    assertEquals(Map("iface" -> Set("eth0", "lo")), first.dynamicVariables)
    assertEquals(Set("iface"), command.steps.head.parser.parsedVariablesKeys)

    // The second step runs with iface bound to eth0, so `dynamic("iface")` puts eth0 in the metric
    // tags.
    val metrics = parse(command.steps(1), "42\n", Map("iface" -> "eth0")).asInstanceOf[MonitoringParserResult].metrics
    val byName = metrics.map(m => m.name -> m).toMap
    assertEquals(42.0, byName("rx-bytes").value)
    // writeDoubleMetric adds im.name, im.step and im.dstype tags from its arguments: 60 and
    // "counter" become "60" and "counter".
    assertEquals(Map("iface" -> "eth0", "im.name" -> "rx-bytes", "im.step" -> "60", "im.dstype" -> "counter"), byName("rx-bytes").tags.toMap)
    // The live-config description "Received" has to appear as the value of some tag; its key is
    // not pinned down.
    assertEquals(Some("Received"), byName("rx").tags.toMap.collectFirst { case (k, v) if v == "Received" => v })
    // The two-key awk array keyed by ("eth0","speed") and ("eth0","name") becomes one JSON object
    // per first key.
    assertEquals("""[{"name":"eth0","speed":"1000"}]""".parseJson, byName("links").value)
    // The state "up " is stored with its trailing space trimmed, as {"value":"up"}.
    assertEquals(JsObject("value" -> JsString("up")), byName("state").value)
    assertTrue(byName("state").isInstanceOf[ComplexMetric] && byName("rx").isInstanceOf[DoubleMetric])
  }

  @Test def interrogationWritesTags(): Unit = {
    val command = compiler.compile(
      """meta: {name: probe, type: interrogation, requires: {exists: ssh}}
        |steps:
        |  - remote: {http: "GET /status"}
        |    parse: {awk: '/^Linux/ { writeTag("os.name", "linux"); writeTag("os.version", $3) }'}
        |""".stripMargin).get
    assertEquals(CollectorCommandType.Interrogation, command.meta.commandType)
    // An HTTP remote operation requires the tag https=true.
    assertEquals(Map("https" -> "true"), command.steps.head.remote.requiredTags)
    // On "Linux h 5.15.0 x86_64" the third field is 5.15.0; an interrogation yields tags and an
    // empty second map.
    assertEquals(InterrogationParserResult(Map("os.name" -> "linux", "os.version" -> "5.15.0"), Map()),
      parse(command.steps.head, "Linux h 5.15.0 x86_64\n"))
  }

  @Test def malformedCommandsFailNamingTheCommand(): Unit = {
    // Builds a one-step command named bad-one from a meta fragment, a remote and an awk body.
    def ind(meta: String, remote: String, awk: String) =
      s"meta: {name: bad-one, $meta}\nsteps:\n  - remote: $remote\n    parse: {awk: '$awk'}\n"
    Seq(
      "meta:\n  name: bad-one\n  type: [monitoring\n" -> "not valid YAML",
      ind("type: monitoring", "{telnet: ls}", "{ print }") -> "unknown remote 'telnet'",
      ind("type: monitoring", "{ssh: ls}", "{ print ( }") -> "Expecting",
      ind("type: monitoring", "{ssh: ls}", """{ print dynamic("x") }""") -> "dynamic(\"x\") is not available",
      ind("type: monitoring", "{ssh: ls}", """{ writeTag("a") }""") -> "writeTag expects",
      ind("type: other", "{ssh: ls}", "{ print }") -> "meta.type"
    ).foreach { case (text, expected) =>
      // `failed.get` fails the test if one of the texts compiles.
      val message = compiler.compile(text).failed.get.getMessage
      // Every message must both quote the command name and state the specific error.
      assertTrue(message.contains("'bad-one") && message.contains(expected), message)
    }
  }
}

package daldatix.collector.clients

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.daldatix.ssh.TestSshd
import daldatix.collector.commandrunner.CommandRunnerTest.{memoryCommand, run}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class SshFullCommandTest {
  private val dir = Files.createTempDirectory("ssh")

  @Test def directoryAndFileRunOnTheDeviceAndAreRecorded(): Unit = {
    // An empty knowledge-base directory: the built-in commands only.
    val kb = Files.createDirectory(dir.resolve("kb")).toString
    // memoryCommand creates `dir/file` and copies the built-in memory command into it as x.ind, so
    // the second path of the comma-separated list below is a single file.
    val file = memoryCommand(dir.resolve("file")).toString
    // The command source is a comma-separated list of a directory and a file; `--record` with
    // `--record-out` makes the run write its recording into `dir`.
    val out = run("full-command", s"$kb,$file", "127.0.0.1", "--ssh", s"${TestSshd.user},${TestSshd.password}",
      "--ssh-port", TestSshd.port.toString, "--record", "--record-out", dir.toString)
    assertTrue(out.contains("Interrogation success") && out.contains("os.name -> linux"), out)
    assertTrue(out.contains("Command: 'linux-load-average'"), out)
    // Once in the directory's monitoring and once for the file.
    assertEquals(2, "Metric Name: memory-total".r.findAllIn(out).size, out)
    val records = new String(Files.readAllBytes(dir.resolve("recording-commands-127.0.0.1.log")), UTF_8)
    assertTrue(records.contains("\"remoteRequest\":\"cat /proc/meminfo\""), records)
  }

  /** bash with Debian's profile: escape codes go, the text around them stays, the first line has no \r */
  @Test def bashOutputKeepsTheTextAroundEscapeCodes(): Unit = {
    // The awk wraps each output line in brackets, so a leftover escape code, a stray carriage
    // return or lost text beside the codes would show inside the tag value.
    val ind = Files.write(dir.resolve("lines.ind"), Seq("meta: {name: output-lines, type: interrogation}", "steps:",
      """  - remote: {ssh: "printf 'l1\\nl2 \\033[1mbold\\033[0m end\\nl3\\n'; ls /etc/ssh"}""",
      """    parse: {awk: '{ writeTag("line" NR, "[" $0 "]") }'}""").asJava)
    val out = run("full-command", ind.toString, "127.0.0.1", "--ssh", s"${TestSshd.bashUser},${TestSshd.password}",
      "--ssh-port", TestSshd.port.toString)
    // The `ls /etc/ssh` output is compared with this machine's own /etc/ssh listing, which only
    // matches because the test server runs on the same host.
    for (s <- Seq("line1 = [l1]", "line2 = [l2 bold end]", "line3 = [l3]") ++ new File("/etc/ssh").list) assertTrue(out.contains(s), out)
  }

  @Test def wrongPasswordIsAnAuthenticationFailure(): Unit = {
    val command = memoryCommand(dir).toString
    // Only a wrong password is given, so no credential can log in.
    val out = run("full-command", command, "127.0.0.1", "--ssh", s"${TestSshd.user},wrong", "--ssh-port", TestSshd.port.toString)
    // The failure must be reported by name and no metric may be printed, because the command never
    // reached the device.
    assertTrue(out.contains("AuthenticationFailure") && !out.contains("Metric Name"), out)
    // The credentials are tried until one works.
    assertTrue(run("full-command", command, "127.0.0.1", "--ssh", s"${TestSshd.user},wrong", "--ssh-key", s"${TestSshd.user},${TestSshd.userKey},-",
      "--ssh-port", TestSshd.port.toString).contains("Metric Name: memory-total"))
  }
}

package daldatix.collector.clients

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.daldatix.ssh.TestSshd
import daldatix.collector.commandrunner.CommandRunnerTest.{memoryCommand, run}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SshFullCommandTest {
  private val dir = Files.createTempDirectory("ssh")

  @Test def directoryAndFileRunOnTheDeviceAndAreRecorded(): Unit = {
    // An empty knowledge-base directory: the built-in commands only.
    val kb = Files.createDirectory(dir.resolve("kb")).toString
    val file = memoryCommand(dir.resolve("file")).toString
    val out = run("full-command", s"$kb,$file", "127.0.0.1", "--ssh", s"${TestSshd.user},${TestSshd.password}",
      "--ssh-port", TestSshd.port.toString, "--record", "--record-out", dir.toString)
    assertTrue(out.contains("Interrogation success") && out.contains("os.name -> linux"), out)
    assertTrue(out.contains("Command: 'linux-load-average'"), out)
    // Once in the directory's monitoring and once for the file.
    assertEquals(2, "Metric Name: memory-total".r.findAllIn(out).size, out)
    val records = new String(Files.readAllBytes(dir.resolve("recording-commands-127.0.0.1.log")), UTF_8)
    assertTrue(records.contains("\"remoteRequest\":\"cat /proc/meminfo\""), records)
  }

  @Test def wrongPasswordIsAnAuthenticationFailure(): Unit = {
    val command = memoryCommand(dir).toString
    val out = run("full-command", command, "127.0.0.1", "--ssh", s"${TestSshd.user},wrong", "--ssh-port", TestSshd.port.toString)
    assertTrue(out.contains("AuthenticationFailure") && !out.contains("Metric Name"), out)
    // The credentials are tried until one works.
    assertTrue(run("full-command", command, "127.0.0.1", "--ssh", s"${TestSshd.user},wrong", "--ssh-key", s"${TestSshd.user},${TestSshd.userKey},-",
      "--ssh-port", TestSshd.port.toString).contains("Metric Name: memory-total"))
  }
}

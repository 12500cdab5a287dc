package com.daldatix.server.utils.ssh

import java.io.{PipedInputStream, PipedOutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Collections.emptyList

import com.daldatix.ssh.InteractiveSshCommandResponseGenerator
import com.daldatix.ssh.shell.ExpectExpression
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SshIOTest {
  /** A device that prints a motd, answers each bare newline with two prompt replies in one chunk, and a command with its echo, two lines and the prompt. */
  @Test def twoPromptRepliesInOneChunkDropNoOutputLine(): Unit = {
    // A one-line prompt, and a two-line one whose first line is left at the end of each output.
    for (prompt <- Seq("dx@host:~$ ", "[dx@host ~]\r\n$ ")) {
      val sent = new PipedOutputStream
      val received = new PipedInputStream(sent, 65536)
      val deviceOut = new PipedOutputStream
      val input = new PipedInputStream(deviceOut, 65536)
      val device = new Thread(() => scala.util.Try {
        def say(text: String): Unit = { deviceOut.write(text.getBytes(UTF_8)); deviceOut.flush() }
        say("Linux host 6.1.0-41-amd64\r\n\r\nThe programs included with the Debian GNU/Linux system are free software;\r\n" + prompt)
        val line = new StringBuilder
        Iterator.continually(received.read()).takeWhile(_ >= 0).foreach {
          case '\n' =>
            say(if (line.isEmpty) ("\r\n" + prompt) * 2 else s"$line\r\nout1\r\nout2\r\n$prompt")
            line.clear()
          case c => line += c.toChar
        }
      })
      device.setDaemon(true)
      device.start()
      val io = new SshIO(input, sent, "127.0.0.1", LearnMode(), emptyList[ExpectExpression]())
      val lines = new InteractiveSshCommandResponseGenerator
      io.sendCommand("printf x", 10000L, lines, emptyList[ExpectExpression]())
      // As ShellSshConnector.executeCommand does after each command.
      lines.dropLines(io.lastSeenPromptSize - 1)
      assertEquals("out1\nout2", lines.getExecutionOutput, prompt)
    }
  }
}

/*
 * Opens an interactive SSH shell channel on the session inherited from SshdConnector, configures
 * its pseudo-terminal, and wraps the channel's streams in one SshIO built with the prompt and
 * expect expressions. The channel and SshIO are created once during construction, and the command,
 * prompt-change, terminate and last-prompt methods all delegate to that shared SshIO. PTY column
 * width comes from the first configuration matching the server version and also caps command
 * length. Closing shuts the channel, then the session.
 */
package com.daldatix.server.utils.ssh

import com.daldatix.ssh._
import com.daldatix.ssh.shell.ExpectExpression
import org.apache.sshd.client.channel.ChannelShell
import org.apache.sshd.common.channel.PtyMode

import scala.collection.JavaConverters._

/**
 * An ssh connector based on the company's sshd implementation
 *
 * @param connectionConfig full definition of the connection and the host needed
 */
class ShellSshConnector(connectionConfig: SshConnectionConfig, prompt: PromptMode, expectExpressions: java.util.List[_ <: ExpectExpression]) extends SshdConnector(connectionConfig) {

  /**
   * If setup fails, the channel and session are closed before rethrowing, and errors that are not
   * SshClientException are wrapped in one.
   */
  val (channel, sshIO) = {
    val shellChannel = clientSession.createShellChannel
    shellChannel.addRequestHandler(ChannelKeepAliveRequestHandler)
    try {
      shellChannel.setupSensibleDefaultPty()

      val ptyConfiguration = determinePtyConfiguration(getServerVersion)

      shellChannel.setPtyColumns(ptyConfiguration.columns)
      shellChannel.setPtyLines(ShellSshConnector.PTY_LINES)
      // Line-buffered (ICANON) input with signal keys and echo on; ECHONL and NOFLSH are off.
      shellChannel.setPtyModes(Map[PtyMode, Integer](
              PtyMode.ISIG -> 1,
              PtyMode.ICANON -> 1,
              PtyMode.ECHO -> 1,
              PtyMode.ECHOK -> 1,
              PtyMode.ECHONL -> 0,
              PtyMode.NOFLSH -> 0
              ).asJava)
      shellChannel.setPtyType(ptyConfiguration.pty)
      val openFuture = shellChannel.open
      openFuture await(connectionConfig.maxConnTime)
      // If the channel is still not open after waiting up to maxConnTime, this is reported as a
      // timeout.
      if (!openFuture.isOpened) {
        throw new CommandExecutionTimeoutException("timeout while opening ssh-shell", connectionConfig.host, connectionConfig.maxConnTime)
      }

      // Inverted streams are the client's side: stdOut reads server output, and stdIn carries
      // commands to the server.
      val stdIn = shellChannel.getInvertedIn
      val stdOut = shellChannel.getInvertedOut
      val sshIO = new SshIO(stdOut, stdIn, connectionConfig.host, prompt, expectExpressions)
      (shellChannel, sshIO)
    } catch {
      case e: SshClientException =>
        close(shellChannel)
        throw e
      case e: Exception =>
        close(shellChannel)
        throw new SshClientException("Unknown error getting shell client session", e)
    }
  }

  @throws(classOf[CommandExecutionTimeoutException])
  @throws(classOf[CommandExecutionIOException])
  @throws(classOf[CommandExecutionException])
  @throws(classOf[CommandTooLongException])
  override def executeCommand(cmd: String, timeout: Long, lineHandler: SshCommandResponseGenerator, extraExpressions: java.util.List[_ <: ExpectExpression]): Integer = {

    // The PTY width is also the command length limit; with no matching configuration, a
    // 16385-character command is rejected before anything is sent.
    val maxCommandLength = determinePtyConfiguration(getServerVersion).columns

    if (cmd.length > maxCommandLength) {
      throw new CommandTooLongException(s"Command length (${cmd.length}) is grater than maximum allowed ($maxCommandLength)")
    }
    sshIO.sendCommand(cmd, timeout, lineHandler, extraExpressions)

    // All ocurrences of the prompt encountered when active command was sent. Minus the last (relates to this command).
    lineHandler.dropLines(sshIO.lastSeenPromptSize - 1)

    return null;
  }

  @throws(classOf[CommandExecutionException])
  @throws(classOf[CommandExecutionTimeoutException])
  @throws(classOf[CommandExecutionIOException])
  def changePrompt(cmd: String, timeout: Long, newPromptRegex: java.util.regex.Pattern,lineHandler: SshCommandResponseGenerator, extraExpressions: java.util.List[_ <: ExpectExpression]) {
    sshIO.sendChangePromptCommand(cmd,timeout,RegexPrompt(newPromptRegex),lineHandler,extraExpressions)
  }

  // Sends the given commands to terminate a long running command
  @throws(classOf[CommandExecutionException])
  @throws(classOf[CommandExecutionTimeoutException])
  @throws(classOf[CommandExecutionIOException])
  def terminateCommands(commands:Seq[String], timeout: Long)  {
    sshIO.sendTerminateCommands(commands, timeout)
  }

  override def close() {
    close(channel)
  }

  /**
   * Closes the channel immediately, then the session; construction failures use this too, before
   * the channel field is assigned.
   */
  private def close(channel: ChannelShell) {

    channel.close(true)
    super.closeSession()
  }

  def getLastSeenPrompt: String = {
    sshIO.lastSeenPrompt
  }

  /**
   * Takes the first configuration whose version regex occurs anywhere in the version string,
   * otherwise vt100 with 16384 columns.
   */
  private def determinePtyConfiguration(serverSshVersion: String): SshPtyConfiguration = {
    val matchingConfiguration = connectionConfig.ptyConfigurations.find { configuration =>
      configuration.sshVersionRegex.findFirstIn(serverSshVersion).nonEmpty
    }

    matchingConfiguration.getOrElse(SshPtyConfiguration("".r, ShellSshConnector.PTY_TYPE, ShellSshConnector.PTY_COLUMNS))
  }

}

object ShellSshConnector {

  /**
   * Fallback PTY settings; the line count always uses PTY_LINES, whatever configuration matches.
   */
  private val PTY_TYPE = "vt100"

  private val PTY_COLUMNS = 16384

  private val PTY_LINES = 16384

}

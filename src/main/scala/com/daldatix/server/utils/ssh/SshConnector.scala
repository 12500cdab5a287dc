package com.daldatix.server.utils.ssh

import com.daldatix.ssh.shell.ExpectExpression
import com.daldatix.ssh.{CommandExecutionException, CommandExecutionIOException, CommandExecutionTimeoutException, CommandTooLongException, FileAttributes, RemoteChannel, SshCommandResponseGenerator}

trait SshConnector {

  /**
   * Sends a command to this connector, waits for the command to complete, and returns the command's response.
   */
  @throws(classOf[Exception])
  @throws(classOf[CommandExecutionTimeoutException])
  @throws(classOf[CommandExecutionException])
  @throws(classOf[CommandExecutionIOException])
  def executeCommand(cmd: String, timeout: Long, extraExpressions: java.util.List[_ <: ExpectExpression]): String

  /**
   * Sends a command to this connector, waits for the command to complete, and returns the command's response.
   */
  @throws(classOf[Exception])
  @throws(classOf[CommandExecutionTimeoutException])
  @throws(classOf[CommandExecutionException])
  @throws(classOf[CommandExecutionIOException])
  @throws(classOf[CommandTooLongException])
  def executeCommand(cmd: String, timeout: Long, lineHandler: SshCommandResponseGenerator, extraExpressions: java.util.List[_ <: ExpectExpression]): Integer

  def fetchFiles(localDirectory: String, filePaths: java.util.List[String]): Unit

  def copyFilesToServer(localFiles: java.util.List[String], remoteDirectory: String, attr: FileAttributes): Unit

  /**
   * Retrieves this connector's server version in a free-form String format.
   */
  def getServerVersion: String

  /**
   * Returns a bidirectional channel for communication with another host
   * Makes a proxied ssh tunnel connection to the remoteHost on the specified remotePort.
   */
  def getRemoteChannel(remoteHost: String, remotePort: Int): RemoteChannel

  def getDeviceSshHostKey: String

  /**
   * Disconnects from the server
   */
  def close(): Unit

}

/*
 * Gathers the settings for one SSH connection: endpoint, password or PEM key with passphrase,
 * server key check, pty options, time limit and transfer protocol. The companion apply lets Java
 * callers pass pty options as a java.util.List.
 */
package com.daldatix.server.utils.ssh

import java.util

import com.daldatix.ssh.FileTransferProtocol

import scala.collection.JavaConverters._

case class SshConnectionConfig(host: String, port: Int, user: String, password: String, privateKey: String, privateKeyPassphrase: String, sshkeyVerifier: SshServerKeyVerifier, ptyConfigurations: Seq[SshPtyConfiguration], maxConnTime: Long, fileTransferProtocol: FileTransferProtocol)

object SshConnectionConfig {
  def apply(host: String, port: Int, user: String, password: String, privateKey: String, privateKeyPassphrase: String, sshkeyVerifier: SshServerKeyVerifier, ptyConfigurations: util.List[SshPtyConfiguration], maxConnTime: Long, fileTransferProtocol: FileTransferProtocol): SshConnectionConfig = {
    // asScala wraps the Java list without copying it, so later changes to that list show through
    // ptyConfigurations.
    new SshConnectionConfig(host, port, user, password, privateKey, privateKeyPassphrase, sshkeyVerifier, ptyConfigurations.asScala, maxConnTime, fileTransferProtocol)
  }
}

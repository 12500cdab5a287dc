package com.daldatix.ssh

import java.io.File
import java.lang.ProcessBuilder.Redirect
import java.net.{InetAddress, ServerSocket, Socket}
import java.nio.file.{Files, Path}
import java.security.MessageDigest
import java.util

import com.daldatix.server.utils.ssh.SshPtyConfiguration
import com.daldatix.ssh.utils.{Credentials, Hex}
import org.apache.sshd.common.config.keys.{PublicKeyEntry, PublicKeyEntryResolver}

import scala.collection.JavaConverters._

/**
 * Debian's OpenSSH daemon on a free port of 127.0.0.1, started once per test run, with the test
 * user `dxtest` (password `dxpass`, login shell /bin/sh, made with useradd if missing: needs root),
 * `dxbash` (same password, bash with Debian's default profile from /etc/skel) and an EC key in PEM
 * form that it accepts.
 */
object TestSshd {
  val user = "dxtest"
  val password = "dxpass"
  val bashUser = "dxbash"
  val dir: Path = Files.createTempDirectory("sshd")
  val port: Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  private def exec(input: String, cmd: String*): Int = {
    val p = new java.lang.ProcessBuilder(cmd: _*).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start()
    p.getOutputStream.write(input.getBytes); p.getOutputStream.close()
    p.waitFor()
  }
  private def run(cmd: String*): Unit = require(exec("", cmd: _*) == 0, cmd.mkString(" "))

  run("chmod", "755", dir.toString)
  run("ssh-keygen", "-q", "-t", "ecdsa", "-N", "", "-f", s"$dir/host_key")
  run("ssh-keygen", "-q", "-t", "ecdsa", "-m", "PEM", "-N", "", "-f", s"$dir/user_key")
  Files.copy(dir.resolve("user_key.pub"), dir.resolve("authorized_keys"))
  run("chmod", "644", s"$dir/authorized_keys")
  if (exec("", "id", user) != 0) run("useradd", "-m", "-s", "/bin/sh", user)
  if (exec("", "id", bashUser) != 0) run("useradd", "-m", "-s", "/bin/bash", bashUser)
  require(exec(s"$user:$password\n$bashUser:$password\n", "chpasswd") == 0)
  new File("/run/sshd").mkdirs()
  /** A directory the test user may write to. */
  val remoteDir: File = dir.resolve("remote").toFile
  remoteDir.mkdir()
  run("chmod", "777", remoteDir.toString)
  Files.write(dir.resolve("sshd_config"), Seq(
    "ListenAddress 127.0.0.1", s"HostKey $dir/host_key", s"PidFile $dir/sshd.pid",
    s"AuthorizedKeysFile $dir/authorized_keys", "StrictModes no", "UsePAM no", "PasswordAuthentication yes",
    "KbdInteractiveAuthentication no", s"AllowUsers $user $bashUser", "Subsystem sftp internal-sftp").asJava)

  private val daemon = new java.lang.ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", s"$dir/sshd_config", "-p", port.toString)
    .redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile).start()
  sys.addShutdownHook(daemon.destroy())
  private val started = System.currentTimeMillis()
  while (scala.util.Try(new Socket("127.0.0.1", port).close()).isFailure) {
    require(daemon.isAlive && System.currentTimeMillis() - started < 10000, "sshd did not start")
    Thread.sleep(100)
  }

  def userKey: String = new String(Files.readAllBytes(dir.resolve("user_key")))

  /** The server key as SshServerKeyVerifier writes it: "ec " and the MD5 of its X.509 encoding. */
  def hostKeyFingerprint: String = {
    val key = PublicKeyEntry.parsePublicKeyEntry(new String(Files.readAllBytes(dir.resolve("host_key.pub"))).trim)
      .resolvePublicKey(PublicKeyEntryResolver.FAILING)
    "ec " + Hex.toHex(MessageDigest.getInstance("MD5").digest(key.getEncoded))
  }

  def config(creds: Credentials, protocol: FileTransferProtocol = FileTransferProtocol.SFTP,
             hostKeys: Seq[String] = Nil): SshConfig = new SshConfig {
    override def getServerIp = InetAddress.getByName("127.0.0.1")
    override def getBaseSshPort: Integer = port
    override def getConnectionTimeout = 10000L
    override def getAllowedHostKeys: util.List[String] = hostKeys.asJava
    override def getCredentials: util.List[Credentials] = util.Arrays.asList(creds)
    override def getFileTransferProtocol = protocol
  }

  def manager(config: SshConfig): SshConnectionManager = new SshConnectionManager(config, 2, 600000L, 60000L, 1L, 100L,
    null, new DefaultExecutionMethod, new util.ArrayList[SshPtyConfiguration]())
}

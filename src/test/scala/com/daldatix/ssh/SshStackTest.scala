package com.daldatix.ssh

import java.io.{ByteArrayOutputStream, File, IOException}
import java.net.{InetSocketAddress, ServerSocket}
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.{KeyPairGenerator, PublicKey}
import java.util.Base64
import java.util.Collections.{emptyList, singletonList}
import java.util.regex.Pattern

import com.daldatix.io.{HookableSocket, NetworkUtils, SocketUtils}
import com.daldatix.server.utils.ssh.{IntelligentTerminalFilteringStream, SshServerKeyVerifier, SshdKeyPairProvider}
import com.daldatix.ssh.SshConnectionManager.SshAction
import com.daldatix.ssh.shell.ExpectExpression
import com.daldatix.ssh.utils.{SshKeyCredentials, UsernamePasswordCredentials}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Each job through the pool against OpenSSH; a new connection takes ~7 s (prompt learning). */
object SshStackTest {
  import TestSshd._
  lazy val passwordSftp: SshConnectionManager = manager(config(UsernamePasswordCredentials(user, password)))
  lazy val ecKeyScp: SshConnectionManager = manager(config(SshKeyCredentials(user, userKey, null), FileTransferProtocol.SCP))

  def withClient[T](m: SshConnectionManager)(f: SshClient => T): T = {
    val client = m.getClient(SshAction.EXECUTE_COMMAND)
    try f(client) finally m.returnClient(client)
  }

  /** Accepts connections on 127.0.0.1 and sends back what it reads. */
  lazy val echoPort: Int = {
    val server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))
    val t = new Thread(() => while (true) {
      val s = server.accept()
      new Thread(() => scala.util.Try(s.getInputStream.transferTo(s.getOutputStream))).start()
    })
    t.setDaemon(true); t.start()
    server.getLocalPort
  }
}

class SshStackTest {
  import SshStackTest._

  @Test def commandOutputWithoutEchoOrPromptByPasswordAndEcKey(): Unit = {
    for (m <- Seq(passwordSftp, ecKeyScp))
      withClient(m)(c => assertEquals("one\ntwo", c.doCommand("echo one; echo two", 10000L).getCommandResponse))
  }

  @Test def wrongPasswordIsAnAuthenticationFailure(): Unit = {
    val m = TestSshd.manager(TestSshd.config(UsernamePasswordCredentials(TestSshd.user, "wrong")))
    assertThrows(classOf[SshAuthenticationFailureException], () => m.getClient(SshAction.EXECUTE_COMMAND))
  }

  @Test def filesBothWaysOverSftpAndScp(): Unit = {
    for ((m, name) <- Seq(passwordSftp -> "sftp", ecKeyScp -> "scp")) withClient(m) { c =>
      val local = Files.createTempFile(name, ".txt")
      Files.write(local, s"over $name\n".getBytes)
      val remote = new File(TestSshd.remoteDir, s"$name.txt").getPath
      c.copyFilesToServer(singletonList(local.toString), remote,
        new FileAttributes(FileAttributes.Perm.READ_WRITE, FileAttributes.Perm.READ, FileAttributes.Perm.READ))
      val back = Files.createTempDirectory(name).resolve("sub/back.txt")
      c.fetchFiles(back.toString, singletonList(remote))
      assertTrue(Files.isRegularFile(back))
      assertEquals(s"over $name\n", new String(Files.readAllBytes(back)))
    }
  }

  /** SCP: a remote file that does not exist is an error, as over SFTP */
  @Test def scpDownloadOfAMissingFileFails(): Unit = withClient(ecKeyScp) { c =>
    val target = Files.createTempDirectory("scp").resolve("missing.txt").toString
    assertThrows(classOf[IOException], () => c.fetchFiles(target, singletonList("/nonexistent/missing.txt")))
  }

  /** SCP keeps the uploaded file's mode */
  @Test def scpUploadKeepsTheFileMode(): Unit = withClient(ecKeyScp) { c =>
    val local = Files.createTempFile("mode", ".txt")
    Files.setPosixFilePermissions(local, PosixFilePermissions.fromString("rw-r-----"))
    val remote = new File(TestSshd.remoteDir, "mode.txt").toPath
    c.copyFilesToServer(singletonList(local.toString), remote.toString,
      new FileAttributes(FileAttributes.Perm.READ_WRITE, FileAttributes.Perm.READ, FileAttributes.Perm.READ))
    assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(remote)))
  }

  /** into a shell with another prompt and back; a null expression list counts as an empty one */
  @Test def promptChangeIntoAnotherShellAndBack(): Unit = withClient(passwordSftp) { c =>
    val shell = c.asInstanceOf[PromptChangeableSshClient]
    shell.changeShell("env PS1='dx> ' sh", null, 10000L, Pattern.compile("dx> $"))
    assertEquals("dx> ", c.getLastSeenPrompt)
    assertEquals("inner", c.doCommand("echo inner", 10000L).getCommandResponse)
    shell.changeShell("exit", emptyList[ExpectExpression](), 10000L, Pattern.compile("\\$ $"))
    assertEquals("outer", c.doCommand("echo outer", 10000L).getCommandResponse)
  }

  @Test def hostKeyFingerprintAndAllowList(): Unit = {
    assertEquals(TestSshd.hostKeyFingerprint, passwordSftp.checkConnectivity())
    val refused = TestSshd.manager(TestSshd.config(UsernamePasswordCredentials(TestSshd.user, TestSshd.password),
      hostKeys = Seq("ec 00")))
    assertFalse(refused.isHostKeyOkay)
  }

  /** no allow-list: the first key seen at an address is kept and another one refused; a target without a verifier is refused */
  @Test def hostKeyWithoutAllowListIsTheFirstOneSeen(): Unit = {
    val gen = KeyPairGenerator.getInstance("EC")
    val (first, second) = (gen.generateKeyPair().getPublic, gen.generateKeyPair().getPublic)
    val address = new InetSocketAddress("127.0.0.1", 1)
    def verify(key: PublicKey) = new SshServerKeyVerifier(emptyList[String]()).verifyServerKey(null, address, key)
    assertTrue(verify(first)); assertFalse(verify(second)); assertTrue(verify(first))
    assertFalse(new UberSshServerKeyVerifier().verifyServerKey(null, address, first))
  }

  /** key text that holds no PEM key pair is a format error */
  @Test def keyTextWithoutPemKeyPairIsAFormatError(): Unit = {
    val pkcs8 = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder.encodeToString(
      KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate.getEncoded) + "\n-----END PRIVATE KEY-----\n"
    for (key <- Seq("not a key", pkcs8)) assertThrows(classOf[SshKeyFormatException], () => SshdKeyPairProvider(key, null))
  }

  /** a charset designation (ESC ( B, ESC ) 0) leaves neither its letter nor a newline */
  @Test def terminalFilterDropsCharsetDesignations(): Unit = {
    val out = new ByteArrayOutputStream()
    new IntelligentTerminalFilteringStream(out).write("a\u001b(Bb\u001b)0c".getBytes)
    assertEquals("abc", out.toString)
  }

  @Test def tunnelThroughTheDevice(): Unit = withClient(passwordSftp) { c =>
    val channel = c.getRemoteChannel("127.0.0.1", echoPort)
    channel.getOutputStream.write("ping\n".getBytes); channel.getOutputStream.flush()
    val buf = new Array[Byte](64)
    assertEquals("ping\n", new String(buf, 0, channel.getInputStream.read(buf)))
    channel.close()

    val socket = new HookableSocket()
    SocketUtils.replaceSocketImpl(socket, new SshForwardingSocketImpl(c))
    socket.connect(new InetSocketAddress("127.0.0.1", echoPort))
    socket.getOutputStream.write("pong\n".getBytes)
    assertEquals("pong\n", new String(buf, 0, socket.getInputStream.read(buf)))
    socket.close()

    val closedPort = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    assertTrue(new NetworkUtils().isPortOpenViaProxy("127.0.0.1", echoPort, new SshForwardingSocketImpl(c)))
    assertFalse(new NetworkUtils().isPortOpenViaProxy("127.0.0.1", closedPort, new SshForwardingSocketImpl(c)))
  }

  /** failed checks of a closed port leave the pooled connection usable */
  @Test def closedPortChecksKeepTheConnection(): Unit = withClient(passwordSftp) { c =>
    val closedPort = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    for (_ <- 1 to 5) assertFalse(new NetworkUtils().isPortOpenViaProxy("127.0.0.1", closedPort, new SshForwardingSocketImpl(c)))
    assertTrue(new NetworkUtils().isPortOpenViaProxy("127.0.0.1", echoPort, new SshForwardingSocketImpl(c)))
  }

  @Test def serverVersionIsTheBanner(): Unit = withClient(passwordSftp) { c =>
    assertTrue(c.getServerVersion.startsWith("SSH-2.0-OpenSSH"), c.getServerVersion)
  }
}

/*
 * Opens an SSH session with the Apache sshd client when a connector is built, then runs commands,
 * opens tunnelled TCP channels and moves files over that one session. All connectors share a
 * single started SshClient held by the companion object. Before connecting, each connector puts
 * its own host key verifier into a shared map keyed by host and port. Authentication uses a
 * password with keyboard-interactive fallback, or a private key, and each kind of failure maps to
 * its own exception type. File transfers use SCP or SFTP as configured, and closeSession closes
 * the session at once.
 */
package com.daldatix.server.utils.ssh

import java.io.{File, FileNotFoundException, InputStream, OutputStream}
import java.net.{InetSocketAddress, ServerSocket, SocketAddress}
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.{Files, Path, Paths}
import java.security.PublicKey
import java.util
import java.util.concurrent.{ConcurrentHashMap, TimeUnit}

import com.daldatix.server.utils.Logging
import com.daldatix.ssh.shell.ExpectExpression
import com.daldatix.ssh.{FileAttributes, RemoteChannel, _}
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.auth.keyboard.UserInteraction
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver
import org.apache.sshd.client.future.{ConnectFuture, OpenFuture}
import org.apache.sshd.client.keyverifier.ServerKeyVerifier
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.client.subsystem.sftp.SftpClient.{Attributes, OpenMode}
import org.apache.sshd.common.channel.{Channel, RequestHandler}
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.common.scp.ScpTransferEventListener
import org.apache.sshd.common.scp.ScpTransferEventListener.FileOperation
import org.apache.sshd.common.session.ConnectionService
import org.apache.sshd.common.util.buffer.Buffer
import org.apache.sshd.common.util.net.SshdSocketAddress

import scala.collection.JavaConversions._
import scala.util.Try

/**
 * Each instance owns one authenticated session created in the constructor. Construction can block
 * for up to two maxConnTime waits, one to connect and one to authenticate, and it throws rather
 * than returning a connector without a session.
 */
abstract class SshdConnector(connectionConfig: SshConnectionConfig) extends SshConnector with Logging {

  /**
   * Once the connect succeeds, any failure closes the session before the exception propagates.
   */
  protected val clientSession: ClientSession = {
    val client = SshdConnector.client
    // The key is the configured host text, while the companion looks the verifier up by numeric IP
    // and port. The two match only when the host is configured as an IP literal; otherwise the
    // shared fallback verifier decides. A later connector to the same target replaces this entry.
    SshdConnector.verifiers.put(s"${connectionConfig.host}:${connectionConfig.port}", connectionConfig.sshkeyVerifier)
    val connectFuture: ConnectFuture = client.connect(connectionConfig.user, connectionConfig.host, connectionConfig.port)

    val currentTimeMillis = System.currentTimeMillis()
    // maxConnTime is in milliseconds, as sshd's await(long) takes, matching the explicit
    // MILLISECONDS used in getRemoteChannel.
    if (connectFuture.await(connectionConfig.maxConnTime)) {
      if (connectFuture.isConnected) {
        val session = connectFuture.getSession()
        try {
          logger.debug(s"Opening connection to: ${connectionConfig.host}:${connectionConfig.port}")
          // A null privateKey selects password login. The password is offered both as a password
          // identity and through PasswordUserInteraction for keyboard-interactive prompts.
          if(connectionConfig.privateKey == null) {
            session.addPasswordIdentity(connectionConfig.password)
            session.setUserInteraction(new PasswordUserInteraction(connectionConfig))
          } else {
            session.addPublicKeyIdentity(new SshdKeyPairProvider(connectionConfig.privateKey, connectionConfig.privateKeyPassphrase).keyPair)
          }

          val sshkeyVerifier = connectionConfig.sshkeyVerifier

          // auth() starts authentication asynchronously. The future is awaited with a fresh
          // maxConnTime budget, not what remains after connecting.
          val auth = session.auth()

          val start = System.currentTimeMillis()
          if (!auth.await(connectionConfig.maxConnTime) || !auth.isSuccess) {
            logger.info(s"Authentication for ${connectionConfig.host} failed with result: (done, value) = (${auth.isDone}, ${auth.isSuccess}) waited_for_millis=${(System.currentTimeMillis() - start)}, max_conn_time=${connectionConfig.maxConnTime}")
            // The verifier's state tells failures apart. If the host key passed, a finished future
            // means the credentials were refused, and an unfinished one means the wait ran out. If
            // it did not pass, the host key is blamed and the last key seen is reported.
            if (sshkeyVerifier.getVerifiedSuccessfully) {
              if (auth.isDone) {
                throw new SshAuthenticationFailureException(connectionConfig.host, connectionConfig.user, auth.getException)
              } else {
                throw new SshConnectionTimeoutException(connectionConfig.maxConnTime)
              }
            } else {
              throw new SshHostkeyVerificationFailureException(connectionConfig.host, connectionConfig.user, sshkeyVerifier.getLastVerified)
            }
          }
        } catch {
          // Exceptions already of type SshClientException pass through unchanged after the close.
          // Anything else is wrapped, so callers only ever see SshClientException.
          case e: SshClientException => close(session); throw e
          case e: Exception => close(session); throw new SshClientException("Unknown error getting client session", e)
        }
        session
      } else {
        throw new SshClientOpenConnectionException(s"Failed to connect to server: ${connectionConfig.host}:${connectionConfig.port}", connectionConfig.host, connectionConfig.port, connectFuture.getException)
      }
    } else {
      // A connect that completes after the timeout has its session closed.
      connectFuture.addListener((f: ConnectFuture) => if (f.isConnected) close(f.getSession))
      logger.error(s"SshdConnector Timeout on ${connectionConfig.host} after waiting (${System.currentTimeMillis - currentTimeMillis}) ms. maxConnTime=${connectionConfig.maxConnTime}")
      throw new SshConnectionTimeoutException(connectionConfig.maxConnTime)
    }
  }

  /**
    * Executes the given command and returns the standard output as a single string.
    */
  @throws[CommandExecutionTimeoutException](classOf[CommandExecutionTimeoutException])
  @throws[CommandExecutionException](classOf[CommandExecutionException])
  override def executeCommand(cmd: String, timeout: Long, extraExpressions: util.List[_ <: ExpectExpression]): String = {
    // Example: output lines "a" and "b" produce "a\nb\n". Every line, including the last, ends
    // with a newline.
    val stringBuilder = new StringBuilder()

    val stringify = new SshCommandResponseGenerator {
      override def getResponseForLine(line: String) = {
        stringBuilder.append(line).append('\n')
        ""
      }

      override def dropLines(n: Int) = Unit
    }

    // The collected text is returned only if this call completes normally; timeout and execution
    // exceptions propagate instead.
    executeCommand(cmd, timeout, stringify, extraExpressions)

    stringBuilder.result()
  }

  override def getServerVersion: String = clientSession.getServerVersion

  /**
   * Binds port 0 so the OS picks a free ephemeral port, reads its number, then releases the socket
   * before returning.
   */
  private def getFreePort(): Int = {
    val s = new ServerSocket(0)
    try {
      s.getLocalPort
    } finally {
      s.close()
    }
  }
  /**
   * The free port serves only as the local address label of a direct-tcpip channel. Data moves
   * through the channel's streams, not through a listening socket.
   */
  override def getRemoteChannel(remoteHost: String, remotePort: Int): RemoteChannel = {
    val forwardedPort = getFreePort()
    // Establish a local port forwarding from local address:forwardedPort to remoteHost:remotePort
    val local = new SshdSocketAddress("", forwardedPort)
    val remote = new SshdSocketAddress(remoteHost, remotePort)
    val channel = clientSession.createDirectTcpipChannel(local, remote)
    val openFuture: OpenFuture = channel.open()
    // The await result is ignored and isOpened decides, so both a timeout and a refusal land in
    // the else branch.
    openFuture.await(connectionConfig.maxConnTime, TimeUnit.MILLISECONDS)
    if (openFuture.isOpened) {
      new RemoteChannel {
        // The inverted streams face the caller: reading yields data from remoteHost, and writing
        // sends data to it.
        override def getInputStream: InputStream = channel.getInvertedOut

        override def getOutputStream: OutputStream = channel.getInvertedIn

        // A graceful close lets queued data drain, then the forwarding entry for the same local
        // address is removed.
        override def close(): Unit = {
          channel.close(false)
          clientSession.stopLocalPortForwarding(local)
        }
      }
    } else {
      // Closed at once: a graceful close would send a close for a channel the server never opened.
      channel.close(true)
      throw new SshConnectivityFailureException(remoteHost, remotePort, openFuture.getException)
    }
  }

  /**
   * Returns the key text that this connection's own verifier recorded, the same object registered
   * in the companion's map at connect time.
   */
  override def getDeviceSshHostKey: String = connectionConfig.sshkeyVerifier.getLastVerified

  /**
   * Both protocols follow one naming rule. A single path with localDirectory not ending in "/"
   * makes localDirectory the exact target file; otherwise each file keeps its base name under
   * localDirectory.
   */
  override def fetchFiles(localDirectory: String, filePaths: util.List[String]): Unit = {
    def fetchFilesScp(localDirectory: String, filePaths: util.List[String]): Unit = {
      // OpenSSH reports a missing file as a warning, which sshd only logs, so arrival is watched.
      var arrived = false
      // One listener serves the whole call. It sets arrived whenever a file finishes, and because
      // downloads run one after another, a single flag is enough.
      val scp = clientSession.createScpClient(new ScpTransferEventListener {
        override def endFileEvent(op: FileOperation, file: Path, length: Long, perms: util.Set[PosixFilePermission], thrown: Throwable): Unit = arrived = true
      })

      filePaths foreach { filePath =>
        // The base name is the text after whichever of "/" or "\" comes last. For example,
        // "/var/log/x.log" gives "x.log", "C:\d\y.txt" gives "y.txt", and a name with neither
        // separator stays whole.
        val localFile = if (filePaths.size() == 1 && !localDirectory.endsWith("/")) {
          // We are requested to download a single file, and to store it in given location
          localDirectory
        } else {
          // Multiple files to be stored under a directory
          s"$localDirectory${File.separator}${filePath.substring(Math.max(filePath.lastIndexOf('/') + 1, filePath.lastIndexOf('\\') + 1))}"
        }

        // Parent directories of the target are created in both the exact-target and directory
        // cases.
        new File(localFile).getAbsoluteFile.getParentFile.mkdirs()
        // Reset for each file so that an earlier arrival is not counted. The first missing file
        // throws and stops the loop, so later paths are not fetched.
        arrived = false
        scp.download(filePath, localFile)
        if (!arrived) throw new FileNotFoundException(s"$filePath was not received over SCP")
      }
    }

    def fetchFilesSftp(localDirectory: String, filePaths: util.List[String]): Unit = {
      val sftp = clientSession.createSftpClient()

      try {
        filePaths foreach { filePath =>
          // The remote stream opens before the local name is computed, so an unreadable path
          // throws here and aborts the remaining files.
          val is = sftp.read(filePath)
          // An empty name makes Paths.get below resolve to localDirectory itself as the target
          // file.
          val localFile = if (filePaths.size() == 1 && !localDirectory.endsWith("/")) {
            // We are requested to download a single file, and to store it in given location
            ""
          } else {
            // Multiple files to be stored under a directory
            filePath.substring(Math.max(filePath.lastIndexOf('/') + 1, filePath.lastIndexOf('\\') + 1))
          }

          // Unlike the SCP path, this creates localDirectory itself, including in the single-file
          // case.
          new File(localDirectory).mkdirs()
          val targetFile = Paths.get(localDirectory, localFile)
          // REPLACE_EXISTING overwrites any local file left by an earlier fetch.
          Files.copy(is, targetFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
          is.close()
        }
      } finally {
        // Errors from closing are swallowed so they cannot mask an exception thrown in the loop.
        Try(sftp.close())
      }
    }

    // The match has no default case, so any other protocol value throws a MatchError.
    connectionConfig.fileTransferProtocol match {
      case FileTransferProtocol.SCP => fetchFilesScp(localDirectory, filePaths)
      case FileTransferProtocol.SFTP => fetchFilesSftp(localDirectory, filePaths)
    }
  }

  override def copyFilesToServer(localFiles: util.List[String], remoteDirectory: String, attr: FileAttributes): Unit = {
    def copyFilesToServerScp(localFiles: util.List[String], remoteDirectory: String, attr: FileAttributes): Unit = {
      val scp = clientSession.createScpClient()

      localFiles foreach { localFileName =>
        val localFile = new File(localFileName)
        // Unlike the fetch methods, a single file always takes remoteDirectory as its exact name,
        // with no trailing-slash check. Multiple files are joined using the local platform's
        // File.separator.
        val remoteFileName = if(localFiles.size() == 1) {
          // We are copying a single file. Treat the value of remoteDirectory  argument as an exact target file name
          remoteDirectory
        } else {
          // Treat remoteDirectory as directory name
          remoteDirectory+File.separator+localFile.getName
        }
        // attr is not used on the SCP path: the file keeps its local mode. PreserveAttributes is
        // not asked for, as sshd 1.7 then sends every file as 0644.
        scp.upload(localFileName, remoteFileName)
      }
    }

    def copyFilesToServerSftp(localFiles: util.List[String], remoteDirectory: String, attr: FileAttributes): Unit = {
      val sftp = clientSession.createSftpClient()
      // Converts daldatix generic file attributes to SFTP IETF draft file attributes
      def toSftpAttributes(attr: FileAttributes) = {
        // The values are POSIX mode bits: owner read 0x100 is octal 0400, group read 0x20 is octal
        // 0040, and other read 0x4 is octal 0004.
        val permUser = attr.owner match {
          case FileAttributes.Perm.READ => 0x100
          case FileAttributes.Perm.READ_WRITE => 0x180
          case FileAttributes.Perm.READ_WRITE_EXECUTE => 0x1C0
        }

        val permGroup = attr.group match {
          case FileAttributes.Perm.READ => 0x20
          case FileAttributes.Perm.READ_WRITE => 0x30
          case FileAttributes.Perm.READ_WRITE_EXECUTE => 0x38
        }

        val permOther = attr.other match {
          case FileAttributes.Perm.READ => 0x4
          case FileAttributes.Perm.READ_WRITE => 0x6
          case FileAttributes.Perm.READ_WRITE_EXECUTE => 0x7
        }

        // Example: owner READ_WRITE, group READ and other READ give 0x180 | 0x20 | 0x4 = 0x1A4,
        // which is octal 0644.
        new Attributes().perms(permUser | permGroup | permOther)
      }

      // Create destination file with given attributes (permissions)
      def setAttributes(remoteFileName: String): Unit = {
        // The file is created and truncated so its mode is set before any content is written. The
        // handle serves only this creation.
        val h = sftp.open(remoteFileName, util.EnumSet.of(OpenMode.Create, OpenMode.Truncate, OpenMode.Write))
        try {
          sftp.setStat(remoteFileName, toSftpAttributes(attr))
        } finally {
          Try(sftp.close(h))
        }
      }

      def writeFile(remoteFileName: String, localFile: File): Unit = {
        // This is a second open, for writing. The file already exists with the mode set by
        // setAttributes.
        val os = sftp.write(remoteFileName)
        try {
          Files.copy(localFile.toPath, os)
          os.flush()
        } finally {
          Try(os.close())
        }
      }

      try {
        localFiles foreach { localFileName =>
          val localFile = new File(localFileName)
          val remoteFileName = if(localFiles.size() == 1) {
            // We are copying a single file. Treat the value of remoteDirectory  argument as an exact target file name
            remoteDirectory
          } else {
            // Treat remoteDirectory as directory name
            remoteDirectory+File.separator+localFile.getName
          }
          // The order matters: setAttributes truncates, so running it after writeFile would leave
          // the file empty.
          setAttributes(remoteFileName)
          writeFile(remoteFileName, localFile)
        }
      } finally {
        Try(sftp.close())
      }
    }

    connectionConfig.fileTransferProtocol match {
      case FileTransferProtocol.SCP => copyFilesToServerScp(localFiles, remoteDirectory, attr)
      case FileTransferProtocol.SFTP => copyFilesToServerSftp(localFiles, remoteDirectory, attr)
    }
  }

  /**
   * Package-private closer for the session built in the constructor; it closes immediately rather
   * than gracefully.
   */
  private[ssh] def closeSession() = {
    close(clientSession)
  }

  private def close(session: ClientSession): Unit = {
    logger.debug(s"Closing connection to: ${connectionConfig.host}:${connectionConfig.port}")
    // close(true) ends the session at once, without waiting for pending writes.
    session.close(true)
  }
}

object SshdConnector {
  /**
   * Created and started once, when the companion is first used; every connector's session comes
   * from this client.
   */
  private val client = SshClient.setUpDefaultClient()
  // No SSH config file entries are applied, so host, port and user come only from the connect
  // call.
  client.setHostConfigEntryResolver(HostConfigEntryResolver.EMPTY)
  client.setUserAuthFactories(SshClient.DEFAULT_USER_AUTH_FACTORIES)

  // loadKeys returns null instead of reading default key files. Identities come only from what
  // each session adds in the constructor.
  client.setKeyPairProvider(
    new KeyPairProvider {
      override def loadKeys() = null
    })

  /**
   * Decides whenever no verifier is registered under the connecting address.
   */
  private val verifier = new UberSshServerKeyVerifier()

  /**
   * The host key is checked during key exchange, before the connect future hands out the session,
   * so each connection registers its own verifier here by "ip:port" before connecting. A target
   * without one is refused.
   */
  private val verifiers = new ConcurrentHashMap[String, SshServerKeyVerifier]()

  // Server keep-alive and other global requests are answered by GlobalKeepAliveRequestHandler
  // below.
  client.setGlobalRequestHandlers(util.Collections.singletonList(GlobalKeepAliveRequestHandler))
  client.setServerKeyVerifier(new ServerKeyVerifier {
    override def verifyServerKey(session: ClientSession, remoteAddress: SocketAddress, serverKey: PublicKey): Boolean = {
      val target = remoteAddress match {
        case a: InetSocketAddress => s"${a.getAddress.getHostAddress}:${a.getPort}"
        case a => String.valueOf(a)
      }
      // Option wraps the map's null result for an unknown target, which routes the check to the
      // fallback verifier.
      scala.Option[ServerKeyVerifier](verifiers.get(target)).getOrElse(verifier).verifyServerKey(session, remoteAddress, serverKey)
    }
  })
  client.start()
}

/**
 * Supplies the configured password to password and keyboard-interactive prompts, and ignores
 * welcome banners.
 */
class PasswordUserInteraction(val connectionConfig: SshConnectionConfig) extends UserInteraction with Logging {
  override def welcome(session: ClientSession, banner: String, lang: String): Unit = {}

  override def isInteractionAllowed(session: ClientSession): Boolean = true

  /**
    * single password prompt
    */
  override def getUpdatedPassword(session: ClientSession, prompt: String, lang: String): String = {
    // Answers every password-change prompt with the same configured password, whatever the prompt
    // text says.
    connectionConfig.password
  }

  /**
    * multi-tier prompt: if any prompt contains "password" (case-insensitive) the password is sent, otherwise no responses are returned
    */
  override def interactive(session: ClientSession, name: String, instruction: String, lang: String, prompt: Array[String], echo: Array[Boolean]): Array[String] = {
    // The match is case-insensitive, so "Enter PASSWORD:" matches. Only one answer is returned
    // even for several prompts: ["Password:", "OTP:"] yields just the password.
    prompt.find(_.toLowerCase.contains("password")) match {
      case Some(_) =>
        logger.debug(s"sending password for interactive authentication to: {${connectionConfig.host}}")
        Array(connectionConfig.password)
      case _ =>
        logger.warn(s"No password was found in prompt $prompt")
        // An empty answer array is returned when no prompt mentions a password, for example a lone
        // "Verification code:" prompt.
        Array()
    }
  }
}

/**
 * Replies success to every channel request of any type, without reading the buffer.
 */
object ChannelKeepAliveRequestHandler extends RequestHandler[Channel] with Logging {
  override def process(t: Channel, request: String, wantReply: Boolean, buffer: Buffer): RequestHandler.Result = {
    RequestHandler.Result.ReplySuccess
  }
}

/**
 * Replies success to every global request of any type, without reading the buffer.
 */
object GlobalKeepAliveRequestHandler extends RequestHandler[ConnectionService] with Logging {
  override def process(t: ConnectionService, request: String, wantReply: Boolean, buffer: Buffer): RequestHandler.Result = {
    RequestHandler.Result.ReplySuccess
  }
}

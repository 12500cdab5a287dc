package daldatix.collector.commands.remote

import scala.concurrent.duration.FiniteDuration

/**
 * An operation a command step performs on the remote device, run by the client actor of its
 * connection.
 */
trait RemoteOperation {
  /**
   * The tags a device needs so that the operation can run on it (e.g. the connection was found by
   * interrogation); a knowledge-base query requires each one as an equals requirement.
   */
  def requiredTags: Map[String, String]
}

/**
 * A command run in a shell over SSH.
 *
 * @param command the command; `${name}` is replaced by a step variable, device tag or credential,
 *                and `$$` stands for `$`
 * @param timeout how long the command may run; None leaves it to the client's settings
 * @param expect extra patterns that end the command's output besides the prompt
 */
case class SshOperation(command: String,
                        timeout: Option[FiniteDuration] = None,
                        expect: Seq[String] = Seq.empty,
                        requiredTags: Map[String, String] = SshOperation.RequiredTags) extends RemoteOperation

object SshOperation {
  /**
   * Set by the SSH connectivity interrogation.
   */
  val RequiredTags = Map("ssh" -> "true")
}

/**
 * A request sent over HTTPS.
 *
 * @param request the path (with query) of the request; `${name}` is replaced as in [[SshOperation]]
 * @param method the HTTP method
 * @param headers extra headers of the request
 */
case class HttpOperation(request: String,
                         method: String = "GET",
                         headers: Map[String, String] = Map.empty,
                         requiredTags: Map[String, String] = HttpOperation.RequiredTags) extends RemoteOperation

object HttpOperation {
  /**
   * Set by the HTTPS connectivity interrogation.
   */
  val RequiredTags = Map("https" -> "true")
}

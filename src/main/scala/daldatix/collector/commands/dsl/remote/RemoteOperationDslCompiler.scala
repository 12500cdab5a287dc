package daldatix.collector.commands.dsl.remote

import daldatix.collector.commands.remote.{HttpOperation, RemoteOperation, SshOperation}

import scala.reflect.runtime.universe._
import scala.util.{Failure, Success, Try}

/**
 * Compiles the remote part of a command step.
 *
 * @tparam A the type of the operation's output, which the step's parser reads
 */
trait RemoteOperationDslCompiler[A] {
  def compile(dsl: String): Try[RemoteOperation]

  def outputType: TypeTag[A]
}

/**
 * The text is the shell command.
 */
class SshOperationDslCompiler extends RemoteOperationDslCompiler[String] {
  override def compile(dsl: String): Try[RemoteOperation] =
    if (dsl.trim.isEmpty) Failure(new IllegalArgumentException("The SSH command is empty"))
    else Success(SshOperation(dsl.trim))

  override def outputType: TypeTag[String] = typeTag[String]
}

/**
 * The text is a request path, optionally after an upper-case method: `GET /api/v1/status`.
 */
class HttpOperationDslCompiler extends RemoteOperationDslCompiler[String] {
  private val MethodAndRequest = """([A-Z]+)\s+(\S+)""".r
  private val Request = """(/\S*)""".r

  override def compile(dsl: String): Try[RemoteOperation] = dsl.trim match {
    case MethodAndRequest(method, request) => Success(HttpOperation(request, method))
    case Request(request) => Success(HttpOperation(request))
    case other => Failure(new IllegalArgumentException(s"Not an HTTP request: '$other' (expected '[METHOD] /path')"))
  }

  override def outputType: TypeTag[String] = typeTag[String]
}

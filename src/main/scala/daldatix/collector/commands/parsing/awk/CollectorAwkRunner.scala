/*
 * Runs one compiled AWK script class over a string input and gathers what it emitted. Each call
 * builds fresh DaldatixAwkSettings holding the time and variables, feeds the input as a stream,
 * and buffers printed output. It then creates a new script instance and calls ScriptMain.
 * Afterwards the settings hold the metrics, tags and dynamic variables, which toOutput copies into
 * an AwkOutput.
 */
package daldatix.collector.commands.parsing.awk

import java.io._

import com.daldatix.metrics.Metric
import com.typesafe.scalalogging.StrictLogging
import daldatix.collector.GenericFailure
import org.jawk.backend.IAwkScript

import scala.util.{Failure, Success, Try}
import scala.util.control.NonFatal

class CollectorAwkRunner(scriptClass: Class[_ <: IAwkScript], val parsedVariablesKeys: Set[String]) extends StrictLogging {
  /**
   * Runs the awk code
   */
  def run(input: String, variables: Map[DaldatixAwkVariableKey, AnyRef], time: Long): Try[AwkOutput] = {
    try {
      val settings = new DaldatixAwkSettings(time, variables)

      // Input bytes use the platform default charset, while the print stream writes UTF-8.
      settings.setInput(new ByteArrayInputStream(input.getBytes()))
      settings.setLogger(logger.underlying)

      // Capture output to buffer, in order to give back as raw output in result
      val outputStream = new ByteArrayOutputStream()
      settings.setOutputDestination(new PrintStream(outputStream, true, "utf-8"))

      try {
        // A new instance per run means no instance fields carry over between calls.
        val script = scriptClass.getConstructor().newInstance()

        script.ScriptMain(settings)

        Success(toOutput(settings, outputStream))
      } catch {
        // LinkageError is not matched by NonFatal, so it is handled on its own
        case e: LinkageError => Failure(new GenericFailure(s"Failed to execute AWK code", Option(e)))
        case NonFatal(e) => Failure(new GenericFailure(s"Failed to execute AWK code", Option(e)))
      }
    }
  }

  private def toOutput(settings: DaldatixAwkSettings, outputStream: ByteArrayOutputStream): AwkOutput = AwkOutput(
    outputStream.toString,
    settings.daldatixOutput.metrics.toSet,
    settings.daldatixOutput.tags.toMap,
    settings.daldatixOutput.dynamicVariables.mapValues(_.toSet).toMap)
}

case class AwkOutput(raw: String,
                     metrics: Set[Metric],
                     tags: Map[String, String],
                     dynamicVariables: Map[String, Set[String]])

package daldatix.collector.commands.parsing.awk

import daldatix.collector.GenericFailure
import daldatix.collector.commands.GlobalVariablesNames
import daldatix.collector.commands.parsing.awk.extension.{DynamicVariableJawkExtension, DaldatixVarsJawkExtension}
import org.jawk.backend.AwkCompilerImpl
import org.jawk.ext.JawkExtension

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.{Failure, Try}

object CollectorAwkCompiler {
  private val BUILTIN_AVAILABLE_VARIABLES: Set[DynamicVariableKey] = Set(DynamicVariableKey(s"${GlobalVariablesNames.CREDENTIALS_PREFIX}.${GlobalVariablesNames.API_KEY_TAG}"))
}

/**
 * this class is responsible to compiles collector AWK scripts'.
 * it loads collector's addition extensions into Jawk (dynamic variable assignment and daldatix_vars access).
 */
class CollectorAwkCompiler(awkHeader: String, awkCompiler: AwkCompilerImpl) {

  /**
   * Use this method to compile a script's body.
   *
   * @param scriptName the script name, used for generating the class name
   * @param awkCode the awk script itself
   *
   * @return [[Success]] with [[CollectorAwkRunner]] if the compilation succeeded, [[Failure]] otherwise.
   */
  def compile(scriptName: String, awkCode: String, availableVariables: Set[DaldatixAwkVariableKey]): Try[CollectorAwkRunner] = Try {
    // The credentials API key is always resolvable, whatever the caller passes.
    val allAvailableVariables = CollectorAwkCompiler.BUILTIN_AVAILABLE_VARIABLES ++ availableVariables
    val outputDynamicVariables = mutable.Set.empty[String] // filled in by the dynamic variable extension
    val additionalExtensions = createAdditionalExtensions(allAvailableVariables, outputDynamicVariables)

    val awkScriptClass = awkCompiler.compile(toClassName(scriptName), awkHeader + awkCode, additionalExtensions.asJava)

    // Runs after compile so the immutable copy holds the names the extension recorded while
    // compiling.
    new CollectorAwkRunner(awkScriptClass, outputDynamicVariables.toSet)
  }.recoverWith {
    // Every exception, including one from the class name, is reported with the script name and its
    // code.
    case e => Failure(GenericFailure(s"Failed to compile AWK code of command '$scriptName'. Code:\n$awkCode", Some(e)))
  }

  /**
   * Each dash-separated part is capitalised and the rest lowercased, so "check-disk" becomes
   * "CheckDisk". An empty part, as in "a--b", throws on charAt(0), which the Try turns into a
   * Failure.
   */
  private def toClassName(scriptName: String) = scriptName.split("-").map(s => s.charAt(0).toUpper + s.substring(1).toLowerCase).mkString
  private def createAdditionalExtensions(availableVariables: Set[DaldatixAwkVariableKey], outputDynamicVariables: mutable.Set[String]): Map[String, JawkExtension] = {
    // Jawk expects a Map[String, JawkExtension]: each keyword of an extension is mapped to the extension itself.
    val dynamicVariablesExtension = new DynamicVariableJawkExtension(outputDynamicVariables)
    val variablesExtension = new DaldatixVarsJawkExtension(availableVariables)

    def mapFromKeywords(extension: JawkExtension) = extension.extensionKeywords().map(_ -> extension).toMap

    // If both extensions declare the same keyword, ++ keeps the DaldatixVarsJawkExtension entry.
    mapFromKeywords(dynamicVariablesExtension) ++ mapFromKeywords(variablesExtension)
  }
}

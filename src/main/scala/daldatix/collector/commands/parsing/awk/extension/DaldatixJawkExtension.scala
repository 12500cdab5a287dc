package daldatix.collector.commands.parsing.awk.extension

import com.typesafe.scalalogging.StrictLogging
import daldatix.collector.commands.parsing.awk.DaldatixAwkSettings
import org.jawk.ext.JawkExtension
import org.jawk.jrt.{ JRT, VariableManager }
import org.jawk.util.AwkSettings

/**
 * Base Daldatix implementation of the {@link JawkExtension}.
 *
 * This helps us to ensure that the extension is only used with our custom {@link AwkSettings}.
 */
abstract class DaldatixJawkExtension extends JawkExtension with StrictLogging {
  /**
   * This is null until init runs, so init must come before invoke.
   */
  private var daldatixSettings: Option[DaldatixAwkSettings] = _

  override def init(vm: VariableManager, jrt: JRT, settings: AwkSettings): Unit = {
    this.daldatixSettings = settings match {
      // Settings that are not DaldatixAwkSettings give None, which makes every invoke a no-op.
      case daldatixSettings: DaldatixAwkSettings => Some(daldatixSettings)
      case _                                 => None
    }
  }

  override def invoke(keyword: String, args: Array[AnyRef]): AnyRef = {
    // Returns null to Jawk when settings are missing or the subclass returns None.
    daldatixSettings.flatMap(invoke(keyword, args, _)).getOrElse(null)
  }

  def invoke(keyword: String, args: AnyRef*): AnyRef = invoke(keyword, args.toArray)

  protected def invoke(keyword: String, args: Array[AnyRef], settings: DaldatixAwkSettings): Option[AnyRef]
}

object DaldatixJawkExtension {

  @throws[IllegalArgumentException]
  private[extension] def throwUnsupportedKeyword(keyword: String): Nothing =
    throw new IllegalArgumentException(s"Extension doesn't support the keyword: $keyword")
}

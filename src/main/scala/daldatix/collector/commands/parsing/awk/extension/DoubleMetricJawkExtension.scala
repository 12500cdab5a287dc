/*
 * Appends a double metric to the shared Daldatix output whenever an AWK script calls one of two
 * extension functions. Both take a name, an associative array of tags, a data-source type, a step
 * and a value; the live-config variant also takes a display name, an optional display type and
 * optional identity tags, which become extra tags. Arguments are converted from AWK strings or
 * numbers, and a call with an empty value string adds nothing.
 */
package daldatix.collector.commands.parsing.awk.extension

import com.daldatix.metrics.{ DoubleMetric, LiveConfigTags }
import daldatix.collector.commands.parsing.awk.DaldatixAwkSettings
import daldatix.collector.commands.parsing.awk.extension.DoubleMetricJawkExtension._
import org.jawk.ext.JawkExtension
import org.jawk.jrt.AssocArray

import scala.collection.JavaConverters._

/**
  * Exposes an AWK extension function that enables adding double metrics to the daldatix output.
  */
class DoubleMetricJawkExtension extends DaldatixJawkExtension {
  override def getExtensionName(): String = "Daldatix Double Metric"

  override def extensionKeywords(): Array[String] = Array(KEYWORD_SIMPLE, KEYWORD_LIVE_CONFIG)

  /**
   * Every keyword receives argument 1 as an AWK associative array, which parseTags reads as the
   * tag map.
   */
  override def getAssocArrayParameterPositions(extensionKeyword: String, numArgs: Int): Array[Int] = Array(1)

  /**
   * The simple form needs exactly 5 arguments; the live-config form accepts 6, 7 or 8, since
   * arguments 6 and 7 are optional.
   */
  override def validateArguments(keyword: String, args: Array[AnyRef]): Unit = keyword match {
    case KEYWORD_SIMPLE      => JawkExtension.checkNumArgs(keyword, args, 5)
    case KEYWORD_LIVE_CONFIG => JawkExtension.checkNumArgs(keyword, args, 6, 7, 8)
  }

  override protected def invoke(keyword: String, args: Array[AnyRef], settings: DaldatixAwkSettings): Option[AnyRef] = {
    val name = args(0).asInstanceOf[String]
    val tags = parseTags(keyword, args)
    val dsType = args(2).asInstanceOf[String]
    // An empty string gives no step, and a string is read as a double before truncation, so "60.9"
    // becomes 60.
    val step = args(3) match {
      case num: String => if(num.isEmpty) None else Some(num.toDouble.toLong)
      case num: Number => Some(num.longValue())
    }
    // An empty value string skips the metric entirely because the foreach below runs only on Some.
    val value = args(4) match {
      case num: String => if(num.isEmpty) None else Some(num.toDouble)
      case num: Number => Some(num.doubleValue())
    }

    // Add the metric
    value.foreach { v =>
      val metric = DoubleMetric(
        tags = tags,
        value = v,
        timeStamp = settings.time,
        name = Some(name),
        step = step,
        dsType = Some(dsType))
      settings.daldatixOutput.metrics.append(metric)
    }

    // Jawk requires the method to return something...
    None
  }

  private def parseTags(keyword: String, args: Array[AnyRef]): Map[String, String] = {

    val initialTags: Map[String, String] =
      // Only entries with string keys are kept, and each value is converted to a string and
      // trimmed.
      args(1)
        .asInstanceOf[AssocArray]
        .getMap()
        .asScala
        .toMap
        .collect { case (key: String, value: AnyRef) => key -> value.toString.trim }

    val liveConfigTags: Map[String, String] =
      if (keyword == KEYWORD_LIVE_CONFIG) {
        val displayName = args(5).toString
        val displayTypeTag =
          args
            .lift(6)
            .collect {
              case displayType: String if displayType.nonEmpty =>
                Map(LiveConfigTags.DISPLAY_TYPE_TAG -> displayType)
            }
            .getOrElse(Map.empty)
        val identityTagsTag =
          args
            .lift(7)
            .collect {
              case useAsIdentityTags: String if useAsIdentityTags.nonEmpty =>
                Map(LiveConfigTags.IDENTITY_TAGS_TAG -> useAsIdentityTags)
            }
            .getOrElse(Map.empty)

        Map(
          LiveConfigTags.LIVE_CONFIG_TAG -> LiveConfigTags.LIVE_CONFIG_ENABLED_VALUE,
          LiveConfigTags.DISPLAY_NAME_TAG -> displayName
        ) ++ displayTypeTag ++ identityTagsTag
      } else {
        Map.empty
      }

    // Right-hand entries win on key clashes, so live-config tags replace any script tags with the
    // same names.
    initialTags ++ liveConfigTags
  }
}

object DoubleMetricJawkExtension {
  private[extension] val KEYWORD_SIMPLE      = "writeDoubleMetric"
  private[extension] val KEYWORD_LIVE_CONFIG = "writeDoubleMetricWithLiveConfig"
}

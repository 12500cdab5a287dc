/*
 * Adds five AWK functions to Jawk that turn script arguments into ComplexMetric records and append
 * them to the settings' output metrics. Jawk learns which arguments are associative arrays and
 * checks argument counts before invoke runs. invoke builds tags from the second argument, adding
 * live-config tags for the four-argument forms. It builds the value from the third argument: a
 * single-field object for uni-dimension keywords, or a sorted array of objects for multi-dimension
 * ones. The first argument becomes the metric name and the settings' time its timestamp.
 */
package daldatix.collector.commands.parsing.awk.extension

import com.daldatix.metrics.{ ComplexMetric, LiveConfigTags }
import daldatix.collector.commands.parsing.awk.DaldatixAwkSettings
import daldatix.collector.helpers.ordering.JsValueOrdering
import org.jawk.backend.AwkCompilerImpl
import org.jawk.ext.JawkExtension
import org.jawk.jrt.AssocArray
import spray.json.{ JsArray, JsObject, JsString, JsValue }

import scala.collection.JavaConverters._

/**
 * A pretty complex [[DaldatixJawkExtension]] which allows the user to write ComplexMetrics in a number of ways
 */
class ComplexMetricJawkExtension extends DaldatixJawkExtension {

  import ComplexMetricJawkExtension._

  override def getExtensionName(): String = "Daldatix Complex Metric"

  override def extensionKeywords(): Array[String] =
    Array(KEYWORD_UNIDIMENSION, KEYWORD_UNIDIMENSION_STRING, KEYWORD_UNIDIMENSION_LIVE_CONFIG,
      KEYWORD_MULTIDIMENSION, KEYWORD_MULTIDIMENSION_LIVE_CONFIG)

  /**
   * Positions are zero-based argument indexes: every form takes a tags array at index 1, and
   * multi-dimension forms also take a values array at index 2; an unlisted keyword throws a
   * MatchError.
   */
  override def getAssocArrayParameterPositions(extensionKeyword: String, numArgs: Int): Array[Int] = extensionKeyword match {
    case KEYWORD_UNIDIMENSION | KEYWORD_UNIDIMENSION_STRING | KEYWORD_UNIDIMENSION_LIVE_CONFIG => Array(1)
    case KEYWORD_MULTIDIMENSION | KEYWORD_MULTIDIMENSION_LIVE_CONFIG => Array(1, 2)
  }

  override def validateArguments(keyword: String, args: Array[AnyRef]): Unit = {
    keyword match {
      case KEYWORD_UNIDIMENSION | KEYWORD_UNIDIMENSION_STRING | KEYWORD_MULTIDIMENSION =>
        // The three arguments are name, tags array and value; live-config forms add a display name
        // as the fourth.
        JawkExtension.checkNumArgs(keyword, args, 3)
      case KEYWORD_UNIDIMENSION_LIVE_CONFIG | KEYWORD_MULTIDIMENSION_LIVE_CONFIG =>
        JawkExtension.checkNumArgs(keyword, args, 4)
    }
  }

  override protected def invoke(keyword: String, args: Array[AnyRef], settings: DaldatixAwkSettings): Option[AnyRef] = {
    // parse the name, value and tags for this metric
    val name = args(0).asInstanceOf[String]
    val tags = parseTags(keyword, args)
    val value = parseValue(keyword, args)
    val metric = ComplexMetric(tags, value, settings.time, Some(name))

    settings.daldatixOutput.metrics.append(metric)

    None
  }

  private def parseTags(keyword: String, args: Array[AnyRef]): Map[String, String] = {
    // Initial tags are based on the 2nd argument
    val initialTags = args(1).asInstanceOf[AssocArray].getMap.asScala.toMap.collect {
      // The collect drops entries whose key is not a String, and every value is stringified and
      // trimmed.
      case (key: String, value: AnyRef) => key -> value.toString.trim
    }

    // If this is "live config", add some tags
    val liveConfigTags: Map[String, String] = keyword match {
      case KEYWORD_UNIDIMENSION_LIVE_CONFIG | KEYWORD_MULTIDIMENSION_LIVE_CONFIG =>
        val displayName = args(3).asInstanceOf[String]
        Map(
          LiveConfigTags.LIVE_CONFIG_TAG -> LiveConfigTags.LIVE_CONFIG_ENABLED_VALUE,
          LiveConfigTags.DISPLAY_NAME_TAG -> displayName
        )
      case _ => Map()
    }

    // Because the live-config map comes second, its tags replace any user tag with the same key.
    initialTags ++ liveConfigTags
  }

  private def parseValue(keyword: String, args: Array[AnyRef]): JsValue = keyword match {
    case KEYWORD_UNIDIMENSION | KEYWORD_UNIDIMENSION_STRING | KEYWORD_UNIDIMENSION_LIVE_CONFIG =>
      // Uni-dimension values are simply a JsObject with a single field
      JsObject(
        VALUE_KEY -> JsString(args(2).toString.trim)
      )

    case KEYWORD_MULTIDIMENSION | KEYWORD_MULTIDIMENSION_LIVE_CONFIG =>
      // Parse the outer and inner keys
      val compositeKeyToObj = args(2).asInstanceOf[AssocArray].getMap.asScala

      val keyToTuples = compositeKeyToObj.map {
        case (key: String, value) =>
          // An AWK element written as arr[a, b] has a key joined by SUBSEP, so
          // arr["disk1","size"]=10 becomes ("disk1", "size", "10"); a key without SUBSEP makes
          // splitted(1) throw.
          val splitted = key.split(AwkCompilerImpl.SUBSEP)
          (splitted(0), splitted(1).trim, value.toString.trim)
      }.groupBy(_._1)

      // Each outer key yields one object, so disk1/size=10 and disk1/used=3 give
      // {"size":"10","used":"3"}; the outer key itself is not kept in the output.
      val jsons = keyToTuples.values.map { tuples =>
        val fields = tuples.map { case (_, secondDimensionKey, value) => secondDimensionKey -> JsString(value) }
        JsObject(fields.toSeq: _*)
      }

      // Sorting with JsValueOrdering makes the array order independent of the map's iteration
      // order.
      JsArray(jsons.toVector.sorted(JsValueOrdering))
  }
}

object ComplexMetricJawkExtension {
  /**
   * These strings are the function names that AWK scripts call.
   */
  private[extension] val KEYWORD_UNIDIMENSION = "writeComplexMetric"
  private[extension] val KEYWORD_UNIDIMENSION_STRING = "writeComplexMetricString"
  private[extension] val KEYWORD_UNIDIMENSION_LIVE_CONFIG = "writeComplexMetricStringWithLiveConfig"
  private[extension] val KEYWORD_MULTIDIMENSION = "writeComplexMetricObjectArray"
  private[extension] val KEYWORD_MULTIDIMENSION_LIVE_CONFIG = "writeComplexMetricObjectArrayWithLiveConfig"
  private[extension] val VALUE_KEY = "value"
}

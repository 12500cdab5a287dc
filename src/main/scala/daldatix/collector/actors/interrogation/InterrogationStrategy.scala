/*
 * Decides from a device's collected tag map whether an interrogation succeeded, returning
 * InterrogationSuccess or an InterrogationFailure that wraps a GenericFailure with the reason.
 * FullInterrogation needs every tag in GlobalTags.requiredTagsToInterrogationSuccess, while
 * BasicInterrogation needs only one tag outside the global variable tag names.
 */
package daldatix.collector.actors.interrogation

import com.daldatix.metrics.GlobalTags
import daldatix.collector.commands.GlobalVariablesNames
import daldatix.collector.GenericFailure

object FullInterrogation extends InterrogationStrategy {
  override def isSuccess(tags: Map[String, String]): InterrogationDeterminer = {
    // Only keys are compared, never values; e.g. required {a, b} with tag keys {a} leaves {b},
    // giving "Missing required tags: b".
    val missingTags = GlobalTags.requiredTagsToInterrogationSuccess -- tags.keySet
    if (missingTags.isEmpty) InterrogationSuccess
    else InterrogationFailure(GenericFailure("Missing required tags: " + missingTags.mkString(", ")))
  }
}

object BasicInterrogation extends InterrogationStrategy {
  override def isSuccess(tags: Map[String, String]): InterrogationDeterminer = {
    // Succeeds when the device has at least one tag besides the global variable tags
    if ((tags.keySet -- GlobalVariablesNames.AllTagsNames).nonEmpty) InterrogationSuccess
    else InterrogationFailure(GenericFailure("Can't find any tags for device."))
  }
}

case object InterrogationSuccess extends InterrogationDeterminer

case class InterrogationFailure(reason: Throwable) extends InterrogationDeterminer

trait InterrogationDeterminer

trait InterrogationStrategy {
  def isSuccess(tags: Map[String, String]): InterrogationDeterminer
}

/*
 * Predicates that decide whether a collector command matches a query. Leaf criteria test the
 * command's name, its type, its resource flag, or whether a given tag map satisfies the command's
 * tag requirements. And, Or and Not nest criteria into trees, and `matches` evaluates them
 * recursively.
 */
package daldatix.collector.knowledge

import daldatix.collector.commands._
import daldatix.collector.commands.CollectorCommandType.CollectorCommandType

trait KbQueryCriteria {
  def matches(command: CollectorCommand): Boolean
}

case class KbTagsQueryCriteria (tags: Map[String, String]) extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean = {
    // Each step's remote contributes its required tags as equality checks, which are joined with
    // the command's own tag requirements.
    val connectionRequirements = AndRequirement(
      command.steps
        .flatMap(_.remote.requiredTags)
        .map { case (k, v) => EqualsRequirement(k, v) }
    )
    val requiredTags = AndRequirement(Seq(connectionRequirements, command.meta.tagRequirements))
    requiredTags.matches(tags)
  }
}

case class KbCommandNameQueryCriteria (name:String) extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean = command.meta.name == name
}

case class KbCollectorCommandTypeQueryCriteria (commandType:CollectorCommandType) extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean = command.meta.commandType == commandType
}

case object KbResourceCommandQueryCriteria extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean = {
    command match {
      // Only monitoring commands can carry the resource flag, so every other kind is rejected.
      case c: CollectorMonitoringCommand => c.meta.resourceCommand
      case _                             => false
    }
  }
}

case class And(criterias: KbQueryCriteria*) extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean = {
    // The non-short-circuit `&` evaluates every criterion, and an empty And matches any command.
    criterias.foldLeft(true)(_ & _.matches(command))
  }
}

case class Or(criterias: KbQueryCriteria*) extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean = {
    // An empty Or matches any command rather than none, so it filters nothing out.
    if (criterias.nonEmpty) criterias.foldLeft(false)(_ | _.matches(command)) else true
  }
}

case class Not(kbQueryCriteria: KbQueryCriteria) extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean = !kbQueryCriteria.matches(command)
}

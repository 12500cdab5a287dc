/*
 * Holds a set of collector commands and answers lookups by filtering that set with criteria
 * objects. The interrogation and monitoring lookups combine a command-type criterion and a tag
 * criterion through And.
 */
package daldatix.collector.knowledge

import daldatix.collector.commands.{ CollectorCommand, CollectorCommandType }

/**
 * This class represents the collection commands acquired from the system.
 */
class CollectorCommands(commands: Set[CollectorCommand]) {

  def query(criteria: KbQueryCriteria): Set[CollectorCommand] = {
    commands.filter(criteria.matches)
  }

  def getInterrogation(tags: Map[String, String]): Set[CollectorCommand] = {
    commands.filter(
      And(
        KbCollectorCommandTypeQueryCriteria(CollectorCommandType.Interrogation),
        KbTagsQueryCriteria(tags)).matches)
  }

  // Resource commands are only included when explicitly requested
  def getMonitoring(tags: Map[String, String], resourceCommand: Boolean = false): Set[CollectorCommand] = {
    // True adds KbResourceCommandQueryCriteria as a third And term, so only commands it also
    // matches remain; false filters on type and tags alone.
    if (resourceCommand)
      commands.filter(And(
        KbCollectorCommandTypeQueryCriteria(CollectorCommandType.Monitoring),
        KbTagsQueryCriteria(tags),
        KbResourceCommandQueryCriteria).matches)
    else
      commands.filter(And(
        KbCollectorCommandTypeQueryCriteria(CollectorCommandType.Monitoring),
        KbTagsQueryCriteria(tags)).matches)
  }

}

package com.daldatix.utils.actors

import scala.util.matching.Regex

/**
  * Helpers for interacting with Actors
  */
object ActorHelper {
  // regex = '([-\w:@&=+,.!~*'_;])'
  private val ACTOR_NAME_VALIDATION_PATTERN: Regex = "([-\\w:@&=+,.!~*'_;])".r

  /**
    * Ensures that the name given is valid for assignment as Actor's name.
    * Keeps only the characters that conform to `ACTOR_NAME_VALIDATION_PATTERN'
    *
    * @param name String
    * @return String
    */
  def validateName(name: String): String = ACTOR_NAME_VALIDATION_PATTERN.findAllMatchIn(name)
    .mkString("")
}

package com.daldatix.collector.taskmanager

/**
 * Sealed, so pattern matches on a status get exhaustiveness checks.
 */
sealed trait TaskStatus

case object Initial extends TaskStatus

case object Running extends TaskStatus

case class Failed(throwable: Throwable) extends TaskStatus

/**
 * State of a task that completed successfully
 */
case object Success extends TaskStatus

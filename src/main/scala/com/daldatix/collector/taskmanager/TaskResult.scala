package com.daldatix.collector.taskmanager

import com.daldatix.collector.InterrogationReportCard

/**
 * Defines the result of a task that was executed in the collector.
 */
sealed trait TaskResult {
  /**
   * Every result keeps the taskId of the task it answers, so results can be matched back to tasks.
   */
  val taskId: String
  val taskName: String
  val message: String
}

/**
  * Defines a generic result of a task that was successfully completed.
  */
case class TaskSuccess(override val taskId: String,
                       override val taskName: String,
                       override val message: String) extends TaskResult

/**
  * Defines a generic result of a task that failed.
  */
case class TaskFailure(override val taskId: String,
                       override val taskName: String,
                       override val message: String,
                       throwable: Option[String]) extends TaskResult

/**
  * Defines a successful task outcome for an interrogation request which detected device has passed a successful interrogation attempt.
  */
case class InterrogationTaskSuccess(override val taskId: String,
                                    override val message: String,
                                    result: InterrogationReportCard) extends TaskResult {
  /**
   * Fixed to TEST_INTERROGATION, so this result never needs a name passed in.
   */
  override val taskName: String = Task.TEST_INTERROGATION
}

/**
  * Defines a failed task resulting from an interrogation attempt for a device that was not successful.
  */
case class InterrogationTaskFailure(override val taskId: String,
                                    override val message: String,
                                    result: InterrogationReportCard,
                                    throwable: Option[String] = None) extends TaskResult {
  /**
   * Unlike TaskFailure, throwable defaults to None here.
   */
  override val taskName: String = Task.TEST_INTERROGATION
}

package com.daldatix.collector.taskmanager

/**
 * Defines a batch of tasks to be executed by the collector.
 *
 * @param tasks the tasks associated to this job
 * @param priority the priority of this job which determines how soon it will be executed
 *                 with respect to other jobs in the collector's queue
 */
case class Job(tasks: Seq[Task], priority: JobPriority = JobPriority.Normal) {
  /**
   * Not a constructor field, so case-class equality ignores it. copy gives a fresh id, and each
   * instance draws its UUID on first access.
   */
  lazy val jobId: String = java.util.UUID.randomUUID().toString
}

object Job {
  /**
   * Varargs shortcut that always uses Normal priority.
   */
  def apply(tasks: Task*): Job = Job(tasks, JobPriority.Normal)
}

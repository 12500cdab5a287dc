package com.daldatix.collector.taskmanager

/**
 * Defines the priority of a job in regards to other jobs which dictates how soon it's executed.
 * @param value priority where a higher number means higher priority.
 */
case class JobPriority(value: Int)

/**
 * Any Int is a valid priority. These are named points on that scale.
 */
object JobPriority {
  val Low = JobPriority(0)
  val Normal = JobPriority(1)
  val High = JobPriority(2)
}

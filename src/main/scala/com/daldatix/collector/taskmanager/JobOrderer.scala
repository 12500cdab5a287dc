/*
 * Orders jobs by priority value only, lowest first; equal priorities tie.
 */
package com.daldatix.collector.taskmanager

object JobOrderer extends Ordering[Job] {
  override def compare(x: Job, y: Job): Int = JobPriorityOrder.compare(x.priority, y.priority)
}

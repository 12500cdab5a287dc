/*
 * Orders priorities by ascending integer value, so Low sorts before High.
 */
package com.daldatix.collector.taskmanager

object JobPriorityOrder extends Ordering[JobPriority] {
  override def compare(x: JobPriority, y: JobPriority): Int = x.value.compareTo(y.value)
}

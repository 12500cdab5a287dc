/*
 * Checks that JobOrderer sorts jobs by ascending priority and that Task orders tasks by their task
 * ids.
 */
package com.daldatix.collector.taskmanager

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class JobOrdererTest {

  @Test def ordersJobsByPriority(): Unit = {
    val low = Job(Seq(TestInterrogationTask("127.0.0.1")), JobPriority.Low)
    val high = Job(Nil, JobPriority.High)
    val normal = Job(TestInterrogationTask("127.0.0.2"))
    assertEquals(List(low, normal, high), List(high, low, normal).sorted(JobOrderer))
    // A job built without a priority compares equal to one with JobPriority(1).
    assertEquals(0, JobOrderer.compare(normal, Job(Nil, JobPriority(1))))
    assertEquals(List(high, normal, low), List(low, normal, high).sorted(JobOrderer.reverse))

    val first = TestInterrogationTask("127.0.0.1", taskId = "a")
    val second = RestartCollectorTask("c1", taskId = "b")
    // Tasks of different kinds sort by task id, "a" before "b".
    assertEquals(List(first, second), List(second, first).sorted(Task))
  }
}

/*
 * Checks that WorkManagerImpl runs work on per-priority pools: a MEDIUM Callable's value comes
 * back through the returned future, and a LOW Work item runs on a LOW-named thread; shutdown runs
 * in finally.
 */
package com.daldatix.work

import java.util.concurrent.{Callable, CountDownLatch, TimeUnit}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class WorkManagerImplTest {
  @Test def priorityPoolsRunSubmittedAndScheduledWork(): Unit = {
    val manager = new WorkManagerImpl()
    try {
      assertEquals(8, WorkPriority.IMMEDIATE.getSize.getMaxSize) // from reference.conf
      assertEquals(42, manager.submitWork(WorkPriority.MEDIUM, new Callable[Int] { def call() = 42 }).get(5, TimeUnit.SECONDS))
      val done = new CountDownLatch(1)
      manager.scheduleWork(WorkPriority.LOW, new Work {
        // The latch is counted down only on a LOW-named thread, so work run on any other pool
        // makes the await time out.
        override def run(): Unit = if (Thread.currentThread.getName.contains("LOW")) done.countDown()
        override def release(): Unit = ()
      })
      assertTrue(done.await(5, TimeUnit.SECONDS))
    } finally manager.shutdown()
  }
}

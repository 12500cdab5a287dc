/*
 * Checks ClassList's package scan for subclasses, and the message formatting and cause chain of
 * DaldatixException.
 */
package com.daldatix

import com.daldatix.time.{DayOfMonthSchedule, DayOfWeekSchedule, Schedule}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class CommonTest {
  @Test def findsConcreteSubclassesInPackage(): Unit = {
    val found = ClassList.findClasses("com.daldatix.time", classOf[Schedule]).asScala
    assertEquals(Set(classOf[DayOfWeekSchedule], classOf[DayOfMonthSchedule]), found.toSet)
  }

  @Test def findsNoSupertypesOutsideThePackage(): Unit = {
    // With false as the third argument, only the package's own exception class is found, even
    // though its supertypes also extend Exception.
    val found = ClassList.findClasses("com.daldatix.exceptions", classOf[Exception], false).asScala
    assertEquals(Set(classOf[exceptions.DaldatixException]), found.toSet) // not java.lang.RuntimeException
    // com.daldatix.logging starts with the same text but is another package.
    val log = ClassList.findClasses("com.daldatix.log", classOf[Object], false).asScala.map(_.getName)
    assertEquals(Set("com.daldatix.log.LogContext", "com.daldatix.log.LogContextHolder"), log.toSet)
  }

  @Test def exceptionFormatsMessageAndChainsCauses(): Unit = {
    val root = new IllegalStateException("socket closed")
    // Each {} is filled with the next argument in order; the outer message takes "r1" and then the
    // boxed 3, giving the text checked below.
    val inner = new DaldatixException("read from {} failed", root, "r1")
    val e = new DaldatixException("device {} failed after {} tries", inner, "r1", Int.box(3))
    assertEquals("device r1 failed after 3 tries", e.getMessage)
    // The detailed message walks the chain from outer to inner, writing each cause as class name,
    // colon and message, joined by "; ".
    assertEquals("com.daldatix.DaldatixException: device r1 failed after 3 tries; " +
      "com.daldatix.DaldatixException: read from r1 failed; java.lang.IllegalStateException: socket closed", e.getDetailedMessage)
    // The root cause is the innermost exception, two levels down, and contains finds a class at
    // that depth.
    assertSame(root, e.getRootCause)
    assertTrue(e.contains(classOf[IllegalStateException]))
  }
}

/*
 * Exercises the shared helpers: hashing and encoding in Codecs, ${} templating in StringHelper,
 * the reduction of collections of Try and Either, the cleaning of actor names, and the orderings
 * of metrics and JSON values.
 */
package com.daldatix

import com.daldatix.TryHelper._
import com.daldatix.metrics.{ComplexMetric, DoubleMetric}
import com.daldatix.utils.actors.ActorHelper
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import daldatix.collector.helpers.ordering.{JsValueOrdering, MetricOrdering}
import spray.json._

import scala.util.{Failure, Success, Try}

class HelpersTest {

  @Test def codecs(): Unit = {
    // Digests are returned as lowercase hex strings.
    assertEquals("900150983cd24fb0d6963f7d28e17f72", Codecs.md5("abc"))
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Codecs.sha1("abc"))
    // URL-safe alphabet without padding, and back
    val encoded = Codecs.base64EncodeString(Array[Byte](-5, -1, 0, 1, 2))
    assertEquals("-_8AAQI", encoded)
    assertEquals(Seq[Byte](-5, -1, 0, 1, 2), Codecs.base64Decode(encoded).toSeq)
    // Hex parsing accepts upper case, while the hex written back here is lower case.
    assertEquals("0aff", Codecs.toHexString(Codecs.hexStringToByte("0AFF")))
  }

  @Test def stringFormat(): Unit = {
    // $${dir} escapes a literal ${dir}, so only the first placeholder is replaced.
    assertEquals(Success("ls /tmp ${dir}"), StringHelper.format("ls ${dir} $${dir}", Map("dir" -> "/tmp")))
    val missing = StringHelper.format("show ${what}", Map.empty)
    assertEquals("No such variable 'what' in 'show ${what}'", missing.failed.get.getMessage)
    // formatUnchecked leaves an unknown placeholder as written instead of failing.
    assertEquals("show ${what}", StringHelper.formatUnchecked("show ${what}", Map.empty))
  }

  @Test def tryAndEitherReduction(): Unit = {
    val error = new RuntimeException("second")
    assertEquals(Success(List(1, 2)), List(Try(1), Try(2)).flattenAttempts)
    // flattenAttempts stops at the first failure, so of the two failures the earlier one,
    // "second", is returned.
    assertEquals(Failure(error), List(Try(1), Failure(error), Failure(new RuntimeException("third"))).flattenAttempts)
    // For a map, both keys and values count, so one failed value makes the whole map a failure.
    assertEquals(Failure(error), Map[Try[String], Try[Int]](Success("a") -> Failure(error)).flattenAttempts)
    assertEquals(Right(Vector(1, 2)), EitherHelper.reduce(Vector[Either[String, Int]](Right(1), Right(2))))
    assertEquals(Left("bad"), EitherHelper.reduce(List[Either[String, Int]](Right(1), Left("bad"), Left("worse"))))
    // The optional second argument is what comes back for an empty input.
    assertEquals(Left("empty"), EitherHelper.reduce(List[Either[String, Int]](), Some(Left("empty"))))
  }

  @Test def actorNames(): Unit = {
    // Spaces, slashes, # and ? are dropped, while letters, digits, dots, hyphens and underscores
    // stay.
    assertEquals("device-10.0.0.1ssh_", ActorHelper.validateName("device-10.0.0.1 /ssh#?_"))
  }

  @Test def orderings(): Unit = {
    val json = ComplexMetric(Map("a" -> "1"), "[2,1]".parseJson, 5L)
    val small = DoubleMetric(Map("a" -> "1"), 1.0, 5L)
    val big = DoubleMetric(Map("a" -> "1"), 2.0, 5L)
    val moreTags = DoubleMetric(Map("a" -> "1", "b" -> "2"), 0.0, 5L)
    val earlier = DoubleMetric(Map("z" -> "9", "y" -> "8"), 9.0, 4L)
    // The timestamp decides first, so earlier (at 4) leads despite its value 9. Among the rest,
    // the metric with more tags goes last despite its value 0. The complex json metric comes
    // before the doubles that have the same tags, and those two sort by value.
    assertEquals(List(earlier, json, small, big, moreTags), List(moreTags, big, small, json, earlier).sorted(new MetricOrdering))
    // Arrays with the same elements in a different order compare equal, while objects with the
    // same key compare by their values.
    assertEquals(0, JsValueOrdering.compare("[1,2]".parseJson, "[2,1]".parseJson))
    assertTrue(JsValueOrdering.compare("""{"a":1}""".parseJson, """{"a":2}""".parseJson) < 0)
  }
}

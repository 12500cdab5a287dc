/*
 * Checks the algebraic helpers on timestamped series read through an extractor of `(timestamp,
 * value)` pairs, and change-point detection on step-shaped series. The first test covers rate of
 * change, minimum and crossing ranges within a time window. The others check where
 * `TimeSeriesAnalyser` places changes, jumps and drops, and the segment levels it reports.
 */
package com.daldatix.math

import com.daldatix.math.AlgebraicUtils._
import com.daldatix.math.TimeSeriesAnalysis.TimeSeriesAnalyser
import com.daldatix.time.TimeSpan
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class MathTest {
  private val extractor = new TimelineGraphDataExtractor[(Long, Double), java.lang.Double] {
    def getTimestamp(d: (Long, Double)) = d._1
    def getValue(d: (Long, Double)) = d._2
  }
  private val arithmetic = new DoubleArithmetic

  @Test def ratesMinimaAndRanges(): Unit = {
    val now = System.currentTimeMillis
    val data = Seq(now - 400000L -> 50.0, now - 200000L -> 60.0, now - 100000L -> 40.0, now -> 75.0).asJava
    val window = TimeSpan.fromSeconds(300)
    // The 300 s window drops the point at −400 s. The figures fit a start value of 55, the
    // straight-line value at −300 s between 50 and 60: 75 − 55 = 20, and 20 / 55 ≈ 0.36 as a
    // fraction rather than ×100.
    assertEquals(20.0 / 55, getRateOfChangeInPercent(data, extractor, arithmetic, window).getMeasurement, 0.01)
    assertEquals(20.0, getRateOfChangeInAbsolute(data, extractor, arithmetic, window).getMeasurement, 0.1)
    assertEquals(40.0, getMinimumOfData(data, extractor, arithmetic, window), 0.0)

    val series = Seq(0L -> 10.0, 1000L -> 30.0, 2000L -> 30.0, 3000L -> 10.0, 4000L -> 25.0).asJava
    val above = getRangesByValue(series, extractor, arithmetic, java.lang.Double.valueOf(20), true)
    // The crossings are interpolated. 10→30 crosses 20 at 500, and 30→10 at 2500. 10→25 crosses it
    // at 3000 + 1000·10/15 ≈ 3666.7, which is kept as 3666. The last range is closed at the final
    // sample, 4000.
    assertEquals(Seq(500L -> 2500L, 3666L -> 4000L), above.asScala.map(r => r.getStart -> r.getEnd))
    // The longest range is exactly 2000 ms, so the comparison is strict: longer than 1999 is true,
    // longer than 2000 is false.
    assertTrue(hasTimeframeLongerThan(above, TimeSpan.fromMilliseconds(1999)))
    assertFalse(hasTimeframeLongerThan(above, TimeSpan.fromSeconds(2)))
  }

  @Test def changePointsOfStepSeries(): Unit = {
    // Three levels of 15 samples each, with noise 0, 0.1, 0.2 repeating. A level's mean is
    // therefore its base + 0.1, for example 1.1 and 20.1.
    val data = (0 until 45).map(i => java.lang.Double.valueOf((if (i < 15) 1 else if (i < 30) 20 else 26) + 0.1 * (i % 3)))
    val analyser = new TimeSeriesAnalyser(data.asJava)
    val changes = analyser.getChanges
    assertEquals(Set(15, 30), changes.keySet.asScala.map(_.intValue).toSet)
    assertEquals(1.1, changes.get(15).getFirst, 0.01)
    assertEquals(20.1, changes.get(15).getSecond, 0.01)
    assertEquals(26.1, changes.get(30).getSecond, 0.01)
    assertEquals(Set(15, 30), analyser.getJumps.keySet.asScala.map(_.intValue).toSet)
    assertTrue(analyser.getDrops.isEmpty)
  }

  /** a drop (or jump) next to a change the other way is judged on the partitions of all change points */
  @Test def dropsAndJumpsAmongOtherChanges(): Unit = {
    // Each level lasts 15 samples, so the changes fall at 15 and 30. In `steps(1, 10, 4)` only
    // index 30 goes down.
    def steps(levels: Double*) = levels.flatMap(v => (0 until 15).map(i => java.lang.Double.valueOf(v + 0.1 * (i % 3)))).asJava
    assertEquals(Set(30), new TimeSeriesAnalyser(steps(1, 10, 4)).getDrops.keySet.asScala.map(_.intValue))
    assertEquals(Set(30), new TimeSeriesAnalyser(steps(10, 1, 7)).getJumps.keySet.asScala.map(_.intValue))
  }
}

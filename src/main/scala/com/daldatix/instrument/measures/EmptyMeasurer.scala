package com.daldatix.instrument.measures

import com.daldatix.instrument.measures.metrics._

/**
 * A measurer that measures nothing, for tools that run without a metric registry.
 */
object EmptyMeasurer extends MetricMeasurer {
  override def getMeter(name: String): Meter = EmptyMeter

  override def getCounter(name: String): Counter = EmptyCounter

  override def getTimer(name: String): Timer = EmptyTimer
}

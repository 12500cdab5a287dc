package com.daldatix.instrument.measures

import com.daldatix.instrument.measures.metrics.{Counter, Meter, Timer}

/**
 * Hands out named metrics. Asking twice for the same name gives metrics backed by the same value.
 */
trait MetricMeasurer {
  def getMeter(name: String): Meter

  def getCounter(name: String): Counter

  def getTimer(name: String): Timer
}

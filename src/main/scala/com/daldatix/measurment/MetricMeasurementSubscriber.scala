package com.daldatix.measurment

import com.daldatix.instrument.measures.{EmptyMeasurer, MetricMeasurer}

/**
 * Holds the process-wide measurer, for code that is not handed one. Until a measurer subscribes,
 * measurements go to [[EmptyMeasurer]].
 */
object MetricMeasurementSubscriber {

  @volatile private var current: MetricMeasurer = EmptyMeasurer

  def subscribe(measurer: MetricMeasurer): Unit = current = measurer

  def measurer: MetricMeasurer = current
}

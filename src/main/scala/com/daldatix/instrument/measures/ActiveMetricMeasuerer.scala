package com.daldatix.instrument.measures

import java.util.concurrent.TimeUnit

import com.codahale.metrics.{MetricRegistry, Slf4jReporter}
import com.daldatix.instrument.measures.metrics.CounterConverter._
import com.daldatix.instrument.measures.metrics.MeterConverter._
import com.daldatix.instrument.measures.metrics.TimerConverter._
import com.daldatix.instrument.measures.metrics.{Counter, Meter, Timer}
import org.slf4j.Logger

/**
 * [[MetricMeasurer]] backed by a dropwizard [[MetricRegistry]].
 *
 * @param reportLogger gives the logger the registry is reported to once initialized. It is called
 *                     only by initialize, so it may name a logger that logback configures later.
 */
class ActiveMetricMeasuerer(reportLogger: () => Logger) extends MetricMeasurer {

  val registry: MetricRegistry = new MetricRegistry()

  /**
   * Applies `init` to the registry, then reports the whole registry to the logger every minute.
   */
  def initialize(init: MetricRegistry => Unit): Unit = {
    init(registry)
    Slf4jReporter.forRegistry(registry)
      .outputTo(reportLogger())
      .convertRatesTo(TimeUnit.SECONDS)
      .convertDurationsTo(TimeUnit.MILLISECONDS)
      .build()
      .start(ActiveMetricMeasuerer.REPORT_INTERVAL_MINUTES, TimeUnit.MINUTES)
  }

  override def getMeter(name: String): Meter = registry.meter(name).toMeter()

  override def getCounter(name: String): Counter = registry.counter(name).toCounter()

  override def getTimer(name: String): Timer = registry.timer(name).toTimer()
}

object ActiveMetricMeasuerer {
  private val REPORT_INTERVAL_MINUTES = 1L
}

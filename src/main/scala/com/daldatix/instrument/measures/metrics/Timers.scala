package com.daldatix.instrument.measures.metrics

import java.util.concurrent.TimeUnit

import scala.concurrent.duration.FiniteDuration

/**
  * Abstraction of timer for measurements lib
  */
abstract class Timer extends MeasurementMetric {
  def time(): Timer
  def stop(): Option[FiniteDuration]
}

/**
  * Wraper of com.codahale.metrics.Timer to abstract timer for measurements lib
  * @param inner - inner metric to report on metrics
  * @param ctx - context of reporting for stopping it later
  */
final case class MeasurementTimer(inner: com.codahale.metrics.Timer,
                                  ctx: Option[com.codahale.metrics.Timer.Context] = None) extends Timer {
  /**
   * Returns a new started timer and leaves this one unchanged, so stop must be called on the
   * returned value; stopping an unstarted timer yields None.
   */
  override def time(): Timer = MeasurementTimer(inner, Some(inner.time()))
  /**
   * The Codahale context reports elapsed nanoseconds; None when time() was never called.
   */
  override def stop(): Option[FiniteDuration] = ctx.map(c => FiniteDuration(c.stop(), TimeUnit.NANOSECONDS))
}

/**
  * null object of timer for measurements lib
  */
object EmptyTimer extends Timer {
  override def time(): Timer = this
  override def stop(): Option[FiniteDuration] = None
}

/**
  * Converters object for implicit converting of com.codahale.metrics metrics
  */
object TimerConverter {
  final implicit class RunnableTimerConverter(val timer: com.codahale.metrics.Timer) extends AnyVal {
    def toTimer() = MeasurementTimer(timer)
  }
}

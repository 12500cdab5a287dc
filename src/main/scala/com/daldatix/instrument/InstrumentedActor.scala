package com.daldatix.instrument

import akka.actor.Actor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.instrument.measures.metrics.Timer

import scala.concurrent.Future

/**
 * An actor that measures its work through a [[MetricMeasurer]].
 */
trait InstrumentedActor extends Actor {

  def metricMeasurer: MetricMeasurer

  /**
   * The timer of the given name; call time() on it to start a measurement.
   */
  def findTimer(name: String): Timer = metricMeasurer.getTimer(name)

  /**
   * Times the future under `key`, from this call until it completes, whether it succeeds or fails.
   */
  def measureFuture[T](key: String)(future: => Future[T]): Future[T] = {
    // The dispatcher is taken here, on the actor's thread, not inside the callback.
    val executionContext = context.dispatcher
    val timer = findTimer(key).time()
    val result = future
    result.onComplete(_ => timer.stop())(executionContext)
    result
  }
}

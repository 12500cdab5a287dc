/*
 * Sends periodic hello requests to the server API on behalf of one collector, tagging each with a
 * counter as the request id. A SayHello message starts the cycle; each success resets the failure
 * count and schedules the next SayHello with the counter plus one. Timeouts and queue overflows
 * are retried on the same interval until the retry allowance is used up, and then, like any other
 * exception, they are reported to the manager as SayHelloFailed.
 */
package daldatix.collector.actors

import java.util.concurrent.{TimeUnit, TimeoutException}

import akka.actor.{ActorLogging, ActorRef, Props}
import akka.http.scaladsl.model.HttpResponse
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import daldatix.collector.actors.CollectorHeartbeat.{SayHello, SayHelloFailed}
import daldatix.collector.api.QueueOverflowException
import daldatix.collector.api.server.ServerApi

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.FiniteDuration

/**
  * This actor simply notifies the main daldatix servers that this collector is up.
  */
class CollectorHeartbeat (collectorId: String, serverApi: ServerApi[HttpResponse], manager: ActorRef, failureRetries: Option[Int])(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor with ActorLogging {
  implicit val ec: ExecutionContext = context.dispatcher

  /**
   * Consecutive failures since the last success or escalation.
   */
  var failuresCount: Int = 0

  override def receive: Receive = {
    case SayHello(counter) =>
      log.debug(s"Sending SayHello($counter).")
      measureFuture(CollectorHeartbeat.HELLO_MEASURE_KEY) {
        serverApi.sayHello(collectorId = collectorId, requestId = counter)
      } map { response =>
        log.debug(s"Received HelloResponse, Counter:= $counter, Response:= $response")
        resetFailureCounter()
        // schedule the next one instead of sending it right away
        context.system.scheduler.scheduleOnce(CollectorHeartbeat.HELLO_INTERVAL, self, SayHello(counter = counter + 1))
      } onFailure {
        case ex: TimeoutException =>
          log.error(s"SayHello($counter) request timeout, FailuresCount:= $failuresCount", ex)
          // A timed-out hello is not resent; the retry moves on to the next counter value.
          handleRequestFailure(counter = counter+1, ex)
        case ex: QueueOverflowException =>
          // The counter is not rolled here; the same request is tried once more.
          log.error(s"Failed to send SayHello($counter), FailuresCount:= $failuresCount", ex)
          handleRequestFailure(counter = counter, ex)
        case ex: Exception =>
          // In any other case the failure is escalated to the manager.
          log.error(s"An error occurred while SayHello($counter).", ex)
          sendSayHelloFailure(ex)
      }
  }

  /**
   * With no retry allowance configured, the first failure escalates.
   */
  private def handleRequestFailure(counter: Int, ex: Exception) ={
    if (shouldRetry()) {
      context.system.scheduler.scheduleOnce(CollectorHeartbeat.HELLO_INTERVAL, self, SayHello(counter = counter))
    }
    else {
      log.error(s"SayHello failures count exceeded allowed retries count of := ${failureRetries.getOrElse(0)}, escalating", ex)
      sendSayHelloFailure(ex)
    }
  }

  private def sendSayHelloFailure(ex: Exception) = {
    // Reset before escalating, so a later SayHello starts with a fresh allowance.
    resetFailureCounter()
    manager ! SayHelloFailed(ex)
  }

  private def shouldRetry(): Boolean = {
    // Compares the count before the increment: with Some(2), the first two failures see 0 and 1
    // and are retried, and the third sees 2 and escalates.
    failureRetries.fold(false)((allowedRetries: Int) => {
      incrementFailureCounter() < allowedRetries
    })
  }

  /**
   * Returns the old value, not the new one.
   */
  private def incrementFailureCounter(): Int = {
    val current = failuresCount
    failuresCount = failuresCount + 1
    current
  }

  private def resetFailureCounter(): Unit = {
    failuresCount = 0
  }
}

object CollectorHeartbeat {
  /**
   * Defaults to 0, so the first request id is 0.
   */
  case class SayHello(counter: Int = 0)
  case class SayHelloFailed(cause: Throwable)

  val NAME = "collector-heartbeat"
  /**
   * Waited both between successful hellos and before each retry.
   */
  private val HELLO_INTERVAL = FiniteDuration(10, TimeUnit.SECONDS)
  private val HELLO_MEASURE_KEY = "On-SayHello-Method:restClient.sayHello"

  def props(collectorId: String, serverApi: ServerApi[HttpResponse], manager: ActorRef, failureRetries: Option[Int])(implicit metricMeasurer: MetricMeasurer) =
    Props(new CollectorHeartbeat(collectorId, serverApi, manager, failureRetries))
}

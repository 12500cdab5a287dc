/*
 * Sends the first of a list of HTTP requests to a client actor as soon as the actor is built, then
 * turns the first reply it gets into an ExpandedResponse for the requestor. That message also
 * carries the requests not yet sent, the merged variables and the first request's credentials, so
 * the list's progress travels with each reply. Each actor handles exactly one request and one
 * reply.
 */
package daldatix.collector

import akka.actor.{ActorRef, Props}
import com.daldatix.collector.clients.HttpCredentials
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.utils.actors.UnhandledMessageListener
import daldatix.collector.actors.executors.HttpExecutor.HttpRequestWithCredentials

class PerHttpRequestActor(
                         originalRequestor:ActorRef,
                         requestor: ActorRef,
                         collectorHttpClient: ActorRef,
                         requests: List[HttpRequestWithCredentials],
                         commandName: String,
                         vars: Map[String,String],
                         val metricMeasurer: MetricMeasurer
                    ) extends InstrumentedActor with  UnhandledMessageListener {
  /**
   * The requests list must be non-empty: head on an empty list throws, and actor construction
   * fails.
   */
  val req = requests.head
  // Sent from the constructor, so this actor is already the sender and the reply comes back to it.
  collectorHttpClient ! req.request

  // Any reply to the request is passed on to the requestor with the remaining requests, then this actor stops
  override def receive: Receive = {
    // The pattern matches every message, so a reply of any type, even a failure, ends the actor.
    case r =>
      log.debug("sending response to " + requestor.path.name+" ")
      // Entries from the request override same-named command vars, e.g. Map(a->1) ++ Map(a->2)
      // gives a->2; rest is empty once the last request has been sent.
      requestor ! ExpandedResponse(r,commandName,vars++req.vars,originalRequestor,requests.tail,req.credentials)
      context.stop(self)

  }
}

object PerHttpRequestActor{
  def props(
           originalRequestor:ActorRef,
           requestor: ActorRef,
           client:ActorRef,
           requests:List[HttpRequestWithCredentials],
           commandName:String,
           vars:Map[String,String],
           metricMeasurer: MetricMeasurer
           ) = Props(new PerHttpRequestActor(originalRequestor, requestor, client,requests,commandName,vars,metricMeasurer))
}

case class ExpandedResponse[A](
                                  response:A,
                                  commandName:String,
                                  vars:Map[String,String],
                                  requestor:ActorRef,
                                  rest:List[HttpRequestWithCredentials],
                                  credentials:Option[HttpCredentials]
                                  )

/*
 * Keeps one child actor, built from the given Props and named CollectorRoot.NAME, running by
 * watching it and re-creating it after it stops. The first child is created and watched at
 * construction. Each Terminated schedules TryStartCollector to self after ten seconds, and that
 * message creates and watches a fresh child in place of the old reference.
 */
package daldatix.collector.actors

import akka.actor._
import akka.stream.ActorMaterializer
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.utils.actors.UnhandledMessageListener
import daldatix.collector.actors.CollectorWatcher.TryStartCollector

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

object CollectorWatcher {

  case object TryStartCollector

  def props(collectorRootProps: Props)(implicit materializer: ActorMaterializer, metricMeasurer: MetricMeasurer) = {
    Props(new CollectorWatcher(collectorRootProps))
  }
}

class CollectorWatcher(collectorRootProps: Props)(implicit val materializer: ActorMaterializer, implicit val metricMeasurer: MetricMeasurer)
  extends InstrumentedActor with UnhandledMessageListener with ActorLogging {

  /**
   * Supplies the implicit ExecutionContext that scheduleOnce needs.
   */
  implicit val ex: ExecutionContext = context.dispatcher

  var collectorRootSupervisor = context.watch(context.actorOf(collectorRootProps, CollectorRoot.NAME))

  override def receive: Receive = {

    case TryStartCollector =>
      log.info("Trying to start collector.")
      collectorRootSupervisor = context.watch(context.actorOf(collectorRootProps, CollectorRoot.NAME))

    case Terminated(collectorRootActor) =>
      log.info(s"CollectorRoot $collectorRootActor was terminated! restarting..")
      // The ten-second delay spaces out restarts when the child keeps failing.
      context.system.scheduler.scheduleOnce(10.seconds, self, TryStartCollector)
  }
}

package daldatix.collector.actors.interrogation

import akka.actor.{ActorRef, ActorRefFactory, Props}
import com.daldatix.collector.InterrogationReportCard
import com.daldatix.device.DeviceInfo
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.utils.actors.UnhandledMessageListener
import daldatix.collector.actors.Interrogator.{InterrogatorFailedResult, InterrogatorSuccessResult, StartInterrogation}
import daldatix.collector.actors.interrogation.InterrogationTester.{TestInterrogationFailure, TestInterrogationSuccess, TryInterrogate}
import daldatix.collector.actors.{ClientActorsFactory, Interrogator, WorkersFactory}
import daldatix.collector.clients.ClientActors
import daldatix.collector.commands.GlobalVariablesNames
import daldatix.collector.knowledge.KnowledgeBase
import daldatix.collector.DeviceInterrogationFailure

import scala.concurrent.ExecutionContext

object InterrogationTester {

  case class TryInterrogate(ipAddress: String)

  case class TestInterrogationSuccess(ipAddress: String, id: String, report: InterrogationReportCard)

  case class TestInterrogationFailure(ipAddress: String, id: String, report: InterrogationReportCard, failure: DeviceInterrogationFailure)

  def props(id: String, knowledgeBase: KnowledgeBase, clientActorsFactory: ClientActorsFactory)(implicit metricMeasurer: MetricMeasurer): Props =
    Props(new InterrogationTester(id, knowledgeBase, clientActorsFactory))

}

/**
 * Runs one trial interrogation of an IP address and replies with a report card, whether it
 * succeeds or fails.
 */
class InterrogationTester(id: String, knowledgeBase: KnowledgeBase, clientActorsFactory: ClientActorsFactory)(implicit val metricMeasurer: MetricMeasurer)
  extends InstrumentedActor with UnhandledMessageListener {
  implicit val ec: ExecutionContext = context.dispatcher

  override def receive: Receive = {
    case TryInterrogate(ipAddress) =>
      // Captured before the asynchronous callback below, where sender() would no longer refer to
      // the requester.
      val replyTo = sender()
      // The IP is also set as a tag under IP_ADDR_TAG so commands can refer to the address of a
      // device not yet registered.
      val testDevice = new DeviceInfo(ipAddress, s"under-test-interrogation-$ipAddress", ipAddress, Map.empty, Map(GlobalVariablesNames.IP_ADDR_TAG -> ipAddress))

      // Everything below runs only if client actors are created; otherwise the requester never
      // gets a reply and the state stays unchanged.
      clientActorsFactory.create(testDevice, context).foreach { clientActors =>
        val interrogator = context.actorOf(Interrogator.props(
          FullInterrogation,
          testDevice,
          WorkersFactory.create(testDevice, clientActors, None)(_: ActorRefFactory),
          (f: Long) => false,
          Set()))

        // Switched before StartInterrogation is sent, so the interrogator's result is handled by
        // testInterrogation.
        changeState(testInterrogation(testDevice, clientActors, interrogator, replyTo), s"test-interrogation-$ipAddress")

        interrogator ! StartInterrogation(knowledgeBase.getCommands())
      }
  }

  /**
   * Waits for the interrogation result and reports it to replyTo.
   */
  def testInterrogation(device: DeviceInfo, clientActors: ClientActors, interrogator: ActorRef, replyTo: ActorRef): Receive = {
    case InterrogatorSuccessResult(tags, successes, failures) =>
      log.info(s"Test-interrogation successful for ${device.ipAddress}")
      // The report uses the tags returned by the interrogation, not the initial ones on device.
      replyTo ! TestInterrogationSuccess(device.ipAddress, id, ReportCardBuilder.build(device.copy(tags = tags), successes, failures))
    case InterrogatorFailedResult(tags, successes, failures, t) =>
      log.info(s"Test-interrogation failed with reason: ${t.information}, success: $successes, failures: $failures")
      replyTo ! TestInterrogationFailure(device.ipAddress, id, ReportCardBuilder.build(device.copy(tags = tags), successes, failures), t)
  }

}

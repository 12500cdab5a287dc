package daldatix.collector.actors.interrogation

import akka.actor.{ActorRef, ActorRefFactory, Props}
import com.daldatix.collector.InterrogationReportCard
import com.daldatix.device.DeviceInfo
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.utils.actors.UnhandledMessageListener
import daldatix.collector.actors.Interrogator.{InterrogatorFailedResult, InterrogatorSuccessResult, StartInterrogation}
import daldatix.collector.actors.interrogation.InterrogationTester.{ClientsCreated, TestInterrogationFailure, TestInterrogationSuccess, TryInterrogate}
import daldatix.collector.actors.{ClientActorsFactory, Interrogator, WorkersFactory}
import daldatix.collector.clients.ClientActors
import daldatix.collector.commands.GlobalVariablesNames
import daldatix.collector.knowledge.KnowledgeBase
import daldatix.collector.DeviceInterrogationFailure

import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success}

object InterrogationTester {

  case class TryInterrogate(ipAddress: String)

  /** The client actors made for the device under test; the sender is the test's requester. */
  case class ClientsCreated(device: DeviceInfo, clientActors: ClientActors)

  case class TestInterrogationSuccess(ipAddress: String, id: String, report: InterrogationReportCard)

  case class TestInterrogationFailure(ipAddress: String, id: String, report: InterrogationReportCard, failure: DeviceInterrogationFailure)

  def props(id: String, knowledgeBase: KnowledgeBase, clientActorsFactory: ClientActorsFactory)(implicit metricMeasurer: MetricMeasurer): Props =
    Props(new InterrogationTester(id, knowledgeBase, clientActorsFactory))

}

class InterrogationTester(id: String, knowledgeBase: KnowledgeBase, clientActorsFactory: ClientActorsFactory)(implicit val metricMeasurer: MetricMeasurer)
  extends InstrumentedActor with UnhandledMessageListener {
  implicit val ec: ExecutionContext = context.dispatcher

  override def receive: Receive = {
    case TryInterrogate(ipAddress) =>
      // sender() must be read now: inside the onComplete callback, which runs later on another
      // thread, it would no longer refer to this message's sender.
      val replyTo = sender()
      // The IP address is the only thing known about the device, so it fills several fields and is
      // also stored under the IP_ADDR_TAG entry.
      val testDevice = new DeviceInfo(ipAddress, s"under-test-interrogation-$ipAddress", ipAddress, Map.empty, Map(GlobalVariablesNames.IP_ADDR_TAG -> ipAddress))

      // The client actors come back to this actor as ClientsCreated, so the interrogator is started
      // on its thread. If they cannot be created, the requester gets a failure with an empty report.
      clientActorsFactory.create(testDevice, context) onComplete {
        // Passing replyTo as the sender lets the ClientsCreated case take the original requester
        // from sender().
        case Success(clientActors) => self.tell(ClientsCreated(testDevice, clientActors), replyTo)
        case Failure(e) => replyTo ! TestInterrogationFailure(ipAddress, id, ReportCardBuilder.build(testDevice, List(), List()), DeviceInterrogationFailure(testDevice, Some(e)))
      }

    case ClientsCreated(testDevice, clientActors) =>
      val interrogator = context.actorOf(Interrogator.props(
        FullInterrogation,
        testDevice,
        WorkersFactory.create(testDevice, clientActors, None)(_: ActorRefFactory),
        (f: Long) => false,
        Set()))

      // Once switched, this actor no longer matches TryInterrogate or ClientsCreated, because
      // testInterrogation handles only the interrogator's two result messages.
      changeState(testInterrogation(testDevice, clientActors, interrogator, sender()), s"test-interrogation-${testDevice.ipAddress}")

      interrogator ! StartInterrogation(knowledgeBase.getCommands())
  }

  /**
   * Waits for the interrogation result and reports it to replyTo.
   */
  def testInterrogation(device: DeviceInfo, clientActors: ClientActors, interrogator: ActorRef, replyTo: ActorRef): Receive = {
    case InterrogatorSuccessResult(tags, successes, failures) =>
      log.info(s"Test-interrogation successful for ${device.ipAddress}")
      // The tags from the interrogator replace the device's own tags in the report. There is no
      // state change after replying, so the actor stays in this state.
      replyTo ! TestInterrogationSuccess(device.ipAddress, id, ReportCardBuilder.build(device.copy(tags = tags), successes, failures))
    case InterrogatorFailedResult(tags, successes, failures, t) =>
      log.info(s"Test-interrogation failed with reason: ${t.information}, success: $successes, failures: $failures")
      // The failure reason t goes into the reply alongside the partial report.
      replyTo ! TestInterrogationFailure(device.ipAddress, id, ReportCardBuilder.build(device.copy(tags = tags), successes, failures), t)
  }

}

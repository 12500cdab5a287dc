/*
 * Runs device interrogation tests for requesters. While the knowledge base is not ready, each
 * request is sent back to this actor after five seconds. Otherwise a child tester is started for
 * the task, and its task id is recorded with the tester and the requester before the tester is
 * told to try the IP. The tester's success or failure reply is matched by task id: the entry is
 * removed, the child is stopped and a task result goes to the recorded requester. Failure results
 * also carry instructions built from the collected tags and the knowledge base's commands.
 */
package daldatix.collector.actors.interrogation

import java.util.UUID

import akka.actor.{ActorRef, Props}
import com.daldatix.collector.InterrogationReportCard.InterrogationReportCardSuccess
import com.daldatix.collector.taskmanager._
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer
import com.daldatix.utils.actors.UnhandledMessageListener
import daldatix.collector.actors.ClientActorsFactory
import daldatix.collector.actors.interrogation.InterrogationTestManager.TestInterrogationContext
import daldatix.collector.helpers.Converters
import daldatix.collector.knowledge.{KbQueryCriteria, KnowledgeBase}

import scala.collection.mutable
import scala.collection.immutable.SortedSet
import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

class InterrogationTestManager(knowledgeBase: KnowledgeBase, clientActorsFactory: ClientActorsFactory)(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor with UnhandledMessageListener {
	implicit val ec: ExecutionContext = context.dispatcher

	/**
	 * Keyed by task id and only touched inside receive. If a task id arrives again, its new entry
	 * replaces the earlier one.
	 */
	val underTestDevices = mutable.Map.empty[String, TestInterrogationContext]

	override def receive: Receive = {
		// This is a special case where we want to ask that the message be re-tried later.
		case t: TestInterrogationTask if !knowledgeBase.ready =>
			val ipAddress = t.ipAddress
			log.info(s"Unable to test device $ipAddress, Knowledge not ready, retrying in 5 seconds..")
			// keep the original sender so the eventual reply reaches it
			context.system.scheduler.scheduleOnce(5 seconds, self, t)(ec, sender())
		case ti: TestInterrogationTask =>
			val ipAddress = ti.ipAddress
			val id = ti.taskId
			log.info(s"Testing device:= $ipAddress, TaskID:= ${id}")

			// create the tester (under a name of its own: the same IP may be under test already)
			val testActor = context.actorOf(InterrogationTester.props(id, knowledgeBase, clientActorsFactory), s"test-interrogator-$ipAddress-${UUID.randomUUID()}")

			// put the actor context in the map along with who to respond to when test completed
			underTestDevices.put(id, TestInterrogationContext(testActor, sender()))

			testActor ! InterrogationTester.TryInterrogate(ipAddress)
		// A reply whose id is no longer in the map yields None, so nothing is stopped or sent.
		case InterrogationTester.TestInterrogationSuccess(_, id, report) =>
			underTestDevices.remove(id).foreach { ctx =>
				context.stop(ctx.tester)
				ctx.sender ! InterrogationTaskSuccess(id, "Interrogation successful", report)
			}
		case InterrogationTester.TestInterrogationFailure(ipAddress, id, report, failure) =>
			// test ended in failure
			underTestDevices.remove(id).foreach { ctx =>
				context.stop(ctx.tester)

				ctx.sender ! InterrogationTaskFailure(
					id,
					s"Interrogation failed - Daldatix attempted to determine the device type but failed.\n${generateInstructions(ipAddress, report)}\nDetailed debug information to follow:\n",
					report,
					Converters.throwableToStackTrace(failure.cause))
			}
	}

	/**
	 * Picks the first check that fails, in this order: ssh, then os.name, then vendor. For
	 * example, tags with ssh and os.name but no vendor give the vendor message with its list.
	 */
	def generateInstructions(ipAddress: String, card: com.daldatix.collector.InterrogationReportCard) = {
		// Tags from failed report entries are ignored; each tag is a key-value pair, and only its
		// key is checked below.
		val tagsCollected = card.result.collect { case x: InterrogationReportCardSuccess => x }.flatMap(_.tags)
		// These criteria match every command, so the lists below come from the whole command set.
		val allCmds = knowledgeBase.getCommands.query(new KbQueryCriteria {
			override def matches(command: daldatix.collector.commands.CollectorCommand): Boolean = true
		})

		// get all the key-value references in the commands' tag requirements - and extract the values from "vendor" and "os.name" keys
		val allKeyValuesInReqs = allCmds.flatMap { _.meta.tagRequirements.keyValuesReferenced }
		// The SortedSet removes duplicates and sorts the values, so values linux, aix, linux are
		// listed as "aix, linux".
		val vendors = SortedSet[String]() ++ allKeyValuesInReqs.filter(_._1 == "vendor").map(_._2)
		val osNames = SortedSet[String]() ++ allKeyValuesInReqs.filter(_._1 == "os.name").map(_._2)

		val helpURL = "https://docs.vendor.example/platform-overview/user-guide/part-2-getting-started/adding-devices/"
		if (!tagsCollected.exists(_._1 == "ssh"))
			s"SSH communication was not established successfully. Please connect into your Daldatix device over SSH and attempt to SSH to $ipAddress from there."
		else if (!tagsCollected.exists(_._1 == "os.name"))
			s"We could not determine the operating system's details. Daldatix supports the following device operating systems: ${osNames.mkString(", ")}\nPlease verify this device is supported and configured according to ${helpURL}. Often times the issue is the result of incorrect permissions or priviliges given to the user Daldatix is connecting with."
		else if (!tagsCollected.exists(_._1 == "vendor"))
			s"We could not determine the device's vendor. Daldatix supports the following device vendors: ${vendors.mkString(", ")}\nPlease verify this device is supported and configured according to ${helpURL}. Often times the issue is the result of incorrect permissions or priviliges given to the user Daldatix is connecting with."
		else
			s"Please verify this device is supported and configured according to $helpURL. Contact support@vendor.example for assistance."
	}
}

object InterrogationTestManager {

	case class TestInterrogationContext(tester: ActorRef, sender: ActorRef)

	/**
	 * The implicit measurer is passed on to the constructor, which declares it as an implicit val.
	 */
	def props(knowledgeBase: KnowledgeBase, clientActorsFactory: ClientActorsFactory)(implicit metricMeasurer: MetricMeasurer): Props = {
		Props(new InterrogationTestManager(knowledgeBase, clientActorsFactory))
	}
}

/*
 * Converts recorded command output to and from JSON with spray-json. Remote protocols and finish
 * status codes travel as their name strings, and durations travel as nanosecond numbers. These
 * implicits are in scope for the two derived case-class formats at the end, so their fields can be
 * handled.
 */
package daldatix.collector.recording

import java.util.concurrent.TimeUnit

import spray.json._

import scala.concurrent.duration._

object CommandOutputJsonProtocol extends CommandOutputJsonProtocol

trait CommandOutputJsonProtocol extends DefaultJsonProtocol {
	implicit object RemoteProtocolFormat extends RootJsonFormat[RemoteProtocols.RemoteProtocol] {
		/**
		 * Only the SSH and HTTP names match; any other string or non-string value raises a
		 * MatchError.
		 */
		override def read(json: JsValue): RemoteProtocols.RemoteProtocol = json match {
			case JsString(x) if x == RemoteProtocols.SSH.name => RemoteProtocols.SSH
			case JsString(x) if x == RemoteProtocols.HTTP.name => RemoteProtocols.HTTP
		}

		override def write(obj: RemoteProtocols.RemoteProtocol): JsValue = JsString(obj.name)
	}

	// Durations are serialized as a plain number of nanoseconds
	implicit object FiniteDurationFormat extends RootJsonFormat[FiniteDuration] {
		override def read(json: JsValue): FiniteDuration = json match {
			// The number is truncated to a Long, so 1500.7 reads as 1500 nanoseconds.
			case JsNumber(x) => FiniteDuration(x.toLong, TimeUnit.NANOSECONDS)
		}

		/**
		 * For example, 2.seconds is written as 2000000000.
		 */
		override def write(obj: FiniteDuration): JsValue = JsNumber(obj.toNanos)
	}

	implicit object commandFinishStatusFormat extends RootJsonFormat[CommandFinishStatusCodes.CommandFinishStatusCode] {
		override def read(json: JsValue): CommandFinishStatusCodes.CommandFinishStatusCode = json match {
			case JsString(x) if x == CommandFinishStatusCodes.CommandSuccess.name => CommandFinishStatusCodes.CommandSuccess
			case JsString(x) if x == CommandFinishStatusCodes.CommandFailure.name => CommandFinishStatusCodes.CommandFailure
		}

		override def write(obj: CommandFinishStatusCodes.CommandFinishStatusCode): JsValue = JsString(obj.name)
	}

	/**
	 * The arity passed to jsonFormat must equal the case class's field count: six here, seven
	 * below.
	 */
	implicit val commandStepOutputFormat = jsonFormat6(CommandStepOutput)
	implicit val commandRemoteOutputFormat = jsonFormat7(CommandRemoteOutput)
}

package daldatix.collector.actors.helper

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout

import scala.concurrent.ExecutionContext
import scala.reflect.ClassTag

object AskWrapper {
  /**
   * Asks the actor and hands the reply to `s`. A failed or timed-out ask, a reply of another type,
   * a reply `s` does not match and an exception thrown by `s` all go to `f`.
   */
  def askFor[Req, Resp: ClassTag](actor: ActorRef, msg: Req)(s: PartialFunction[Resp, Unit])(f: PartialFunction[Throwable, Unit])
                                  (implicit timeout: Timeout, ec: ExecutionContext): Unit =
    (actor ? msg).mapTo[Resp].map(s).failed.foreach(f)
}

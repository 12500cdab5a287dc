package daldatix.collector.api

import java.util.concurrent.TimeoutException

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{HttpRequest, HttpResponse, StatusCode}
import akka.http.scaladsl.unmarshalling.{FromEntityUnmarshaller, Unmarshal}
import akka.pattern.after
import akka.stream.scaladsl.{Flow, Keep, Sink, Source}
import akka.stream.{ActorMaterializer, OverflowStrategy, QueueOfferResult}
import akka.util.Timeout

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success, Try}

/**
 * Sends requests through a bounded queue into a host connection pool. Mixed into a client that
 * supplies the pool flow; the queue is made on the first request, after the client's fields are set.
 */
trait HttpRequestsQueue {
  val queueSize: Int
  implicit val system: ActorSystem
  implicit val mat: ActorMaterializer
  implicit val ec: ExecutionContext
  val cachedConnectionFlow: Flow[(HttpRequest, Promise[HttpResponse]), (Try[HttpResponse], Promise[HttpResponse]), Http.HostConnectionPool]

  private lazy val queue = Source.queue[(HttpRequest, Promise[HttpResponse])](queueSize, OverflowStrategy.dropNew)
    .via(cachedConnectionFlow)
    .toMat(Sink.foreach {
      case (Success(response), promise) => promise.success(response)
      case (Failure(e), promise) => promise.failure(e)
    })(Keep.left)
    .run()

  /**
   * Queues the request. The future fails with a [[QueueOverflowException]] when the queue is full,
   * with a TimeoutException when no whole response came within the timeout, and with an
   * [[UnexpectedStatusException]] for a status that is neither a success nor one of `acceptedStatuses`.
   * The response's entity is read into memory, so the pool is never stalled by an unread body.
   */
  def queueRequest(request: HttpRequest, acceptedStatuses: Set[StatusCode] = Set.empty)(implicit timeout: Timeout): Future[HttpResponse] = {
    val promise = Promise[HttpResponse]()
    val response = queue.offer(request -> promise).flatMap {
      case QueueOfferResult.Enqueued => promise.future
      case QueueOfferResult.Dropped => Future.failed(new QueueOverflowException(s"Requests queue of size $queueSize is full, ${request.method.value} ${request.uri} dropped"))
      case QueueOfferResult.Failure(e) => Future.failed(e)
      case QueueOfferResult.QueueClosed => Future.failed(new IllegalStateException(s"Requests queue closed, ${request.method.value} ${request.uri} not sent"))
    }.flatMap(_.toStrict(timeout.duration)).flatMap { r =>
      if (r.status.isSuccess || acceptedStatuses.contains(r.status)) Future.successful(r)
      else Future.failed(new UnexpectedStatusException(request, r))
    }
    val expired = after(timeout.duration, system.scheduler)(
      Future.failed(new TimeoutException(s"No response to ${request.method.value} ${request.uri} within ${timeout.duration}")))
    Future.firstCompletedOf(Seq(response, expired))
  }

  def unmarshalEntity[T](response: Future[HttpResponse])(implicit um: FromEntityUnmarshaller[T]): Future[T] =
    response.flatMap(r => Unmarshal(r.entity).to[T])

  /**
   * Stops taking requests; those already queued are still sent.
   */
  def close(): Unit = queue.complete()
}

/**
 * The server answered with a status the caller does not accept.
 */
class UnexpectedStatusException(request: HttpRequest, val response: HttpResponse)
  extends RuntimeException(s"${request.method.value} ${request.uri} answered ${response.status}")

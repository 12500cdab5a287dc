/*
 * Implicit helpers merge a collection of Try values into one Try. Any failure becomes the result;
 * otherwise the unwrapped values are rebuilt through CanBuildFrom into the matching collection
 * type.
 */
package com.daldatix

import scala.util.{Failure, Success, Try}
import scala.collection.generic.CanBuildFrom
import scala.collection.TraversableLike

object TryHelper {

  implicit class TraversableOfAttemptsHelper[A, Repr, That](attempts: TraversableLike[Try[A], Repr])(implicit bf: CanBuildFrom[Repr, A, That]) {
    // The first failure wins; otherwise all successful values are collected
    def flattenAttempts: Try[That] = {
      attempts.collectFirst {
        case Failure(e) =>
          Failure(e)
      }.getOrElse(Success(attempts.flatMap(_.toOption)))
    }
  }

  implicit class MapOfAttemptsHelper[K, V](attempts: Map[Try[K], Try[V]]) {
    def flattenAttempts: Try[Map[K, V]] = {
      // A failed key or a failed value fails the whole map, and collectFirst returns whichever
      // failing entry iteration reaches first.
      attempts.collectFirst {
        case (Failure(e), _) =>
          Failure(e)
        case (_, Failure(e)) =>
          Failure(e)
      }.getOrElse(Success(attempts collect { case (Success(k), Success(v)) => k -> v }))
    }
  }

}

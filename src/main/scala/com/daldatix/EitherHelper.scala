package com.daldatix

import scala.collection.generic.CanBuildFrom
import scala.collection.TraversableLike

object EitherHelper {
  /**
   * Reduces a traversable of `Either`s into a single `Either`.
   *
   * If the given traversable contains only `Right`s, the result is a `Right` containing a new traversable of all right
   * values.
   * Otherwise, the result is the first `Left` found in the traversable.
   *
   * @param emptyResult - defines the return value in case `eithers` is empty.
   *                    By default, the function returns a `Right` containing an empty `That` built by `bf`.
   *                    This argument can be used to change that behavior.
   */
  def reduce[L, R, Repr, That](eithers: TraversableLike[Either[L, R], Repr], emptyResult: Option[Either[L, That]] = None)
                  (implicit bf: CanBuildFrom[Repr, R, That]): Either[L, That] = {
    if (eithers.isEmpty)
      emptyResult match {
        case Some(result) => result
        // Builds the empty That from the same builder factory as the non-empty case.
        case None => Right(bf(eithers.repr).result())
      }
    else
      // Stops at the first Left, so later Lefts are never examined. When every element is Right,
      // the input is walked a second time below.
      eithers.collectFirst {
        case Left(l) => Left(l)
      }.getOrElse {
        Right(eithers.flatMap(_.right.toOption)(bf))
      }
  }
}

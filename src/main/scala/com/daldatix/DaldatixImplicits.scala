package com.daldatix

import scala.collection.generic.CanBuildFrom
import scala.collection.TraversableLike
import scala.util.{Failure, Success, Try}

object DaldatixImplicits {

  /**
   * Implicit methods for [[scala.Option]].
   * @param option A given option.
   */
  implicit class OptionImplicits[A](option: Option[A]) {
    /**
     * Transforms the `Option[A]` to a `Try[A]`; a `Some` is transformed to a [[scala.util.Success]] of its value, and a
     * `None` is transformed to a [[scala.util.Failure]] containing the given [[Throwable]].
     * @param throwable The `Throwable` to use when the option is `None`.
     * @return The transformed `Try`.
     */
    def toTry(throwable: Throwable): Try[A] = option.map(Success(_)).getOrElse(Failure(throwable))
  }

  /**
   * Implicit methods for collections of `Try`.
   * @param tries The `Try`s collection.
   */
  implicit class TryTraversableImplicits[A, Repr, That](tries: TraversableLike[Try[A], Repr])(implicit bf: CanBuildFrom[Repr, A, That]) {
    /**
     * Flattens a traversable of [[scala.util.Success]]es and [[scala.util.Failure]]s into a single [[scala.util.Try]],
     * containing either a collection of the successes `A` values, or the first encountered failure.
     * @param emptyResult The result to return when `tries` is empty.
     * @return A `Try` containing either the `Success`es' values, or the first encountered failure.
     */
    def flattenTries(emptyResult: Option[Try[That]] = None): Try[That] = {
      // Empty input with no emptyResult falls through to the map, which yields a Success of an
      // empty That.
      if (!tries.isEmpty || emptyResult.isEmpty)
        // get throws the exception of the first Failure in iteration order. Try catches it when
        // non-fatal and returns it as a Failure, discarding the values collected so far.
        Try(tries.map(_.get))
      else
        emptyResult.get
    }
  }
}

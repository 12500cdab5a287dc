package com.daldatix.data

/**
 * Aliases shared by the snapshot case classes, so both use the same map shapes.
 */
object Snapshot {
  /**
   * One sample, mapping each property name to its value.
   */
  type SingleDimension = Map[String, String]
  /**
   * One sample made of several property maps. An empty sequence is a sample with no rows.
   */
  type MultiDimension = Seq[SingleDimension]
}

/**
  * Represents a collection of items, normally metrics.
  *
  * @tparam A The types of items in this snapshot.
  */
sealed trait Snapshot[A] {

  /**
    * The most recent metrics.
    */
  def mostRecent: A

  /**
    * The mid-point metrics. Might not exists or might be the same as either [[mostRecent]] or [[oldest]].
    */
  def middle: Option[A]

  /**
    * The oldest metrics. Might not exist or might be the same as [[middle]].
    */
  def oldest: Option[A]
}

/**
  * A snapshot where each item is comprised of a single map of properties to values
  * @param mostRecent The most recent metrics.
  * @param middle The mid-point metrics.
  * @param oldest The oldest metrics.
  */
final case class SingleDimensionSnapshot(override val mostRecent: Snapshot.SingleDimension,
                                         override val middle: Option[Snapshot.SingleDimension],
                                         override val oldest: Option[Snapshot.SingleDimension]) extends Snapshot[Snapshot.SingleDimension]

/**
  * A snapshot where each item is comprised of a sequence of maps of properties to values
  * @param mostRecent The most recent metrics.
  * @param middle The mid-point metrics.
  * @param oldest The oldest metrics.
  */
final case class MultiDimensionSnapshot(override val mostRecent: Snapshot.MultiDimension,
                                        override val middle: Option[Snapshot.MultiDimension],
                                        override val oldest: Option[Snapshot.MultiDimension]) extends Snapshot[Snapshot.MultiDimension]

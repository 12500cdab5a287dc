package com.daldatix.data

import com.daldatix.data.conditions.TagsStoreCondition
import com.daldatix.time.TimeSpan

import scala.reflect.runtime.universe.TypeTag

/**
 * Base interface for any provider of metric-related metadata
 */
trait TagsStoreDao {
   /**
    * Returns a set of tags that correspond to the arguments.
    *
    * @param keys The required keys in the result
    * @param condition a condition expression to filter the tags on
    * @param optionalKeys keys that will be fetched if present but are not mandatory
    * @return A set of tags (including the required keys specified in @keys) that match the condition
    */
   def selectTags(keys: Set[String], condition: TagsStoreCondition, optionalKeys: Set[String]): Either[TagsStoreFailure, Set[Map[String, String]]]
}

/**
  * Base interface for any provider of metric data, e.g. time series (numeric data in interval), log (texts), existence (booleans)
  */
trait TimeSeriesDao extends TagsStoreDao {

   /**
    * Returns a set of time series data corresponding to the search parameters in the arguments
    *
    * @param name The name of the metric to search for
    * @param condition A condition expression to filter on the tags of the time series
    * @param from The start time for the time series search (inclusive)
    * @param to The end time for the time series search (inclusive)
    * @param denseOnly If true, only retrieves data that is known to be fully replicated to the long term storage
    * @tparam A the type of data expected. An attempt will be made to cast any data read to this type.
    * @return
    */
   def selectTimeSeriesEntries[A : TypeTag](name: String, condition: TagsStoreCondition, from: Long, to: Long, denseOnly: Boolean = true): Either[TagsStoreFailure, Set[TaggedTimeSeries[A]]]

   /**
     * @return The amount of history data kept
     */
   def historyCapacity: TimeSpan
}

/**
 * Base interface for any provider of metric data, e.g. time series (numeric data in interval), log (texts), existence (booleans)
 */
trait SnapshotsDao extends TagsStoreDao {

   /**
    * Returns a set of snapshot data corresponding to the search parameters in the arguments
    *
    * @param name The name of the metric to search for
    * @param condition A condition expression to filter on the tags of the time series
    * @param from The start time for the time series search (inclusive)
    * @param to The end time for the time series search (inclusive)
    * @tparam A the type of data expected. An attempt will be made to cast any data read to this type.
    * @return
    */
   def selectSnapshots[A : TypeTag](name: String, condition: TagsStoreCondition, from: Long, to: Long): Either[TagsStoreFailure, Set[Snapshot[A]]]
}

/**
 * Failure object returned when querying a tags store fails
 *
 * @param message Human readable reason for the failure
 * @param cause Optional exception that might have occurred
 */
case class TagsStoreFailure(message: String, cause: Option[Throwable] = None) extends Throwable(message, cause.orNull)

package com.daldatix.data.conditions

/**
 * Marks a condition that a [[com.daldatix.data.TagsStoreDao]] can filter tags on.
 */
trait TagsStoreCondition

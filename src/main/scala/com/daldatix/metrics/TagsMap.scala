/*
 * Wraps string tags in KeyComparableMap, comparing keys through IgnoreCaseComparer.
 */
package com.daldatix.metrics

import com.daldatix.entities.{IgnoreCaseComparer, KeyComparableMap}

case class TagsMap(tags: Map[String, String]) extends KeyComparableMap[String, String](tags, IgnoreCaseComparer)

case object TagsMap {
	/**
	 * With duplicate keys, toMap keeps the last pair given.
	 */
	def apply(tags: (String, String)*): TagsMap = TagsMap(tags.toMap)
}

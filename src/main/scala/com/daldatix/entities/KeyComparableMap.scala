package com.daldatix.entities

import scala.collection.immutable

/**
 * An immutable map whose keys are matched by `comparer` instead of by equals: a lookup finds an
 * entry whose key is equivalent, and adding a key replaces any entry with an equivalent key.
 * Entries keep the keys as they were given.
 */
class KeyComparableMap[K, +V](underlying: Map[K, V], comparer: Equiv[K]) extends immutable.Map[K, V] {

  override def get(key: K): Option[V] =
    underlying.get(key).orElse(underlying.collectFirst { case (k, v) if comparer.equiv(k, key) => v })

  override def iterator: Iterator[(K, V)] = underlying.iterator

  override def +[V1 >: V](kv: (K, V1)): KeyComparableMap[K, V1] =
    new KeyComparableMap[K, V1](withoutKey(kv._1) + kv, comparer)

  override def -(key: K): KeyComparableMap[K, V] = new KeyComparableMap(withoutKey(key), comparer)

  override def empty: KeyComparableMap[K, V] = new KeyComparableMap[K, V](Map.empty, comparer)

  override def size: Int = underlying.size

  private def withoutKey(key: K): Map[K, V] = underlying.filterNot { case (k, _) => comparer.equiv(k, key) }
}

/**
 * Matches string keys ignoring case.
 */
object IgnoreCaseComparer extends Equiv[String] {
  override def equiv(x: String, y: String): Boolean = x.equalsIgnoreCase(y)
}

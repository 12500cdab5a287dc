package daldatix.collector.helpers.ordering

class MapOrdering[A <% Ordered[A], B <% Ordered[B]]() extends Ordering[Map[A, B]] {
	override def compare(map1: Map[A, B], map2: Map[A, B]): Int = {
		// First compare the maps by their size. The larger one should be considered greater.
		map1.keySet.size.compareTo(map2.keySet.size) match {
			case result if result != 0 => result
			case _ =>
				// Sorting makes the result independent of map iteration order, and the lazy view
				// stops at the first differing key, then value.
				val comparisons = for {
					((k1, v1), (k2, v2)) <- map1.toSeq.sorted.zip(map2.toSeq.sorted).view
					comparison <- Seq(k1.compareTo(k2), v1.compareTo(v2))
				} yield comparison

				comparisons.find(_ != 0).getOrElse(0)
		}
	}
}

package com.daldatix.instrument.measures.metrics

/**
	* Metric which allows to change the internal counter
	*/
abstract class Counter extends MeasurementMetric {
	/**
		* Increments the internal counter
		*/
	def increment(n: Long = 1): Unit

	/**
		* Decrements the internal counter
		*/
	def decrement(n: Long = 1): Unit

	/**
		* @return The current metric's value
		*/
	def count(): Long
}

/**
	* Actual [[Counter]] implementation based on a [[com.codahale.metrics.Counter]]
	*
	* @param inner the actual counter
	*/
final case class ActiveCounter(inner: com.codahale.metrics.Counter) extends Counter {
	/**
	 * The default of 1 declared on Counter still applies when calling through ActiveCounter,
	 * because a Scala override inherits the parameter default.
	 */
	override def increment(n: Long): Unit = inner.inc(n)

	override def decrement(n: Long): Unit = inner.dec(n)

	override def count(): Long = inner.getCount
}

/**
	* An empty counter which does nothing
	*/
object EmptyCounter extends Counter {
	override def increment(n: Long): Unit = {}

	override def decrement(n: Long): Unit = {}

	/**
	 * Always 0, whatever was incremented or decremented, so callers cannot tell this counter from
	 * an unused one.
	 */
	override def count(): Long = 0
}

object CounterConverter {

	final implicit class ActiveCounterConverter(val counter: com.codahale.metrics.Counter) extends AnyVal {
		/**
			* Helper to convert to a local ActiveCounter instance
			*
			* @return an ActiveCounter with counter as the inner counter
			*/
		def toCounter() = ActiveCounter(counter)
	}

}

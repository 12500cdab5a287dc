package com.daldatix.instrument.measures.metrics

/**
	* Metric which allows to mark occurrences of events
	*/
abstract class Meter extends MeasurementMetric {
	/**
		* Marks n occurrences
		*/
	def mark(n: Long = 1): Unit

	/**
		* @return The current metric's value
		*/
	def count(): Long
}

/**
	* Actual [[Meter]] implementation based on a [[com.codahale.metrics.Meter]]
	*
	* @param inner The actual meter
	*/
final case class RunnableMeter(inner: com.codahale.metrics.Meter) extends Meter {
	/**
	 * Calls that omit n mark one occurrence, using the default declared on Meter.
	 */
	override def mark(n: Long): Unit = inner.mark(n)

	override def count(): Long = inner.getCount
}

/**
	* An empty do nothing meter
	*/
object EmptyMeter extends Meter {
	override def mark(n: Long): Unit = {}

	override def count(): Long = 0
}

object MeterConverter {

	/**
	 * Being a value class, toMeter wraps the meter after importing MeterConverter._ without
	 * allocating a converter object.
	 */
	final implicit class RunnableMeterConverter(val meter: com.codahale.metrics.Meter) extends AnyVal {
		/**
			* Helper to convert to a local RunnableMeter instance
			*
			* @return a RunnableMeter with meter as the inner meter
			*/
		def toMeter() = RunnableMeter(meter)
	}

}

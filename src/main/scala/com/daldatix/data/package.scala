package com.daldatix

package object data {
   type MetricTags = Map[String, String]

   // An option is used because we might have missing samples
   type TimeSeries[A] = Seq[Option[A]]

   object TimeSeries {
      /**
       * Every item is wrapped in Some, so this series has no missing samples.
       */
      def apply[A](items: A*): TimeSeries[A] = Seq(items.map(Some(_)): _*)

      /**
       * None entries stay as gaps.
       */
      def apply[A](head: Option[A], tail: Option[A]*): TimeSeries[A] = head +: Seq(tail: _*)
   }

   case class TaggedTimeSeries[A](timeSeries: TimeSeries[A], tags: MetricTags)
}

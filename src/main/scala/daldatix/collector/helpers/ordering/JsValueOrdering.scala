/*
 * Orders spray-json values first by runtime class name, then by content. Arrays and objects
 * compare their sizes first, then compare sorted elements or key-sorted fields pairwise through
 * compare, so nested values recurse. The companion object gives a ready instance.
 */
package daldatix.collector.helpers.ordering

import spray.json._

trait JsValueOrdering extends Ordering[JsValue] {

	// Values of different JSON types are ordered by their class name
	override def compare(x: JsValue, y: JsValue): Int = x.getClass.toString.compareTo(y.getClass.toString) match {
		case 0 => (x, y) match {
			case (arrayX: JsArray, arrayY: JsArray) => compareArrays(arrayX.elements, arrayY.elements)
			case (objectX: JsObject, objectY: JsObject) => compareObjects(objectX.fields, objectY.fields)
			case (primitiveX, primitiveY) => comparePrimitives(primitiveX, primitiveY)
		}
		case nonZero => nonZero
	}

	private def comparePrimitives(x: JsValue, y: JsValue): Int = (x, y) match {
		case (JsNull, JsNull) => 0
		case (a: JsString, b: JsString) => a.value.compareTo(b.value)
		case (a: JsNumber, b: JsNumber) => a.value.compare(b.value)
		case (JsBoolean(boolX), JsBoolean(boolY)) => boolX.compareTo(boolY)
	}

	private def compareArrays(arrayX: Seq[JsValue], arrayY: Seq[JsValue]): Int = {
		arrayX
			.size
			.compareTo(arrayY.size) match {
			case 0 =>
				// Sorting both arrays with this same ordering makes element order irrelevant, so
				// [2,1] and [1,2] compare as 0.
				val sortedX = arrayX.sorted(this)
				val sortedY = arrayY.sorted(this)

				val comparisons = sortedX
					.zip(sortedY)
					.view
					.map(x => compare(x._1, x._2))

				comparisons
					.find(_ != 0)
					.getOrElse(0)
			case nonZero => nonZero
		}
	}

	private def compareObjects(objectX: Map[String, JsValue], objectY: Map[String, JsValue]): Int = {
		objectX
			.size
			.compareTo(objectY.size) match {
			case 0 =>
				// Sorting pairs by key means the maps' iteration order never affects the result.
				val sortedX = objectX
					.toSeq
					.sortBy(_._1)
				val sortedY = objectY
					.toSeq
					.sortBy(_._1)

				val comparisons = sortedX
					.zip(sortedY)
					.view
					.flatMap(z => {
						val ((keyX, valueX), (keyY, valueY)) = z

						// Each key comparison comes before its value comparison, so a differing
						// key decides first; {"a":1} against {"b":0} is negative from the keys
						// alone.
						Seq(
							keyX.compareTo(keyY),
							compare(valueX, valueY)
						)
					})

				comparisons
					.find(_ != 0)
					.getOrElse(0)
			case nonZero => nonZero
		}
	}
}

object JsValueOrdering extends JsValueOrdering

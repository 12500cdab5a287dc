/*
 * Estimates a value's size in bits from its runtime type; any other type yields zero.
 */
package daldatix.collector.helpers

object ObjectSizeFetcher {

  def getObjectSizeInBits(o: Any): Long = o match {
    case s: String => s.length * java.lang.Character.SIZE
    case b: Boolean => 1L
    case i: Int => java.lang.Integer.SIZE.toLong
    case l: Long => java.lang.Long.SIZE.toLong
    case _ => 0
  }

}

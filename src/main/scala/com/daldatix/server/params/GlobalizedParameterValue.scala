/*
 * Tags a parameter value with whether it is global, rebuilding the base value from its string
 * form, and lets any parameter value be converted with toGlobalized.
 */
package com.daldatix.server.params

import com.google.common.base.Objects

import scala.runtime.ScalaRunTime

case class GlobalizedParameterValue(private val value: ParameterValue, isGlobal:Boolean) extends ParameterValue(value.asString) {
  /**
   * Two instances match only when their flags agree and the inherited equality holds, so equal
   * values with different flags differ.
   */
  override final def equals(other: scala.Any): Boolean = other match {
    case that: GlobalizedParameterValue =>
      that.canEqual(this) &&
      Objects.equal(isGlobal, that.isGlobal) &&
      super.equals(that)
    case _ => false
  }

  /**
   * Mixes the flag into the inherited hash to keep it consistent with equals.
   */
  override final def hashCode(): Int = Objects.hashCode(Int.box(super.hashCode()), Boolean.box(isGlobal))

  override def toString(): String = ScalaRunTime._toString(this)

  override def canEqual(other: Any): Boolean = other.isInstanceOf[GlobalizedParameterValue]
}

object GlobalizedParameterValue {
  implicit class ParameterValueHelper(value:ParameterValue) {
    def toGlobalized(isGlobal: Boolean) = GlobalizedParameterValue(value, isGlobal)
  }
}

/*
 * Models a named set of rule parameters with optional custom instructions that is either global or
 * bound to devices; the sealed trait limits it to two variants, and each variant fixes its own
 * isGlobal.
 */
package com.daldatix.server.params

import com.daldatix.server.models.NonUniqueLabel

sealed trait RuleConfigurationSet {
  def id: Long
  def name: String
  def isGlobal: Boolean
  def rule: String
  def parameters: Map[String, GlobalizedParameterValue]
  def customInstructions: Option[String]
}

case class GlobalRuleConfigurationSet(id: Long,
                                      name: String,
                                      rule: String,
                                      parameters: Map[String, GlobalizedParameterValue],
                                      customInstructions: Option[String]) extends RuleConfigurationSet {
  override def isGlobal: Boolean = true
}

case class SpecificRuleConfigurationSet(id: Long,
                                        name: String,
                                        rule: String,
                                        parameters: Map[String, GlobalizedParameterValue],
                                        customInstructions: Option[String],
                                        labels: Set[NonUniqueLabel],
                                        deviceIds: Set[String]) extends RuleConfigurationSet {
  override def isGlobal: Boolean = false
  /**
   * Union of the directly listed devices and those reached through labels; a device found both
   * ways appears once because sets drop duplicates.
   */
  def allDeviceIds: Set[String] = deviceIds ++ labels.flatMap(_.deviceIds)
  /**
   * True when at least one parameter is not marked global; false for an empty map.
   */
  def hasSpecificParameter: Boolean = parameters.values.exists(!_.isGlobal)
}

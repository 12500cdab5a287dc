/*
 * Label update body; both fields are optional and default to None.
 */
package com.daldatix.label

case class LabelPatch(name: Option[String] = None, deviceIds: Option[Set[String]] = None)

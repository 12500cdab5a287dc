/*
 * Request body for creating a label, with optional device ids.
 */
package com.daldatix.label

case class CreateLabel(name: String, deviceIds: Option[Set[String]] = None)

/*
 * Immutable device record: name and IP required; tags, labels, id optional.
 */
package com.daldatix.device

case class AddDevice(name: String, ipAddress: String, tags: Option[Map[String,String]], labels: Option[Set[String]], id: Option[String])

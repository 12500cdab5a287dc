package com.daldatix.server.models

/**
 * A label put on devices. Names need not be unique, so a label is known by its id.
 *
 * @param deviceIds the ids of the labelled devices.
 */
case class NonUniqueLabel(id: String, name: String, deviceIds: Set[String])

package com.daldatix.collector.taskmanager

/**
 * Defines a simple executable action that can be executed on the device.
 */
case class Command(name: String)

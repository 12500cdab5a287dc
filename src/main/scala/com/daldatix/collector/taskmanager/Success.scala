package com.daldatix.collector.taskmanager

/**
 * State of a task that completed successfully
 */
case object Success extends TaskStatus

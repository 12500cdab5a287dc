package com.daldatix.utils.actors

import akka.actor.{Actor, ActorLogging}

/**
  * Logs unhandled messages, restarts and stops, and keeps a printable name of the current state.
  */
trait UnhandledMessageListener extends Actor with ActorLogging {

  private var state: String = "Receive"

  /**
    * Set the state name. To be used when you want to show state
    * @param newName The new state name
    */
  def setStateName(newName: String): Unit = {
    state = newName
  }

  /**
    * Pass this function the new partial function (state), and a printable names. If all is good, will log the state change, and set the new stateName
    * @param newState The new partial function to pass to become
    * @param printableName The new printable name
    */
  def changeState(newState: Receive, printableName: String): Unit = changeState(newState, Some(printableName))

  /**
    * Pass this function the new partial function (state), and optionally printable names. If all is good, will log the state change, and set the new stateName
    * @param newState The new partial function to pass to become
    * @param printableName An optional name to show on the log, and to set as the new state name
    */
  def changeState(newState: Receive, printableName: Option[String] = None) = {
    // Logs the Option itself, so the line reads like "from: Receive to Some(Idle)", or "to None"
    // when no name is given.
    log.debug(s"State changed from: $state to $printableName")
    // With no name, the old state name stays even though the behaviour below still changes.
    printableName.foreach(n => state = n)
    // become replaces the current behaviour rather than stacking it.
    context.become(newState)
  }

  /**
   * super is not called, so unhandled messages are only logged here.
   */
  override def unhandled(msg: Any) {
    log.warning(s"${getClass.getName} Got Unhandled message in state: $state, Message: $msg, from: ${sender.path.name}")
  }

  override def postRestart(reason: Throwable) {
    log.warning(s"${getClass.getName} restarting due to ${reason.getMessage}")
    // Keeps Akka's default postRestart, which calls preStart again.
    super.postRestart(reason)
  }

  override def postStop(): Unit = {
    log.debug(s"Stopping Actor: ${getClass.getName}")
    super.postStop()
  }
}

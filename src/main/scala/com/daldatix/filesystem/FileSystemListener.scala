package com.daldatix.filesystem

/**
 * Told by a [[FileSystemWatcher]] about its watched directory.
 */
trait FileSystemListener {
  /**
   * Called when watching starts and after each batch of changes in the directory.
   */
  def onEvent(directoryPath: String): Unit

  /**
   * Called once when the watcher stops.
   */
  def onExit(): Unit
}

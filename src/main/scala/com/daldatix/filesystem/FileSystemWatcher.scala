/*
 * Watches one directory on a background thread and notifies a FileSystemListener. watch registers
 * a watch service for create, delete and modify events, then starts a runnable that calls onEvent
 * once at start and again after each batch of changes, blocking in between. stop clears the
 * runnable's flag and interrupts the thread to unblock the wait; the runnable then closes the
 * service and calls onExit. One directory is watched at a time, and isWatching is true from watch
 * until stop.
 */
package com.daldatix.filesystem

import java.nio.file.{Files, Paths, StandardWatchEventKinds}

import com.daldatix.filesystem.FileSystemWatcher.FileSystemWatcherRunnable
import com.typesafe.scalalogging.StrictLogging

import scala.collection.JavaConversions._
import scala.util.control.NonFatal

class FileSystemWatcher(listener: FileSystemListener) {

  private var runnable: Option[FileSystemWatcherRunnable] = None

  private var thread: Option[Thread] = None

  private var currentlyWatchedDirectory: Option[String] = None

  /**
   * Throws if a directory is already being watched; a failed registration throws before any field
   * changes, leaving the watcher idle.
   */
  def watch(directoryPath: String): Unit = {
    if (!isWatching) {
      val watchService = registerToDirectory(directoryPath)
      runnable = Some(new FileSystemWatcherRunnable(watchService, listener, directoryPath))
      thread = runnable.flatMap(r => Some(new Thread(r, "filesystem-watcher")))
      thread.get.start()
      currentlyWatchedDirectory = Some(directoryPath)
    }
    else {
      throw new IllegalStateException(s"Can't watch a new directory ('$directoryPath') since it is already watching the directory '${currentlyWatchedDirectory.getOrElse("")}'")
    }
  }

  /**
   * Does not wait for the thread: run may still be closing the service and calling onExit after
   * this returns, while isWatching already reads false.
   */
  def stop() = {
      runnable.foreach(r => r.stop())
      runnable = None
      thread.foreach(t => t.interrupt())
      thread = None
      currentlyWatchedDirectory = None
  }

  def isWatching: Boolean = thread.nonEmpty

  private def registerToDirectory(directoryPath: String) = {
    val path = Paths.get(directoryPath)
    if (path != null && Files.exists(path)) {
      if (Files.isDirectory(path)) {
        val watchService = path.getFileSystem.newWatchService()
        path.register(watchService,
          StandardWatchEventKinds.ENTRY_CREATE,
          StandardWatchEventKinds.ENTRY_DELETE,
          StandardWatchEventKinds.ENTRY_MODIFY)
        watchService
      } else {
        throw new RuntimeException(s"Path is not a directory: $directoryPath")
      }
    } else {
      throw new RuntimeException(s"Can't find path: $directoryPath")
    }
  }

}

object FileSystemWatcher {

  private class FileSystemWatcherRunnable(watchService: java.nio.file.WatchService, listener: FileSystemListener, directoryPath: String) extends Runnable with StrictLogging {

    @volatile
    private var shouldRun = true

    override def run(): Unit = {

      logger.info(s"Starting the file system watcher on '$directoryPath'")
      val executionThread = Thread.currentThread()
      try {
        while (shouldRun && !executionThread.isInterrupted) {
          notifyListenerAndWaitNextEvent()
        }
      }
      catch {
        // NonFatal excludes InterruptedException, so an interrupt from stop reaches the next case,
        // which restores the interrupt flag that the throw cleared.
        case NonFatal(e) =>
          logger.error(s"An exception occurred due to an operation performed while watching the directory '$directoryPath'",e)
        case e: InterruptedException =>
          executionThread.interrupt()
      }
      logger.info(s"Stopping the file system watcher on '$directoryPath'")
      watchService.close()
      listener.onExit()
    }

    def stop(): Unit = {
      shouldRun = false
    }

    @throws[InterruptedException]
    private def notifyListenerAndWaitNextEvent(): Unit = {

      listener.onEvent(directoryPath)

      // Blocks until the watched directory reports a change
      val key = watchService.take()
      if (key != null) {
        // Event details are dropped; draining them and resetting the key lets later changes be
        // reported, and the next onEvent passes only the directory path.
        key.pollEvents().foreach { _ => key.reset() }
      } else {
        shouldRun = false
        logger.error(s"Something went wrong with the watch-service on directory '$directoryPath'")
      }
    }

  }

}

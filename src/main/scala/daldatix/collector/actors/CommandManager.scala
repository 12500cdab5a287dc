/*
 * Tracks commands of type T through a FIFO pending queue, a running set and a completed set.
 * offerCommands queues only unseen commands, getNextAndMonitor moves the queue head into running,
 * and unMonitor moves a command to completed.
 */
package daldatix.collector.actors

import com.typesafe.scalalogging.StrictLogging

import scala.collection.mutable

trait CommandManager[T] extends StrictLogging {

  private val pendingQueue = mutable.Queue[T]()
  private val running = mutable.Set[T]()
  private val completed = mutable.Set[T]()

  def offerCommands(commands: Set[T]): Unit = {
    // Example: with a pending, b running and c completed, offering {a, b, c, d} enqueues only d,
    // so finished commands never rerun.
    val newCommands = commands.diff(running ++ completed ++ pendingQueue)
    logger.debug(s"Adding new $newCommands commands to execute.")
    pendingQueue.enqueue(newCommands.toSeq: _*)
  }

  def getNextAndMonitor: Option[T] = {
    if(pendingQueue.nonEmpty) {
      val cmd = pendingQueue.dequeue()
      running += cmd

      logger.debug(s"Command $cmd status changed to running")
      Some(cmd)
    } else None
  }

  def unMonitor(cmd: T): Unit = {
    logger.debug(s"un-monitoring command $cmd")
    // A command that was never running still ends up in completed.
    running -= cmd
    completed += cmd
  }
  
  def getMonitoredCommands = running.toSeq

  def getItems: Seq[T] = pendingQueue

  def isCommandsQueueEmpty = pendingQueue.isEmpty

  def monitoredIsEmpty = running.isEmpty

  def isMonitored(cmd: T) = running.contains(cmd)

  def isInQueue(cmd: T) = pendingQueue.contains(cmd)
}

package daldatix.collector.watcher

import com.daldatix.filesystem.FileSystemWatcher
import com.daldatix.instrument.InstrumentedActor
import com.daldatix.instrument.measures.MetricMeasurer

/**
 * Actor that starts a [[com.daldatix.filesystem.FileSystemWatcher]] on the given path when it starts
 * and stops it when the actor stops.
 *
 * @param watcher        The watcher to use
 * @param path           The path to watch
 * @param metricMeasurer The measurer used for instrumentation
 */
class FileSystemWatcherActor(watcher: FileSystemWatcher, path: String, val metricMeasurer: MetricMeasurer)
  extends InstrumentedActor {

  /**
   * Simply ignored
   */
  override def receive: Receive = {
    // Matching every message keeps anything sent here from being reported as unhandled.
    case _ =>
  }

  override def preStart(): Unit = {
    super.preStart()
    // Watching starts only after the parent's start-up has run.
    watcher.watch(path)
  }

  override def postStop(): Unit = {
    // The watcher is stopped before the parent's teardown, reversing the start-up order.
    watcher.stop()
    super.postStop()
  }
}

package daldatix.collector.knowledge

import akka.actor.Props
import com.daldatix.filesystem.{FileSystemListener, FileSystemWatcher}
import com.daldatix.instrument.measures.MetricMeasurer
import daldatix.collector.watcher.FileSystemWatcherActor

/**
  * An actor which relies on [[FileSystemWatcherActor]] to monitor files in a given path and supply a
  * reloaded [[KnowledgeBase]] when relevant files are changed
  */
object KnowledgeBaseLoaderActor {
  val NAME = "kb-loader-actor"

  def props(knowledgeBase: KnowledgeBase, knowledgeBasePath: String, metricMeasurer: MetricMeasurer) = {
    // The watcher is built once here and captured by the Props, so every actor created from these
    // Props, including restarts, shares it.
    val watcher = createWatcher(knowledgeBase)
    Props(new FileSystemWatcherActor(watcher, knowledgeBasePath, metricMeasurer))
  }

  private def createWatcher(knowledgeBase: KnowledgeBase) = {
    new FileSystemWatcher(new KnowledgeBaseFileSystemListener(knowledgeBase))
  }

  case class KnowledgeBaseUpdated(path: String) extends AnyRef

  private class KnowledgeBaseFileSystemListener(knowledgeBase: KnowledgeBase) extends FileSystemListener {
    /**
     * Any change in the watched directory itself (its subdirectories are not watched) reloads
     * every knowledge base entity. The reported directory is not used to narrow the reload.
     */
    override def onEvent(directoryPath: String) = knowledgeBase.reloadKbEntities()

    override def onExit(): Unit = ()
  }

}

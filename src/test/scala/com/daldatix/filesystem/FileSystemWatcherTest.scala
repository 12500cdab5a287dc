/*
 * Checks the listener calls that FileSystemWatcher makes when watching starts, when a file is
 * created and when it stops. Then checks how FileUtils walks a file tree and the class path, reads
 * files and resources, and converts paths.
 */
package com.daldatix.filesystem

import java.nio.file.Files
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FileSystemWatcherTest {

  @Test def notifiesAtStartAndOnChange(): Unit = {
    val directory = Files.createTempDirectory("watched")
    val events = new LinkedBlockingQueue[String]()
    val watcher = new FileSystemWatcher(new FileSystemListener {
      override def onEvent(directoryPath: String): Unit = events.add(directoryPath)
      override def onExit(): Unit = events.add("exit")
    })
    watcher.watch(directory.toString)
    // The listener is called with the watched directory as soon as watching starts, before any
    // change.
    assertEquals(directory.toString, events.poll(5, TimeUnit.SECONDS))
    // Calling watch again on a watcher that is already watching throws.
    assertThrows(classOf[IllegalStateException], () => watcher.watch(directory.toString))

    Files.write(directory.resolve("new.ind"), "meta: {}".getBytes)
    assertEquals(directory.toString, events.poll(10, TimeUnit.SECONDS))

    watcher.stop()
    // a creation may be reported in more than one batch; the listener adds without blocking, as
    // the watcher thread is interrupted
    assertEquals("exit", Iterator.continually(events.poll(5, TimeUnit.SECONDS)).find(e => e == null || e == "exit").get)
    assertFalse(watcher.isWatching)
  }

  @Test def walksClassPathAndFileTree(): Unit = {
    val root = Files.createTempDirectory("kb")
    Files.createDirectories(root.resolve("sub"))
    Files.write(root.resolve("sub/a.ind"), "a".getBytes)
    Files.write(root.resolve("b.txt"), "b".getBytes)
    // Only files that pass the filter are parsed, so b.txt is skipped; results are collected as a
    // set of options.
    val parsed = FileUtils.walkFileTreeAndParse[String](root.toString, (_, text) => Some(text), _.toString.endsWith(".ind"))
    assertEquals(Set(Some("a")), parsed)
    // a class path entry inside a jar: spray-json's own classes
    assertTrue(FileUtils.walkClassPathAndParse[String]("spray/json", (p, _) => p.getFileName.toString, _ => true).contains("JsValue.class"))
    assertTrue(FileUtils.readAllBytes("crypto/v1/public.keystore").isSuccess)
    assertEquals(Array[Byte]('b'.toByte).toSeq, FileUtils.readAllBytes(root.resolve("b.txt").toString).get.toSeq)
    // Backslashes become forward slashes.
    assertEquals("kb/sub/a.ind", FileUtils.toUnixPath("kb\\sub\\a.ind"))
  }
}

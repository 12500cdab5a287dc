package com.daldatix.filesystem

import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.{FileSystemAlreadyExistsException, FileSystems, Files, Path, Paths}
import java.util.Collections

import scala.collection.JavaConverters._
import scala.util.Try

object FileUtils {

  /**
   * Reads a class path resource, or a file when no resource has that path.
   */
  def readAllBytes(path: String): Try[Array[Byte]] = Try {
    Option(getClass.getClassLoader.getResourceAsStream(path)) match {
      case Some(in) =>
        try org.apache.commons.io.IOUtils.toByteArray(in) finally in.close()
      case None => Files.readAllBytes(Paths.get(path))
    }
  }

  /**
   * Parses every file under the class path directory (or the single file) `path` that passes
   * `filter`, in every class path entry (directory or jar) that holds it. Files are read as UTF-8.
   */
  def walkClassPathAndParse[A](path: String, parse: (Path, String) => A, filter: Path => Boolean): Set[A] = {
    getClass.getClassLoader.getResources(path).asScala.flatMap { url =>
      val uri = url.toURI
      if (uri.getScheme == "jar") withJarFileSystem(uri)(root => parseTree(root, parse, filter))
      else parseTree(Paths.get(uri), parse, filter)
    }.toSet
  }

  /**
   * Parses every file under the directory `root` that passes `filter`. Files are read as UTF-8.
   */
  def walkFileTreeAndParse[A](root: String, parse: (Path, String) => Option[A], filter: Path => Boolean): Set[Option[A]] =
    parseTree(Paths.get(root), parse, filter).toSet

  /**
   * Turns Windows separators into '/'.
   */
  def toUnixPath(path: String): String = path.replace('\\', '/')

  private def parseTree[A](root: Path, parse: (Path, String) => A, filter: Path => Boolean): Seq[A] = {
    val stream = Files.walk(root)
    try {
      stream.iterator().asScala
        .filter(p => Files.isRegularFile(p) && filter(p))
        .map(p => parse(p, new String(Files.readAllBytes(p), StandardCharsets.UTF_8)))
        .toList
    } finally stream.close()
  }

  /**
   * Runs `f` on the entry of a "jar:file:...!/entry" URI, opening the jar's file system for the
   * call when it is not open yet.
   */
  private def withJarFileSystem[A](uri: URI)(f: Path => A): A = {
    val (fileSystem, opened) =
      try { (FileSystems.newFileSystem(uri, Collections.emptyMap[String, AnyRef]()), true) }
      catch { case _: FileSystemAlreadyExistsException => (FileSystems.getFileSystem(uri), false) }
    try f(fileSystem.provider().getPath(uri))
    finally if (opened) fileSystem.close()
  }
}

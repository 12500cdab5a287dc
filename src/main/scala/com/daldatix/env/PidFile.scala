package com.daldatix.env

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

/**
 * Writes the process id to a file, for scripts that stop the process.
 */
object PidFile {

  /**
   * Writes the current process id to `path`, creating missing parent directories and replacing an
   * existing file.
   *
   * @param deleteOnExit when true, the file is deleted when the JVM exits normally.
   * @return the process id written.
   */
  def create(path: Path, deleteOnExit: Boolean): Long = {
    val pid = ProcessHandle.current().pid()
    Option(path.toAbsolutePath.getParent).foreach(Files.createDirectories(_))
    Files.write(path, pid.toString.getBytes(StandardCharsets.US_ASCII))
    if (deleteOnExit) path.toFile.deleteOnExit()
    pid
  }
}

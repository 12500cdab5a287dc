package com.daldatix.monitoring.jvm

import java.lang.management.OperatingSystemMXBean
import javax.management.ObjectName

import com.sun.management.UnixOperatingSystemMXBean

/**
 * The operating system bean with its file descriptor counts declared on a public class.
 * FileDescriptorRatioGauge reads the counts by reflection on the bean's own class, which Java 16
 * and later refuse for the JDK's internal bean class, and the failure aborts whole reports.
 */
class FileDescriptorCounts(os: UnixOperatingSystemMXBean) extends OperatingSystemMXBean {
  def getOpenFileDescriptorCount: Long = os.getOpenFileDescriptorCount

  def getMaxFileDescriptorCount: Long = os.getMaxFileDescriptorCount

  override def getName: String = os.getName

  override def getArch: String = os.getArch

  override def getVersion: String = os.getVersion

  override def getAvailableProcessors: Int = os.getAvailableProcessors

  override def getSystemLoadAverage: Double = os.getSystemLoadAverage

  override def getObjectName: ObjectName = os.getObjectName
}

object FileDescriptorCounts {
  /**
   * The adapter for a Unix bean; any other bean is returned as it is.
   */
  def of(os: OperatingSystemMXBean): OperatingSystemMXBean = os match {
    case unix: UnixOperatingSystemMXBean => new FileDescriptorCounts(unix)
    case other => other
  }
}

/*
 * Read-only identity of a monitored item: uid, name and IP address.
 */
package com.daldatix.device

import java.net.InetAddress

trait Monitored {
  def getUid: String

  def getName: String

  def getIpAddress: InetAddress
}

package com.daldatix.collector.clients

/**
 * Credentials a collector uses to reach a device. Each kind carries a free-text description.
 */
sealed trait Credentials {
  def description: String
}

/**
 * Credentials for SSH connections.
 */
sealed trait SshCredentials extends Credentials {
  def username: String
}

case class SshUsernamePasswordCredentials(username: String, password: String, description: String) extends SshCredentials

/**
 * @param key        the private key text.
 * @param passphrase the key's passphrase.
 */
case class SshKeyCredentials(username: String, key: String, passphrase: String, description: String) extends SshCredentials

/**
 * Credentials for HTTP and HTTPS requests.
 */
sealed trait HttpCredentials extends Credentials

case class HttpBasicAuthentication(username: String, password: String, description: String) extends HttpCredentials

case class ApiKey(apiKey: String, description: String) extends HttpCredentials

/**
 * SNMP community credentials.
 */
sealed trait SnmpCredentials extends Credentials {
  def community: String
}

case class SnmpV1Credentials(community: String, description: String) extends SnmpCredentials

case class SnmpV2cCredentials(community: String, description: String) extends SnmpCredentials

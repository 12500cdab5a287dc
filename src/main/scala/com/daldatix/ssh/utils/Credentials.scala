package com.daldatix.ssh.utils

/**
 * Login credentials of an SSH device. Case classes, so the pool can compare configurations by value.
 */
sealed trait Credentials {
  def username: String
}

case class UsernamePasswordCredentials(username: String, password: String) extends Credentials

/**
 * @param key the private key in PEM text
 */
case class SshKeyCredentials(username: String, key: String, passphrase: String) extends Credentials

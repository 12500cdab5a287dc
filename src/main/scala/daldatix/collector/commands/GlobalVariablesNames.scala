/*
 * Defines string constants for a credentials prefix and six credential tag names.
 */
package daldatix.collector.commands

object GlobalVariablesNames {
  val CREDENTIALS_PREFIX = "credentials"
  val API_KEY_TAG = "api-key"
  val IP_ADDR_TAG = "ip-address"
  val USERNAME_TAG = "username"
  val PASSWORD_TAG = "password"
  val SSH_KEY_TAG = "ssh-key"
  val PASSPHRASE_TAG = "passphrase"

  /**
   * Collects every tag constant except the prefix, so a new tag must be added here as well to be
   * included.
   */
  val AllTagsNames = Set[String](API_KEY_TAG, IP_ADDR_TAG, USERNAME_TAG, PASSWORD_TAG, SSH_KEY_TAG, PASSPHRASE_TAG)
}

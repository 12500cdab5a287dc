package com.daldatix.collector

/**
 * A user-facing description of an error.
 *
 * @param title      a short heading, e.g. "Connection error".
 * @param message    what went wrong.
 * @param detail     the underlying cause's text, if any.
 * @param suggestion what the user may do about it, if anything.
 */
case class MessageInformation(title: String, message: String, detail: Option[String], suggestion: Option[String] = None) {
  /**
   * For example "Connection error: Ssh Failed to communicate (Connection refused)".
   */
  override def toString: String =
    s"$title: $message" + detail.map(d => s" ($d)").getOrElse("") + suggestion.map(s => s". $s").getOrElse("")
}

/*
 * Sealed prompt kinds: an exact literal string or a compiled regular expression.
 */
package com.daldatix.server.utils.ssh

sealed trait PromptType {
  
}

case class ExactStringPromptType(prompt: String) extends PromptType

case class RegexPromptType(prompt: java.util.regex.Pattern) extends PromptType

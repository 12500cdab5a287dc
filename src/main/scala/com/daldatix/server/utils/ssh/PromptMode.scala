/*
 * Prompt recognition modes; RegexPrompt identifies the shell prompt with a compiled regular
 * expression.
 */
package com.daldatix.server.utils.ssh

trait PromptMode

case class RegexPrompt(pattern:java.util.regex.Pattern) extends PromptMode

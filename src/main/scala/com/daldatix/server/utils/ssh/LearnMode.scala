/*
 * Declares LearnMode, a parameterless PromptMode adding no members of its own.
 */
package com.daldatix.server.utils.ssh

case class LearnMode() extends PromptMode

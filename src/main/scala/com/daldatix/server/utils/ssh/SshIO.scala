/*
 * Drives an interactive shell over a pair of streams with Expect4j: it waits for the shell's
 * prompt, sends commands, hands each output line to a response generator, and treats the next
 * prompt as the end of a command. Construction fixes the prompt first, either by learning it from
 * repeated replies to bare newlines or by waiting once for a given regex, and keeps it in
 * lastPrompt for later commands. Prompt and command waits put the backspace matcher at index 0 and
 * the prompt at index 1, then the auto-reply expressions and a line matcher. Matchers that call
 * exp_continue_reset_timer keep a wait going, so expect returns only when some matcher stops it,
 * and checkExpected turns that index or a negative code into success or an exception. The prompt
 * closures write lastSeenPrompt, which the line closure reads to drop the echoed command.
 */
package com.daldatix.server.utils.ssh

import java.io.{ IOException, InputStream, OutputStream }
import java.util.regex.Pattern

import com.daldatix.server.utils.Logging
import com.daldatix.ssh._
import com.daldatix.ssh.shell.{ ExactStringExpectExpression, RegexExpectExpression, ExpectExpression }
import expect4j.matches._
import expect4j.{Closure, Expect4j, ExpectState}

import scala.collection.JavaConverters._

object SshIO {
	private val RTRIM = """\s+$""".r

	private val DEFAULT_TIMEOUT = 30000L
	/**
	 * Backspaces, possibly with whitespace between them; matching such a run only restarts the
	 * timer.
	 */
	private val BACKSPACES_REMOVE = """\x08*\s*\x08+"""
	/**
	 * Matches any line holding a non-whitespace character.
	 */
	private val ALL = "^(?!\\s*$).+$"

	/**
	 * Learning stops once the same last line has come back this many more times in a row, or after
	 * MAX_PROMPT_SEARCH replies, whichever comes first.
	 */
	private val MIN_PROMPT_REPEATS = 3
	private val MAX_PROMPT_SEARCH = 100
}

class SshIO(input: InputStream, output: OutputStream, host: String, prompt : PromptMode, expectExpressions: java.util.List[_ <: ExpectExpression]) extends Logging {

	import SshIO._

	/**
	 * Text from the prompt match to the end of the buffer, set by the prompt closures.
	 */
	var lastSeenPrompt: String = null
	var lastSeenPromptSize: Int = 1
	val expect4j: Expect4j = new Expect4j(input, output)
	// Constructor waits use 30 s; sendCommand and sendChangePromptCommand replace this with their
	// own timeout, and it stays changed for later calls.
	expect4j.setDefaultTimeout(DEFAULT_TIMEOUT)
	val backspace: Match = new RegExpMatch(BACKSPACES_REMOVE, new Closure() {
		def run(expectState: ExpectState) {
			// This exists purely so that the timer will be reset
			expectState.exp_continue_reset_timer()
		}
	})

	/**
	 * Auto-reply matchers built from the constructor's expressions, included in each prompt and
	 * command wait.
	 */
	val expressions = expressionMatches(expectExpressions)

	/**
	 * Must stay below expect4j, backspace and expressions: fields initialise in order and both
	 * branches use them, so moving this up would hand them null.
	 */
	var lastPrompt: PromptType = prompt match {
		case l: LearnMode => learnPrompt(expect4j, backspace, expressions)
		case RegexPrompt(promptRegex) =>{
			val promptType = RegexPromptType(promptRegex)

			val promptMatch = makePromptMatch(promptType, None)


			// Backspace and auto-replies continue, so this wait ends only on the prompt at index
			// 1, a timeout, EOF or an error.
			val ret = expect4j.expect((backspace :: promptMatch :: expressions).asJava)
			checkExpected(ret, 1, DEFAULT_TIMEOUT)
			promptType
		}
	}

	/**
	 * Sends one command and feeds its output lines to lineHandler until the current prompt appears
	 * again. The deadline is absolute (now plus timeout). Extra expressions apply to this command
	 * only and sit after the line matcher.
	 */
	@throws(classOf[CommandExecutionTimeoutException])
	@throws(classOf[CommandExecutionIOException])
	@throws(classOf[CommandExecutionException])
	def sendCommand(cmd: String, timeout: Long, lineHandler: SshCommandResponseGenerator, extraExpressions: java.util.List[_ <: ExpectExpression]): Unit = {
		val commandTimeout = timeout + System.currentTimeMillis()

		val newLine = newLineMatch(cmd, commandTimeout, lineHandler)

		val commandExtraExpressions = expressionMatches(extraExpressions)

		val promptMatch = makePromptMatch(lastPrompt, Some(lineHandler))

		val allMatchers = (backspace :: promptMatch  :: expressions) :+ newLine
		val expectedPrompt = 1

		val matchers = allMatchers ::: commandExtraExpressions
		expect4j.setDefaultTimeout(timeout)
		doCommand(cmd, matchers, expectedPrompt, timeout)
	}

	/**
	 * Like sendCommand, but the wait ends on the new regex; its closure keeps only the buffer's
	 * last line as lastSeenPrompt and passes no trailing text to lineHandler. findPrompt then
	 * sends a bare newline and makes the new regex lastPrompt for later commands.
	 */
	@throws(classOf[CommandExecutionTimeoutException])
	@throws(classOf[CommandExecutionIOException])
	@throws(classOf[CommandExecutionException])
	def sendChangePromptCommand(cmd: String, timeout: Long, prompt : RegexPrompt, lineHandler: SshCommandResponseGenerator, extraExpressions: java.util.List[_ <: ExpectExpression]): Unit = {
		val commandTimeout = timeout + System.currentTimeMillis()

		val newLine = newLineMatch(cmd, commandTimeout, lineHandler)

		val commandExtraExpressions = expressionMatches(extraExpressions)

		val newPromptMatch = new RegExpMatch(prompt.pattern.pattern(), new Closure() {
			def run(expectState: ExpectState) {
				lastSeenPrompt = expectState.getBuffer.split("\n").last
			}
		})

		val allMatchers = (backspace :: newPromptMatch :: expressions) :+ newLine
		val expectedPrompt = 1

		val matchers = allMatchers ::: commandExtraExpressions
		expect4j.setDefaultTimeout(timeout)
		doCommand(cmd, matchers, expectedPrompt, timeout)

		// Now change the expected prompt
		lastPrompt = findPrompt(expect4j, prompt.pattern, backspace, expressions)
	}

	/**
	 * Drops buffered output, sends a newline and waits for promptRegex while non-blank lines
	 * restart the timer. The timeout given to checkExpected appears only in the exception message;
	 * the wait itself uses expect4j's current default timeout.
	 */
	@throws(classOf[CommandExecutionTimeoutException])
	@throws(classOf[CommandExecutionException])
	private def findPrompt(expect4j: Expect4j, promptRegex:Pattern, backspace : Match, expressions : List[Match]): PromptType = {
		val promptType = RegexPromptType(promptRegex)
		val prompt = makePromptMatch(promptType, None)

		val newLine = new GlobRegExpMatch(ALL, new Closure() {
			def run(expectState: ExpectState) {
				expectState.exp_continue_reset_timer()
			}
		})

		// To avoid an early timeout we search for all possible expressions here
		val allMatchers = (backspace :: prompt :: expressions) :+ newLine
			

		expect4j.skip(Integer.MAX_VALUE)
		expect4j.send("\n")
		val ret = expect4j.expect(allMatchers.asJava)
		checkExpected(ret, 1, DEFAULT_TIMEOUT)
		logger.debug(s"new LastPrompt: $lastSeenPrompt")

		promptType
	}

	/**
	 * The first reply only sets lastLine; each equal later reply raises promptsFound and a
	 * different one resets it, so replies h$, h$, h$, h$ give counts 0, 1, 2, 3 and end the
	 * search. After 100 replies the last line is taken regardless.
	 */
	@throws(classOf[CommandExecutionTimeoutException])
	@throws(classOf[CommandExecutionException])
	private def learnPrompt(expect4j: Expect4j, backspace: Match, expressions : List[Match]): PromptType = {
		var lastLine: String = null
		var promptsFound = 0
		var totalTries = 0

		val allMatch = new GlobRegExpMatch(ALL, new Closure() {
			def run(expectState: ExpectState) {
				val stateBuffer = expectState.getBuffer
				logger.debug("all match buffer: " + stateBuffer)

				// Lines of one prompt, counting both \n and \r\n breaks and each line as a terminal
				// shows it: the lines after the previous copy of the last line when several prompt
				// replies came together, else all lines after leading whitespace is removed.
				val lines = stateBuffer.replaceAll("^\\s+", "").split("""(\n)|(\r\n)""").map(_.split("\r", -1).last)
				// Example: for lines [u dir], $, [u dir], $ the last earlier copy of $ is at index
				// 1, giving 4 - 1 - 1 = 2; with no earlier copy lastIndexOf is -1 and the size is
				// the whole line count.
				lastSeenPromptSize = lines.length - 1 - lines.init.lastIndexOf(lines.last)
				// The last line as a terminal shows it: the text after its last \r (bash's
				// bracketed-paste end leaves one before the prompt).
				val lastLineMatched = stateBuffer.split("\n").last.split("\r", -1).last

				if (lastLineMatched.equals(lastLine)) {
					promptsFound += 1
				} else {
					promptsFound = 0
				}
				lastLine = lastLineMatched

				totalTries += 1
				// Returning without continuing ends the wait, and expect returns this matcher's
				// index, the last in the list.
				if (promptsFound < MIN_PROMPT_REPEATS && totalTries < MAX_PROMPT_SEARCH) {
					expectState.exp_continue_reset_timer()
					expect4j.skip(Integer.MAX_VALUE)
					Thread.sleep(200)
					expect4j.send("\n")
				}
			}
		})

		val allMatchers = (backspace :: expressions) :+ allMatch

		val ret = expect4j.expect(allMatchers.asJava)
		// This list has no prompt matcher, so success is the learn matcher at the end rather than
		// index 1.
		checkExpected(ret, allMatchers.length - 1, DEFAULT_TIMEOUT)

		logger.debug(s"Found prompt: [$lastLine] expecting to see it again after sending NL")
		// Waits 5 s, drops whatever arrived meanwhile, then sends one newline to check that the
		// learned line comes back.
		Thread.sleep(5000)
		expect4j.skip(Integer.MAX_VALUE)
		expect4j.send("\n")

		// Try out the prompt
		val newLine = new ExactStringMatch("\n", StringMatch.LAST,  new Closure() {
			def run(expectState: ExpectState) {
				expectState.exp_continue_reset_timer()
			}
		})

		val promptType = ExactStringPromptType(lastLine)
		val promptMatch = makePromptMatch(promptType, None)

		val newAllMatchers = (backspace :: promptMatch  :: expressions) :+ newLine

		val confirmRet = expect4j.expect(newAllMatchers.asJava)
		checkExpected(confirmRet, 1, DEFAULT_TIMEOUT)
		logger.debug("New prompt set: " + lastSeenPrompt)
		promptType
	}

	/**
	 * Exact learned prompts are matched with StringMatch.ENDS_WITH, regex prompts by their
	 * pattern. The closure does not continue, so a prompt match ends the wait with this matcher's
	 * index. With lineHandler None, as in prompt searches, text before the prompt is dropped.
	 */
	private def makePromptMatch(promptType : PromptType, lineHandler: Option[SshCommandResponseGenerator]): Match = {
		def matchedClosure = {
			new Closure() {
				def run(expectState: ExpectState) {
					// Everything before the match position is output that did not end in a
					// newline, so it still goes to the line handler (the text after its last \r, as
					// in the newline matcher).
					lastSeenPrompt = expectState.getBuffer.substring(expectState.getMatchedWhere)
					// Example: buffer 50%\r100%host$ matched at host$ sets lastSeenPrompt to host$
					// and hands 100% to the handler.
					val extraData = expectState.getBuffer.substring(0, expectState.getMatchedWhere).split("\r", -1).last
					if (!extraData.isEmpty) {
						lineHandler.map(_.getResponseForLine(extraData))
					}
				}
			}
		}

		promptType match {
			case ep: ExactStringPromptType => {
				val promptStr = ep.prompt
				new ExactStringMatch(promptStr, StringMatch.ENDS_WITH, matchedClosure)
			}
			case rp : RegexPromptType => {
				val promptRegex = rp.prompt
				new RegExpMatch(promptRegex.pattern(), matchedClosure)
			}
		}
	}

	/**
	 * Sends all commands in one write, each followed by a newline (an empty Seq sends just a
	 * newline), then waits with no matchers, so only EOF (-3) returns normally; -2 raises a
	 * timeout exception and any other code CommandExecutionException.
	 */
	@throws(classOf[CommandExecutionTimeoutException])
	@throws(classOf[CommandExecutionException])
	def sendTerminateCommands(commands: Seq[String], timeout: Long) : Unit = {
		expect4j.skip(Integer.MAX_VALUE)
		expect4j.setDefaultTimeout(timeout)
		expect4j.send(commands.mkString("", "\n", "\n"))
		val retval = expect4j.expect(List[Match]().asJava)
		retval match {
			case -3 => return // EOF
			case -2 =>
				throw new CommandExecutionTimeoutException("timeout while executing command", host, timeout)
			case _ => throw new CommandExecutionException("Error waiting for EOF")
		}
	}

	/**
	 * Each matcher sends its expression's text and keeps the wait going, so auto-replies never end
	 * a wait themselves. REGEX and EXACT pick the matcher kind; any other type raises a
	 * MatchError.
	 */
	private def expressionMatches(expressions: java.util.List[_ <: ExpectExpression]): List[Match] = {
		expressions.asScala.map(expression => {
			val closure = new Closure() {
				def run(expectState: ExpectState) {
					expectState.exp_continue_reset_timer()
					expect4j.send(expression.getText)
				}
			}
			expression.getType match {
				case ExpectExpression.Type.REGEX =>
					new RegExpMatch(expression.asInstanceOf[RegexExpectExpression].getPattern.pattern, closure)
				case ExpectExpression.Type.EXACT =>
					new ExactStringMatch(expression.asInstanceOf[ExactStringExpectExpression].getPattern, StringMatch.FIRST, closure)
			}
		}).toList
	}

	/**
	 * Splits the buffer on newlines and passes each line to handleLine. The first flag belongs to
	 * this closure, so only the first line the command produces is checked against the echo.
	 */
	private def newLineMatch(cmd: String, commandTimeout: Long, lineHandler: SshCommandResponseGenerator): Match = {
		new ExactStringMatch("\n", StringMatch.LAST, new Closure() {
			var first = true
			override def run(expectState: ExpectState): Unit = {
				expectState.getBuffer.split("\n").foreach(line => {
					val isNewLine = line.matches("(\r\n?:)|\r?\n?")
					// Removes trailing whitespace, including a trailing \r; a \r inside the line moves a
					// terminal back to its start, so only the text after the last one is kept.
					val rTrimmed = RTRIM.replaceAllIn(line, "").split("\r", -1).last

					def matchesFirstLine: Boolean = {
						// Example: with lastSeenPrompt h$ followed by a space and cmd ls, an
						// echoed line reading h$ ls or just ls is dropped.
						if (rTrimmed.trim == cmd.trim || rTrimmed.trim == lastSeenPrompt + cmd.trim) {
							return true
						}
						false
					}

					// Skip the echoed command on the first line
					if (!first || !matchesFirstLine) {
						// Lines that are empty or only a \r come through as one space; a line of
						// only spaces trims to empty and handleLine drops it.
						if (isNewLine && rTrimmed.isEmpty) {
							// Empty new lines are passed on as a single space
							handleLine(lineHandler, " ")
						} else {
							handleLine(lineHandler, rTrimmed)
						}
					}

					// Past the deadline the timer is not reset, so this matcher ends the wait and
					// checkExpected throws the prompt-not-found Exception.
					if (commandTimeout > System.currentTimeMillis()) {
						// This exists purely so that the timer will be reset
						expectState.exp_continue_reset_timer()
					}
					first = false
				})
			}
		})
	}

	/**
	 * A non-empty response is written to the shell as is, with no newline added; an empty one
	 * sends nothing.
	 */
	private def handleLine(lineHandler: SshCommandResponseGenerator, line: String): Unit = {
		if (!line.isEmpty()) {
			lineHandler.getResponseForLine(line) match {
				case "" =>
				case response => expect4j.send(response)
			}
		}
	}

	/**
	 * Drops stale buffered output so an earlier prompt cannot end the wait, then sends the command
	 * and a newline. IOExceptions become CommandExecutionIOException; anything else passes through
	 * unchanged.
	 */
	@throws(classOf[CommandExecutionTimeoutException])
	@throws(classOf[CommandExecutionException])
	@throws(classOf[CommandExecutionIOException])
	private def doCommand(command: String, matchers: List[Match], expectedPrompt: Int, timeout: Long) : Unit = {
		try {
			expect4j.skip(Integer.MAX_VALUE)
			expect4j.send(command + "\n")
			readData(expect4j, matchers, expectedPrompt, timeout)
		} catch {
			case e: IOException => throw new CommandExecutionIOException(e)
			case e: Exception => throw e
		}
	}

	@throws(classOf[CommandExecutionTimeoutException])
	@throws(classOf[CommandExecutionException])
	private def readData(expect4j: Expect4j, matchers: List[Match], expectedPrompt: Int, timeout: Long) : Unit = {

		val ret = expect4j.expect(matchers.asJava)
		checkExpected(ret, expectedPrompt, timeout)
	}

	/**
	 * -3, -2 and -1 become the matching command exceptions and the expected index means success;
	 * any other index, such as a line matcher stopping after its deadline, raises a plain
	 * Exception. timeout is used only in the message.
	 */
	@throws(classOf[CommandExecutionTimeoutException])
	@throws(classOf[CommandExecutionException])
	private def checkExpected(retVal:Int , expectedPrompt: Int, timeout: Long) : Unit = {
		retVal match {
			case -3 => // EOF
				throw new CommandExecutionException(s"EOF waiting for prompt [$host]")
			case -2 => // timeout
				throw new CommandExecutionTimeoutException(s"timeout while waiting for prompt [$host]", host, timeout)
			case -1 => // error
				throw new CommandExecutionException(s"Error waiting for prompt [$host]")
			case `expectedPrompt` =>
			case _ =>
				throw new Exception(s"Prompt not found within command timeout [$host]")
		}
	}
}

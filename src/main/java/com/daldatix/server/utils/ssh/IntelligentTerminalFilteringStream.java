package com.daldatix.server.utils.ssh;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the logic of filtering out the terminal's special commands such as colour indications and ETC from the terminal text stream.
 * 
 */
public class IntelligentTerminalFilteringStream extends OutputStream {

	private static final Logger logger = LoggerFactory.getLogger(IntelligentTerminalFilteringStream.class);

	private enum CurrentState {
		NORMAL, ESCAPE_CHARACTER_RECEIVED, OPENING_BRACET_ESCAPE_CHARACTER_RECEIVED, CHARSET_DESIGNATION_RECEIVED
	}

	private static char[] ESCAPE_TERMINATING_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

	OutputStream out;
	CurrentState state;
	long totalBytesReceived;

	/**
	 * Constructor for the {@link IntelligentTerminalFilteringStream} class.
	 * 
	 * @param out
	 *            On this stream, all data except the escape codes will be forwarded.
	 */
	public IntelligentTerminalFilteringStream(OutputStream out) {
		this.out = out;
		state = CurrentState.NORMAL;
		totalBytesReceived = 0L;
	}

	@Override
	public void write(int b) throws IOException {

		totalBytesReceived++;

		// ESC (27) always restarts escape parsing, even inside an unfinished bracket sequence, so
		// a broken sequence cannot swallow the following escape.
		if (27 == b) {
			state = CurrentState.ESCAPE_CHARACTER_RECEIVED;
		} else if (CurrentState.ESCAPE_CHARACTER_RECEIVED == state) {
			int firstEscCharacter = b;

			switch (firstEscCharacter) {
			// Cases fall through on purpose: ESC followed by D, 7, 8 or M all emit a single newline.
			case 68: // ACSII #27 D => newline

			// these codes are replaced by a newline as well
			case 55:
			case 56:
			case 77:
				out.write(('\n'));
				state = CurrentState.NORMAL;
				break;

			case 72: // ACSII #27 H => move to next tab
				out.write('\t');
				state = CurrentState.NORMAL;
				break;

			// ESC ( and ESC ) designate a character set: the next character names it and is dropped.
			case 40:
			case 41:
				state = CurrentState.CHARSET_DESIGNATION_RECEIVED;
				break;

			// ESC [ starts a sequence whose parameters are discarded until a letter ends it.
			case 91: // ACSII #91 => check on second character
				state = CurrentState.OPENING_BRACET_ESCAPE_CHARACTER_RECEIVED;
				break;

			default: // All other characters are not expected; ignore them
				logger.error("Escape code with ASCII #" + firstEscCharacter + " is not supported and is ignored.");
				state = CurrentState.NORMAL;
				break;
			}

		} else if (CurrentState.OPENING_BRACET_ESCAPE_CHARACTER_RECEIVED == state) {
			// Every byte before the terminating letter is dropped, so text after an unterminated
			// "ESC [" is lost until a letter arrives.
			if (ArrayUtils.contains(ESCAPE_TERMINATING_LETTERS, (char) b)) {
				state = CurrentState.NORMAL;
				char[] escapeTerminatingCharactersWhichCauseLineEnding = "HfABJK".toCharArray();

				// Sequences ending in H, f, A, B, J or K move the cursor or clear, so a newline
				// keeps the lines of text apart.
				if (ArrayUtils.contains(escapeTerminatingCharactersWhichCauseLineEnding, (char) b)) {
					out.write('\n');
				}
			}
		} else if (CurrentState.CHARSET_DESIGNATION_RECEIVED == state) {
			state = CurrentState.NORMAL;
		} else if (14 == b || 15 == b) {
			// shift out / shift in characters are dropped
		} else if (CurrentState.NORMAL == state) {
			out.write(b);
		}
	}

	/**
	 * Counts every byte written, including filtered ones, so it can exceed what reached the
	 * wrapped stream.
	 */
	public long getTotalBytesReceived() {
		return totalBytesReceived;
	}
}

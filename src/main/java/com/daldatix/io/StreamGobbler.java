package com.daldatix.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads from an Input stream and stores the read data to a buffer.
 *
 */
public class StreamGobbler extends Thread {
	private InputStream is;
	private StringBuilder buffer;

	/**
	 * @param is
	 *            The InputStream to read from
	 * @param buffer
	 *            The buffer the read lines are appended to
	 */
	public StreamGobbler(InputStream is, StringBuilder buffer) {
		this.is = is;
		this.buffer = buffer;
	}

	public StringBuilder getBuffer() {
		return buffer;
	}

	public void run() {
		try {
			// The reader uses the platform default charset. Closing it also closes the wrapped
			// stream.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
				String line = null;
				while ((line = br.readLine()) != null) {
					// Line terminators are normalized to a single newline, and a final newline is
					// always added. The buffer is not synchronized, so read it only after join.
					buffer.append(line).append("\n");
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Error reading from stream", e);
		}
	}
}

package com.daldatix.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Output stream that splits the written data into lines and passes each line as a {@link String} to {@link #handleLine(String)}.
 */
public abstract class LineHandlerAsStream extends OutputStream {
	// A gradually growing buffer holding the current line.
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	
	@Override
	public void write(int b) throws IOException {
		// Both CR and LF end a line; a CRLF pair gives one line because empty lines are dropped.
		switch(b) {
			case '\n':
			case '\r':
				cutLine();
				break;
				
			default:
				out.write(b);
				break;
		}
	}
	
	private void cutLine() throws IOException {
		// Empty buffers are skipped, so blank lines never reach handleLine.
		if (out.size() > 0) {
			byte[] lineBytes = out.toByteArray();
			// Decodes with the platform default charset.
			String line = new String(lineBytes);
			out.reset();
			
			handleLine(line);
		}
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		final int exclEndIndex = off + len;
		int startCopyPos = off;
		
		for (int i = off; i < exclEndIndex; ++i) {
			if ('\n' == b[i] || '\r' == b[i]) {
				// Flushes the bytes before the terminator into the buffer, then emits the
				// completed line.
				if (i > startCopyPos) {
					out.write(b, startCopyPos, i - startCopyPos);
				}
				startCopyPos = i + 1; // Newline should not be added to buffer itself.
				cutLine();
			}
		}
		
		// Bytes after the last terminator stay buffered for the next write or for close.
		if (exclEndIndex > startCopyPos) {
			out.write(b, startCopyPos, exclEndIndex - startCopyPos);
		}
	}
	
	@Override
	public void close() {
		try {
			// Emits a trailing line that had no terminator.
			cutLine();
		}
		catch (IOException e) {
			// Suppress flush errors when closing.
		}
		
		IOUtils.closeQuietly(out);
	}
	
	protected String getLineDataSoFar() {
		return new String(out.toByteArray());
	}
	
	protected abstract void handleLine(String line) throws IOException;
}

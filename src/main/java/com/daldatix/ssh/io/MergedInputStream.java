/*
 * Reads from an array of input streams in array order, so several streams can be read as one.
 * Every read call starts again at the first stream and returns data from the first one that yields
 * any. End of stream is therefore reported only when every stream reports it on the same call.
 * available, skip and close walk the same array, while mark and reset do nothing.
 */
package com.daldatix.ssh.io;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows using multiple streams as if they were one.
 *
 */
public class MergedInputStream extends InputStream {
	private static final Logger logger = LoggerFactory.getLogger(MergedInputStream.class);

	/**
	 * Holds the array passed to the constructor as is, without copying it.
	 */
	private InputStream streams[];

	public MergedInputStream(InputStream ... streams) {
		this.streams = streams;
	}

	@Override
	public int read() throws IOException {
		// Each call starts over at the first stream, so a stream that has already ended is asked
		// again every time.
		for(InputStream stream : streams) {
			int read = stream.read();
			if(read == -1) continue;
			return read;
		}

		return -1;
	}

	@Override
	public int available() throws IOException {
		for(InputStream stream : streams) {
			int available = stream.available();
			if(available > 0) return available;
		}
		return 0;
	}

	@Override
	public void close() throws IOException {
		super.close();

		for(InputStream stream : streams) {
			stream.close();
		}
	}

	@Override
	public synchronized void mark(int readlimit) {}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		for(InputStream stream : streams) {
			int read = stream.read(b, off, len);
			// A count of zero moves on to the next stream, just as -1 does.
			if(read <= 0) {
				continue;
			}

			return read;

		}

		return -1;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public synchronized void reset() throws IOException {}

	@Override
	public long skip(long n) throws IOException {
		long leftToSkip = n;
		for(InputStream stream : streams) {
			// Example: n = 10, the first stream skips 4 and the second skips 6, so leftToSkip goes
			// 6 then 0 and 10 is returned.
			leftToSkip -= stream.skip(leftToSkip);
			if(leftToSkip <= 0) break;
		}

		return n - leftToSkip; 
	}
}

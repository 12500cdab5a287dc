/*
 * Stand-in for expect4j.Expect4j of the customised expect4j library the SSH shell code
 * (com.daldatix.server.utils.ssh.SshIO) was written against; no served expect4j has skip(int) or
 * the matches used there. Only the members SshIO calls, on java.util.regex.
 *
 * Semantics: text read from the input is buffered. expect() looks for every match in the buffer;
 * the one whose match ends first wins (ties go to list order). The match itself is removed from the
 * buffer, and the buffer up to its end is handed to the match's closure. Only a closure that reads
 * it (ExpectState.getBuffer()) consumes the text before the match as well; a closure that does not
 * (a filter, such as one removing an escape sequence) leaves that text in the buffer, so the
 * output around a filtered sequence is kept. If the closure calls exp_continue_reset_timer() the
 * wait goes on with a fresh timeout, else expect() returns the match's index. Returns -2 on
 * timeout, -3 on end of input, -1 on a read error.
 */
package expect4j;

import expect4j.matches.Match;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class Expect4j {
	private static final int RET_UNKNOWN = -1;
	private static final int RET_TIMEOUT = -2;
	private static final int RET_EOF = -3;

	private final StringBuilder buffer = new StringBuilder();
	private final Writer output;
	private boolean eof;
	private IOException error;
	private long defaultTimeout = 30000;

	public Expect4j(InputStream input, OutputStream output) {
		this.output = new OutputStreamWriter(output, StandardCharsets.UTF_8);
		Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8);
		Thread pump = new Thread(() -> pump(reader), "expect4j-reader");
		pump.setDaemon(true);
		pump.start();
	}

	private void pump(Reader reader) {
		char[] chars = new char[4096];
		try {
			int n;
			while ((n = reader.read(chars)) >= 0) {
				synchronized (buffer) {
					buffer.append(chars, 0, n);
					buffer.notifyAll();
				}
			}
		} catch (IOException e) {
			synchronized (buffer) {
				error = e;
			}
		} finally {
			synchronized (buffer) {
				eof = true;
				buffer.notifyAll();
			}
		}
	}

	public void setDefaultTimeout(long timeout) {
		this.defaultTimeout = timeout;
	}

	public void send(String text) throws IOException {
		output.write(text);
		output.flush();
	}

	/**
	 * Throws away up to n buffered characters that no match has consumed yet.
	 */
	public void skip(int n) {
		synchronized (buffer) {
			buffer.delete(0, Math.min(n, buffer.length()));
		}
	}

	public int expect(List<Match> matches) throws Exception {
		long deadline = System.currentTimeMillis() + defaultTimeout;
		while (true) {
			int best = -1;
			int[] bestWhere = null;
			String consumed;
			synchronized (buffer) {
				while (true) {
					String text = buffer.toString();
					for (int i = 0; i < matches.size(); i++) {
						int[] where = matches.get(i).find(text);
						if (where != null && (bestWhere == null || where[1] < bestWhere[1])) {
							best = i;
							bestWhere = where;
						}
					}
					if (best >= 0) {
						consumed = text.substring(0, bestWhere[1]);
						buffer.delete(bestWhere[0], bestWhere[1]);
						break;
					}
					if (eof) {
						return error == null ? RET_EOF : RET_UNKNOWN;
					}
					long left = deadline - System.currentTimeMillis();
					if (left <= 0) {
						return RET_TIMEOUT;
					}
					buffer.wait(left);
				}
			}
			int before = bestWhere[0];
			ExpectState state = new ExpectState(consumed, before, () -> skip(before));
			Closure closure = matches.get(best).getClosure();
			if (closure != null) {
				closure.run(state);
			}
			if (!state.isContinued()) {
				return best;
			}
			deadline = System.currentTimeMillis() + defaultTimeout;
		}
	}
}

/*
 * Stand-in for expect4j.matches.GlobRegExpMatch of the customised expect4j library (see
 * ../Expect4j.java): the pattern is applied line by line (MULTILINE) over the whole text, and the
 * last match counts, so the consumed text reaches the end of its last matching line.
 */
package expect4j.matches;

import expect4j.Closure;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlobRegExpMatch extends Match {
	private final Pattern pattern;

	public GlobRegExpMatch(String regex, Closure closure) {
		super(closure);
		this.pattern = Pattern.compile(regex, Pattern.MULTILINE);
	}

	@Override
	public int[] find(String text) {
		Matcher m = pattern.matcher(text);
		int[] last = null;
		while (m.find()) {
			last = new int[]{m.start(), m.end()};
		}
		return last;
	}
}

/*
 * Stand-in for expect4j.matches.RegExpMatch of the customised expect4j library (see
 * ../Expect4j.java): the first match of a java.util.regex pattern.
 */
package expect4j.matches;

import expect4j.Closure;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExpMatch extends Match {
	private final Pattern pattern;

	public RegExpMatch(String regex, Closure closure) {
		super(closure);
		this.pattern = Pattern.compile(regex);
	}

	@Override
	public int[] find(String text) {
		Matcher m = pattern.matcher(text);
		return m.find() ? new int[]{m.start(), m.end()} : null;
	}
}

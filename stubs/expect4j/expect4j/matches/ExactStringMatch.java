/*
 * Stand-in for expect4j.matches.ExactStringMatch of the customised expect4j library (see
 * ../Expect4j.java): a literal, taken as StringMatch tells.
 */
package expect4j.matches;

import expect4j.Closure;

public class ExactStringMatch extends Match {
	private final String literal;
	private final StringMatch which;

	public ExactStringMatch(String literal, StringMatch which, Closure closure) {
		super(closure);
		this.literal = literal;
		this.which = which;
	}

	@Override
	public int[] find(String text) {
		int at;
		switch (which) {
		case FIRST:
			at = text.indexOf(literal);
			break;
		case LAST:
			at = text.lastIndexOf(literal);
			break;
		default:
			at = text.endsWith(literal) ? text.length() - literal.length() : -1;
		}
		return at < 0 ? null : new int[]{at, at + literal.length()};
	}
}

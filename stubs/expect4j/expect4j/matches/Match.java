/*
 * Stand-in for expect4j.matches.Match of the customised expect4j library (see ../Expect4j.java).
 */
package expect4j.matches;

import expect4j.Closure;

public abstract class Match {
	private final Closure closure;

	protected Match(Closure closure) {
		this.closure = closure;
	}

	public Closure getClosure() {
		return closure;
	}

	/**
	 * Start and end of this match in the text, or null when it does not match.
	 */
	public abstract int[] find(String text);
}

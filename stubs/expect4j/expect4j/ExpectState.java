/*
 * Stand-in for expect4j.ExpectState of the customised expect4j library (see Expect4j.java).
 */
package expect4j;

public class ExpectState {
	private final String buffer;
	private final int matchedWhere;
	private boolean continued;

	ExpectState(String buffer, int matchedWhere) {
		this.buffer = buffer;
		this.matchedWhere = matchedWhere;
	}

	/**
	 * The text consumed by the match: everything read before it, and the match itself.
	 */
	public String getBuffer() {
		return buffer;
	}

	/**
	 * Where in getBuffer() the match starts.
	 */
	public int getMatchedWhere() {
		return matchedWhere;
	}

	/**
	 * Keeps expect() waiting, with a fresh timeout, instead of returning this match.
	 */
	public void exp_continue_reset_timer() {
		continued = true;
	}

	boolean isContinued() {
		return continued;
	}
}

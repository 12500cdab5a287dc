/*
 * Stand-in for expect4j.ExpectState of the customised expect4j library (see Expect4j.java).
 */
package expect4j;

public class ExpectState {
	private final String buffer;
	private final int matchedWhere;
	private Runnable consumeBefore;
	private boolean continued;

	ExpectState(String buffer, int matchedWhere, Runnable consumeBefore) {
		this.buffer = buffer;
		this.matchedWhere = matchedWhere;
		this.consumeBefore = consumeBefore;
	}

	/**
	 * Everything read before the match, and the match itself; the first call consumes the text
	 * before the match from the Expect4j buffer (see Expect4j.java).
	 */
	public String getBuffer() {
		if (consumeBefore != null) {
			consumeBefore.run();
			consumeBefore = null;
		}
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

/*
 * Stand-in for expect4j.matches.StringMatch of the customised expect4j library (see
 * ../Expect4j.java): which occurrence of a literal an ExactStringMatch takes.
 */
package expect4j.matches;

public enum StringMatch {
	/** The first occurrence. */
	FIRST,
	/** The last occurrence. */
	LAST,
	/** Only an occurrence at the very end of the text. */
	ENDS_WITH
}

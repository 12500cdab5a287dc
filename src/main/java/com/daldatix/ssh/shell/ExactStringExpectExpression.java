/*
 * Expect expression of type EXACT that keeps a literal pattern string apart from the text given to
 * the parent.
 */
package com.daldatix.ssh.shell;

public class ExactStringExpectExpression extends ExpectExpression {
	private String pattern;

	public ExactStringExpectExpression(String pattern, String text) {
		super(text, Type.EXACT);
		this.pattern = pattern;
	}
	
	public String getPattern() {
		return pattern;
	}

	@Override
	public String toString() {
		return "ExactStringExpectExpression{" +
				"pattern='" + pattern + '\'' +
				'}';
	}
}

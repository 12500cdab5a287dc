package com.daldatix.ssh.shell;

/**
 * Something the shell may print while a command runs, and the text sent back when it is seen.
 */
public abstract class ExpectExpression {

	public enum Type {EXACT, REGEX}

	private final String text;
	private final Type type;

	protected ExpectExpression(String text, Type type) {
		this.text = text;
		this.type = type;
	}

	/**
	 * The reply sent when the expression is matched.
	 */
	public String getText() {
		return text;
	}

	public Type getType() {
		return type;
	}
}

/*
 * Expect expression of type REGEX that holds a compiled Pattern beside the text given to the
 * parent.
 */
package com.daldatix.ssh.shell;

import java.util.regex.Pattern;

public class RegexExpectExpression extends ExpectExpression {
	private Pattern pattern;

	public RegexExpectExpression(Pattern p, String text) {
		super(text, Type.REGEX);
			pattern = p;
	}

	public Pattern getPattern()
	{
		return pattern;
	}

	@Override
	public String toString() {
		return "RegexExpectExpression{" +
				"pattern=" + pattern +
				'}';
	}
}

/*
 * Supplies the expect expressions and response generator that drive an interactive command.
 */
package com.daldatix.ssh;

import com.daldatix.ssh.shell.ExpectExpression;

import java.util.List;

public interface InteractivityProvider {
	public List<ExpectExpression> getExpectedExpressions();
	public InteractiveSshCommandResponseGenerator getResponseGenerator();
}

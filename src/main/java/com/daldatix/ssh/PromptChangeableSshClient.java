/*
 * Extends SshClient with a single extra operation for switching the active shell.
 */
package com.daldatix.ssh;

import com.daldatix.ssh.shell.ExpectExpression;

import java.util.List;
import java.util.regex.Pattern;

public interface PromptChangeableSshClient extends SshClient {
	/**
	 * The timeout is a boxed Long, so null is accepted by the signature.
	 */
	void changeShell(String command, List<ExpectExpression> expectedExpressions, Long timeout, Pattern promptRegexp) throws SshClientException;
}

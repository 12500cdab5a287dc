package com.daldatix.ssh;

import com.daldatix.server.utils.ssh.PromptMode;
import com.daldatix.ssh.shell.ExactStringExpectExpression;
import com.daldatix.ssh.shell.ExpectExpression;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public abstract class ShellExecutionMethod implements CommandExecutionMethod {

	public abstract PromptMode getPromptMode();

	public abstract Long getInactivityTimeout();

	public void prepareShell(SshClient sshClient, InetAddress hostIp, ProxyParameters proxyParameters) throws SshClientException {
	}

	/**
	 * This method does not do anything by default.
	 * Subclasses may override it to execute additional commands required before the main command is executed,
	 * or perform some additional operations if required.
	 */
	public void prepareForCommand(SshClient sshClient, InetAddress hostIp, String command) throws SshClientException {
	}
	
	/**
	 * Default pager prompts, each answered with a space so paged output keeps flowing. Subclasses
	 * may add to or replace this list.
	 */
	public List<ExpectExpression> getExpectedExpressions() {
        List<ExpectExpression> expected = new ArrayList<>();
		expected.add(new ExactStringExpectExpression("--- more ---", " "));
		expected.add(new ExactStringExpectExpression("--More--", " "));
		expected.add(new ExactStringExpectExpression("Press any key to continue (Q to quit)", " "));
		
		return expected;
	}

	public void terminateCommand(SshClient sshClient) throws SshClientException {
		// By default do nothing
	}
}

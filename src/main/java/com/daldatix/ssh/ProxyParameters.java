/*
 * Read-only proxy settings: identity and names, login commands, expected command/response pairs
 * for verification, and expect expressions for the login.
 */
package com.daldatix.ssh;

import com.daldatix.ssh.shell.ExpectExpression;

public interface ProxyParameters {

	String getProxyIdentifier();

	Integer getProxyIndex();

	String[] getProxyLoginCommands();

	CommandResponsePair[] getProxyVerificationCommands();

	ExpectExpression[] getLoginExpectExpressions();

	String getProxyName();

    String getOwningContainerName();

}

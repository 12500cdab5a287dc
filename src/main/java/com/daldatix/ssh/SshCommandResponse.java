/*
 * Immutable holder for a command's return code and response text.
 */
package com.daldatix.ssh;

public class SshCommandResponse {
	/**
	 * A boxed Integer, so a response may carry no code at all.
	 */
	private final Integer retCode;
	private final String commandResponse;

	public SshCommandResponse(Integer retCode, final String commandResponse) {
		this.retCode = retCode;
		this.commandResponse = commandResponse;
	}

	public Integer getRetCode() {
		return retCode;
	}

	public String getCommandResponse() {
		return commandResponse;
	}
}

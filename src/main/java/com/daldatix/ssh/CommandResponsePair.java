/*
 * Holds a command and its response text, both set once by the constructor and only read
 * afterwards.
 */
package com.daldatix.ssh;

public class CommandResponsePair {

	private String command;
	private String response;

	public CommandResponsePair(String command, String response) {
		super();
		this.command = command;
		this.response = response;
	}

	public String getResponse() {
		return response;
	}

	public String getCommand() {
		return command;
	}

	

}
